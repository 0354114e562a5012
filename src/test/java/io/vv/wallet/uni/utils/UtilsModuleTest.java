/*
 * Each test gets a fresh Host and reads answers through one shared callback, whose queue returns
 * them oldest first. The code field is checked against each case: 0 on success and negative values
 * for the failures each test provokes. Permissions and rationale flags are changed on the
 * Robolectric application between calls to steer which branch writeFile takes.
 */
package io.vv.wallet.uni.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.vv.wallet.uni.Host;
import io.vv.wallet.uni.WalletAppProxy;
import io.vv.wallet.uni.wc.WcModule;
import logserver.LogServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {
    private Host host;
    /**
     * One callback per test instance; answers queue up, so each next takes the oldest unread one.
     */
    private final Host.Callback callback = new Host.Callback();

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
    }

    /**
     * Passes the callback as the second argument and waits for its answer, so it suits only jobs
     * that answer through a callback.
     */
    private JSONObject call(String method, String json) throws Throwable {
        host.call("utils", method, JSON.parseObject(json), callback);
        return callback.next();
    }

    @Test
    public void hostLoadsHookAndModules() {
        // Host created the hook, so the static instance already holds the Application and the
        // activity Host set up.
        assertSame(host.application, WalletAppProxy.getInstance().getApplication());
        assertSame(host.activity, WalletAppProxy.getInstance().getActivity());
        assertTrue(host.module("utils") instanceof UtilsModule);
        assertTrue(host.module("wc") instanceof WcModule);
    }

    @Test
    public void writeFileAsksThenWritesToDownloads() throws Throwable {
        // The permission is granted only after the call, so the write and the answer come after
        // the request; the callback is read once that has happened.
        host.call("utils", "writeFile", JSON.parseObject("{filename:'a.txt',data:'hello'}"), callback);
        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, callback.next().getIntValue("code"));
        File written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.txt");
        assertEquals("hello", Files.readString(written.toPath()));
    }

    @Test
    public void writeFileFailures() throws Throwable {
        host.call("utils", "writeFile", JSON.parseObject("{filename:'../x.txt',data:'x'}"), callback);
        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same ../ name answers -1 when the call first had to ask for the permission, and -3
        // when the permission is already held.
        assertEquals(-1, callback.next().getIntValue("code"));
        assertEquals(-3, call("writeFile", "{filename:'../x.txt',data:'x'}").getIntValue("code"));

        shadowOf(host.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Denied while a rationale would still be shown, writeFile answers -2 instead of opening
        // the settings screen.
        assertEquals(-2, call("writeFile", "{filename:'a.txt',data:'x'}").getIntValue("code"));

        // Denied for good: the settings screen opens and JavaScript hears nothing.
        shadowOf(host.application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        host.call("utils", "writeFile", JSON.parseObject("{filename:'a.txt',data:'x'}"), callback);
        // isEmpty drains the main thread first, so an answer posted there would have been counted.
        assertTrue(callback.isEmpty());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.application).getNextStartedActivity().getAction());
    }

    @Test
    public void readFile1OpensThePicker() throws Throwable {
        host.call("utils", "readFile1", new JSONObject(), callback);
        // The picker is started from host.activity, the activity the hook holds, not from the
        // application.
        var started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
    }

    @Test
    public void readFileReadsAUriOrFails() throws Throwable {
        File file = new File(host.application.getFilesDir(), "r.txt");
        // Written with CRLF, the file comes back as one\ntwo\n: line ends become \n and the last
        // line gets one too, with 8 characters in and 8 out.
        Files.writeString(file.toPath(), "one\r\ntwo");
        JSONObject answer = call("readFile", "{filename:'" + Uri.fromFile(file) + "'}");
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("one\ntwo\n", answer.getString("result"));

        // A file URI whose file does not exist answers -4, and a missing filename answers -3.
        assertEquals(-4, call("readFile", "{filename:'" + Uri.fromFile(new File(file.getParent(), "none.txt")) + "'}").getIntValue("code"));
        assertEquals(-3, call("readFile", "{}").getIntValue("code"));
    }

    @Test
    public void sendMailToSharesThroughTheFileProvider() throws Throwable {
        assertEquals(0, call("sendMailTo", "{filename:'m.txt',data:'mail',recipients:['a@b.c','d@e.f']}").getIntValue("code"));
        Intent send = shadowOf(host.application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both recipients arrive in EXTRA_EMAIL in the order given.
        assertArrayEquals(new String[]{"a@b.c", "d@e.f"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI combines the io.vv.wallet authority, a files path and the name given.
        assertEquals("content://io.vv.wallet/files/m.txt", stream.toString());
        // The shared file can be read back through its content URI.
        assertEquals("mail\n", call("readFile", "{filename:'" + stream + "'}").getString("result"));

        // As with writeFile, a name with ../ answers -3.
        assertEquals(-3, call("sendMailTo", "{filename:'../m.txt',data:'mail'}").getIntValue("code"));
    }

    @Test
    public void submitLogUploadsTheZip() throws Throwable {
        File tss = new File(host.application.getFilesDir(), "mpc_tss");
        tss.mkdirs();
        // Scene tss uploads what is in files/mpc_tss, so this one log is what the zip should hold.
        Files.writeString(new File(tss, "a.log").toPath(), "tss log");
        LogServer server = new LogServer();
        try {
            JSONObject answer = call("submitLog", "{url:'" + server.url() + "',token:'t0k',appVersionCode:'7','X-UNI-DeviceId':'dev',scene:'tss'}");
            assertEquals("success", answer.getString("message"));
            assertEquals(0, answer.getIntValue("code"));
            // Only the file's name appears in the zip, the token travels in the authorization
            // header, and the zip in the cache is gone afterwards.
            assertEquals(List.of("a.log"), server.lastZipEntries);
            assertEquals("t0k", server.lastHeaders.getFirst("authorization"));
            assertFalse(new File(host.application.getCacheDir(), "logs.zip").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void submitLogFailures() throws Throwable {
        // One template serves every case; only the URL or the token is swapped in.
        String params = "{url:'%s',token:'t',appVersionCode:'7','X-UNI-DeviceId':'dev',scene:'tss'}";
        // The URL is never reached: with mpc_tss empty, the job answers that the logs are empty,
        // and only once, as isEmpty confirms.
        JSONObject empty = call("submitLog", String.format(params, "http://127.0.0.1:9/"));
        assertEquals("log files is empty", empty.getString("message"));
        assertTrue(callback.isEmpty());

        File tss = new File(host.application.getFilesDir(), "mpc_tss");
        tss.mkdirs();
        Files.writeString(new File(tss, "a.log").toPath(), "tss log");
        LogServer server = new LogServer();
        try {
            // Refused in the server's answer, then by the HTTP status of a path that isn't there.
            assertEquals("401:no token", call("submitLog", String.format(params.replace("'t'", "''"), server.url())).getString("message"));
            // Replacing upload with download gives a path the server answers with 404, which comes
            // back with code -1 and the message 404:Not Found.
            JSONObject notFound = call("submitLog", String.format(params, server.url().replace("upload", "download")));
            assertEquals(-1, notFound.getIntValue("code"));
            assertEquals("404:Not Found", notFound.getString("message"));
        } finally {
            server.stop();
        }
        // Nobody listens any more.
        assertEquals(-1, call("submitLog", String.format(params, server.url())).getIntValue("code"));

        // A log link that leads nowhere.
        Files.createSymbolicLink(new File(tss, "gone.log").toPath(), new File(tss, "missing").toPath());
        // For a symbolic link to a missing file, the answer names the link itself with not found,
        // even though the server is stopped.
        assertEquals("gone.log not found", call("submitLog", String.format(params, server.url())).getString("message"));
    }

    @Test
    public void writeLogAppendsLines() throws Throwable {
        // writeLog returns nothing and takes no callback.
        assertNull(host.call("utils", "writeLog", JSON.parseObject("{data:'first'}")));
        // first gets a newline added, while second already ends in one and gets no second, so the
        // file holds first\nsecond\n.
        host.call("utils", "writeLog", JSON.parseObject("{data:'second\\n'}"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The log is named after today's date as yyyy-MM-dd under cache/logs, so both lines
        // written today land in one file.
        File log = new File(host.application.getCacheDir(), "logs/" + today + ".log");
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void testFunctionsAndEnvConfig() throws Throwable {
        // testSyncFunc returns its answer directly, testAsyncFunc answers through the callback,
        // and getEnvConfig returns null here.
        JSONObject sync = (JSONObject) host.call("utils", "testSyncFunc", new JSONObject());
        assertEquals("success", sync.getString("message"));
        assertEquals(0, call("testAsyncFunc", "{}").getIntValue("code"));
        assertNull(host.call("utils", "getEnvConfig", new JSONObject()));
    }
}
