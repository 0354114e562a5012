/*
 * The utils jobs run in order, each step preparing what the next needs. The permission is granted
 * before writing, the written file is read back by URI, and a log directory is filled before the
 * upload to a local LogServer. The wc part then runs a whole session life. It starts, pairs with a
 * URI the DApp creates, approves a proposal, and answers a signing request and an auth request.
 * The DApp then extends and deletes the session, and everything it received is printed at the end.
 * Host.idle follows each DApp action, so its messages and the events they cause are delivered
 * before the next step reads them.
 */
package io.vv.wallet.uni;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.walletconnect.android.Core;
import com.walletconnect.android.relay.DApp;
import com.walletconnect.web3.wallet.client.Wallet;

import logserver.LogServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part under Robolectric, then each job once as JavaScript would call it, printing what each
 * callback, return value and global event holds. Not part of the test run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private Host host;

    /** Calls a job with a callback when it takes one, and prints its answer. */
    private void js(String module, String method, Object... args) throws Throwable {
        // A method without a callback parameter gets one argument too many, and invoke rejects it
        // with IllegalArgumentException. The call is then repeated without a callback, and the
        // return value is printed instead.
        try {
            System.out.println(method + " -> " + host.callWithCallback(module, method, args).next());
        } catch (IllegalArgumentException noCallback) {
            System.out.println(method + " -> " + JSON.toJSONString(host.call(module, method, args)));
        }
    }

    @Test
    public void run() throws Throwable {
        host = new Host(true);
        System.out.println("== UtilsModule");
        // writeFile depends on this permission, as UtilsModuleTest shows; granting it before the
        // call means its answer does not wait on a request.
        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js("utils", "writeFile", JSON.parseObject("{filename:'example.txt',data:'hello from writeFile'}"));
        // The Downloads file that writeFile wrote; readFile is given its file URI, not the bare
        // name.
        File written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "example.txt");
        js("utils", "readFile", JSON.parseObject("{filename:'" + Uri.fromFile(written) + "'}"));
        // The callback is never read; the visible outcome of readFile1 is the picker it starts for
        // a result from host.activity.
        host.call("utils", "readFile1", JSON.parseObject("{}"), new Host.Callback());
        var picker = shadowOf(host.activity).getNextStartedActivityForResult();
        System.out.println("  started " + picker.intent.getAction() + " for request " + picker.requestCode);
        js("utils", "sendMailTo", JSON.parseObject("{filename:'mail.txt',data:'log text',recipients:['support@example.com']}"));
        // sendMailTo starts a chooser, so the actual send intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(host.application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  shared " + send.getParcelableExtra(Intent.EXTRA_STREAM) + " to " + List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // With scene tss, submitLog zips the files in this directory; if it is empty, the job
        // answers that the log files are empty instead of uploading.
        File tss = new File(host.application.getFilesDir(), "mpc_tss");
        tss.mkdirs();
        Files.writeString(new File(tss, "tss.log").toPath(), "tss log line");
        LogServer server = new LogServer();
        js("utils", "submitLog", JSON.parseObject("{url:'" + server.url() + "',token:'token',appVersionCode:'1','X-UNI-DeviceId':'device',scene:'tss'}"));
        // The entry names the server found in the uploaded zip.
        System.out.println("  the server kept a zip of " + server.lastZipEntries);
        server.stop();
        js("utils", "writeLog", JSON.parseObject("{data:'one log line'}"));
        js("utils", "testSyncFunc", JSON.parseObject("{}"));
        js("utils", "testAsyncFunc", JSON.parseObject("{}"));
        js("utils", "getEnvConfig", JSON.parseObject("{}"));

        System.out.println("== WcModule");
        // An icons array is passed because a start with an app lacking icons throws, as
        // WcModuleTest shows.
        js("wc", "start", "example-project", JSON.parseObject("{name:'Wallet',description:'a wallet',url:'https://wallet.example',icons:[]}"));
        Host.idle();
        DApp dapp = new DApp(new Core.Model.AppMetaData("dApp", "a dApp", "https://dapp.example", List.of(), null, null, false, null));
        String uri = dapp.pairingUri();
        // The pairing topic lies between the three characters of wc: and the @: for example,
        // wc:abc@2?... gives abc.
        String pairingTopic = uri.substring(3, uri.indexOf('@'));
        js("wc", "pair", uri);
        js("wc", "getPairs");
        // Expiries are in seconds, so this is five minutes from now.
        dapp.propose(pairingTopic, Map.of("eip155", new Wallet.Model.Namespace.Proposal(List.of("eip155:1"), List.of("personal_sign"), List.of("chainChanged"))),
                System.currentTimeMillis() / 1000 + 300);
        Host.idle();
        js("wc", "approveSession", pairingTopic, JSON.parseObject("{chains:['eip155:1'],accounts:['eip155:1:0xab'],methods:['personal_sign'],events:['chainChanged']}"));
        Host.idle();
        // The first message the DApp received is the settlement, and its body carries the new
        // session topic.
        String topic = ((Wallet.Model.Session) dapp.received.get(0).getBody()).getTopic();
        js("wc", "getSessions");
        js("wc", "getSessionInfo", topic);
        dapp.request(topic, "eip155:1", "personal_sign", "[\"0x68656c6c6f\",\"0xab\"]", System.currentTimeMillis() / 1000 + 300);
        Host.idle();
        // The id comes from the wc_onSessionRequest event that the DApp's request caused.
        js("wc", "approveSessionRequest", host.event("wc_onSessionRequest").get("id"), "0xsignature");
        dapp.authRequest(pairingTopic, new Wallet.Model.AuthRequest.PayloadParams("eip155:1", "dapp.example", "https://dapp.example", "n0nce", "Sign in"));
        Host.idle();
        // The signature is JSON with keys t, s and m, followed by the issuer.
        js("wc", "approveAuthRequest", host.event("wc_onAuthRequest").get("id"), JSON.parseObject("{t:'eip191',s:'0xsig',m:'message'}"), "did:pkh:eip155:1:0xab");
        // Thirty days in seconds: 86400 times 30 is 2592000, added to now.
        dapp.extend(topic, System.currentTimeMillis() / 1000 + 86400 * 30);
        dapp.delete(topic, "dApp is done");
        Host.idle();
        // Everything the wallet sent back to the DApp, in order, one line per step.
        for (Object received : dapp.received) {
            System.out.println("dApp received " + JSON.toJSONString(received));
        }
    }
}
