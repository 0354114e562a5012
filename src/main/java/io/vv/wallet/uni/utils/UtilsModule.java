/*
 * Exposes file, mail and log utilities to the uni-app JavaScript side. Each UniJSMethod takes a
 * JSONObject of options and answers through a UniJSCallback or a return value, built with
 * VVResult, whose numeric code tells success (0) from the kind of failure. Files are written
 * either to the public Downloads directory, after a storage permission check, or to the app's
 * private files directory, where sendMailTo shares them through a FileProvider URI. Logs are
 * appended to one file per day under the cache directory. submitLog zips the .log files from
 * files/mpc_tss together with a logcat dump and uploads the archive as a multipart POST. Every
 * method gets its activity or application context from the WalletAppProxy singleton, so that proxy
 * must already hold them.
 */
package io.vv.wallet.uni.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.vv.wallet.uni.WalletAppProxy;
import io.vv.wallet.uni.model.BasicResponse;
import io.vv.wallet.uni.model.VVResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UtilsModule extends UniDestroyableModule {

    private final static String TAG = "UtilsModule";

    /**
     * Shows the message as a long-duration toast on the activity currently held by WalletAppProxy.
     */
    private void toast(String message) {
        Toast.makeText(WalletAppProxy.getInstance().getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the MEDIA_MOUNTED state counts as writable, so a read-only mount
     * (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the grant state synchronously and invokes permissionCallback only when a request had
     * to be made. When this returns true, the caller must act at once, because no callback
     * follows. When it returns false, the work must wait for onGranted or onDenied. An exception
     * while starting the request is printed and swallowed, and then neither callback fires.
     */
    private boolean checkPermission(String[] permissions, OnPermissionCallback permissionCallback) {
        Activity activity = WalletAppProxy.getInstance().getActivity();
        boolean isGranted = XXPermissions.isGranted(activity, permissions);
        if (!isGranted) {
            try {
                XXPermissions.with(activity)
                        .permission(permissions)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (permissionCallback != null) {
                                    permissionCallback.onGranted(permissions, all);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                if (permissionCallback != null) {
                                    permissionCallback.onDenied(permissions, never);
                                }
                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isGranted;
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before the prefix test. Example: with base
     * /x/Download and name "../a.txt", the file resolves to /x/a.txt, which does not start with
     * "/x/Download/", so the call throws. The separator appended to basePath also rejects the base
     * directory itself and sibling folders such as /x/Download2.
     */
    private static void ensureInside(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    /**
     * Overwrites any existing file of that name in the public Downloads directory. The containment
     * check runs before the stream is opened, so a rejected name never creates a file. The text is
     * encoded with the platform default charset.
     */
    private void writeFileEx(String filename, String contents) throws IOException {
        String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File file = new File(storageDir + File.separator + filename);
        ensureInside(new File(storageDir), file);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(contents.getBytes());
        }
    }

    /**
     * Decodes the file as UTF-8, line by line, and appends '\n' after every line. As a result,
     * "\r\n" endings come back as "\n", a last line without a newline gains one, and an empty file
     * yields "".
     */
    private String readFileEx(String filename) throws IOException {
        File file = new File(filename);
        FileInputStream is = new FileInputStream(file);
        StringBuilder builder = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(isr);
        String s = br.readLine();
        while (s != null) {
            builder.append(s).append('\n');
            s = br.readLine();
        }
        br.close();
        isr.close();
        is.close();
        return builder.toString();
    }

    /**
     * Runs on the UI thread. Callback codes: 0 when the write succeeds; -3 when the write fails
     * while permission was already held; -1 with the exception message when the write fails after
     * a fresh grant; -2 when the user denies but can still be asked again. A permanent denial
     * opens the system permission page and sends no callback, and so does a partial grant (all ==
     * false).
     */
    @UniJSMethod(uiThread = true)
    public void writeFile(JSONObject options, final UniJSCallback callback) {
        final Context context = WalletAppProxy.getInstance().getApplication();
        Log.e(TAG, "writeFile: " + options);
        String filename = options.getString("filename");
        String data = options.getString("data");
        // The listener below runs only if a permission request is actually shown. The
        // already-granted path is handled after this call returns.
        boolean isGranted = checkPermission(new String[]{Permission.WRITE_EXTERNAL_STORAGE}, new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    try {
                        writeFileEx(filename, data);
                        if (callback != null) {
                            JSONObject result = new VVResult.Builder().code(0).build();
                            callback.invoke(result);
                        }
                    } catch (IOException e) {
                        if (callback != null) {
                            JSONObject result = new VVResult.Builder().code(-1).message(e.getMessage()).build();
                            callback.invoke(result);
                        }
                    }
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // "never" means the user chose not to be asked again, so the only remaining way is
                // the app's settings page.
                if (never) {
                    XXPermissions.startPermissionActivity(context, permissions);
                } else {
                    if (callback != null) {
                        JSONObject result = new VVResult.Builder().code(-2).build();
                        callback.invoke(result);
                    }
                }
            }
        });
        // checkPermission never calls the listener when permission is already held, so the write
        // for that case happens here, synchronously.
        if (isGranted) {
            try {
                writeFileEx(filename, data);
                if (callback != null) {
                    JSONObject result = new VVResult.Builder().code(0).build();
                    callback.invoke(result);
                }
            } catch (IOException e) {
                if (callback != null) {
                    JSONObject result = new VVResult.Builder().code(-3).build();
                    callback.invoke(result);
                }
            }
        }
    }

    /**
     * Opens the system picker for openable text/plain documents with request code 100. The chosen
     * document is delivered to the activity's result handling, and this method does not invoke
     * callback.
     */
    @UniJSMethod(uiThread = true)
    public void readFile1(JSONObject options, final UniJSCallback callback) {
        Activity activity = WalletAppProxy.getInstance().getActivity();
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("text/plain");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String readFromUri(Uri uri) {
        try {
            Context context = WalletAppProxy.getInstance().getApplication();
            InputStream is = context.getContentResolver().openInputStream(uri);
            StringBuilder builder = new StringBuilder();
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String s = br.readLine();
            while (s != null) {
                builder.append(s).append('\n');
                s = br.readLine();
            }
            br.close();
            isr.close();
            is.close();
            return builder.toString();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs off the UI thread. The "filename" option is parsed as a URI, not as a plain path.
     * Callback codes: 0 with the text as result, -4 when the target does not exist, and -3 for any
     * other failure.
     */
    @UniJSMethod(uiThread = false)
    public void readFile(JSONObject options, final UniJSCallback callback) {
        String filename = options.getString("filename");
        try {
            String contents = readFromUri(Uri.parse(filename));
            if (callback != null) {
                JSONObject result = new VVResult.Builder().code(0).result(contents).build();
                callback.invoke(result);
            }
        } catch (Exception e) {
            if (callback != null) {
                JSONObject result;
                // readFromUri wraps its exceptions, so the cause must be checked too. Example: a
                // missing content URI raises FileNotFoundException, which arrives here as the
                // cause of a RuntimeException and maps to -4.
                if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
                    result = new VVResult.Builder().code(-4).build();
                } else {
                    result = new VVResult.Builder().code(-3).build();
                }
                callback.invoke(result);
            }
        }
    }

    /**
     * Overwrites the named file in the app's private files directory and returns its File.
     * Containment is checked first, so only a rejected name reaches the caller as an IOException.
     * openFileOutput accepts a bare name only and throws IllegalArgumentException if the name
     * contains a path separator. Write errors are rethrown as RuntimeException, not IOException.
     */
    private File writeToAppFile(String fileName, String data) throws IOException {
        Context context = WalletAppProxy.getInstance().getApplication();
        File file = new File(context.getFilesDir(), fileName);
        ensureInside(context.getFilesDir(), file);

        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(data.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Writes the data to a private file, exposes it through FileProvider and opens a send chooser.
     * Callback codes: -3 when the file name is rejected, 0 once the chooser is started, and -99 if
     * building or starting the intent throws. When no activity can handle the chooser, the case is
     * only logged and no callback is sent.
     */
    @UniJSMethod(uiThread = false)
    public void sendMailTo(JSONObject options, final UniJSCallback callback) {
        String filename = options.getString("filename");
        String data = options.getString("data");
        File file = null;
        try {
            file = writeToAppFile(filename, data);
        } catch (IOException e) {
            if (callback != null) {
                callback.invoke(new VVResult.Builder().code(-3).build());
            }
            return;
        }

        Context context = WalletAppProxy.getInstance().getApplication();
        // getUriForFile needs a FileProvider declared with this authority whose paths cover the
        // files directory; otherwise it throws IllegalArgumentException. This call sits outside
        // the try blocks, so that exception leaves sendMailTo without a callback.
        Uri contentUri = FileProvider.getUriForFile(context, "io.vv.wallet", file);
        // Stays null when the "recipients" option is absent, and EXTRA_EMAIL is then put as null.
        // Each array element is converted with getString.
        String[] recipients = null;
        if (options.getJSONArray("recipients") != null) {
            JSONArray array = options.getJSONArray("recipients");
            int count = array.size();
            recipients = new String[count];
            for (int i = 0; i < count; i++) {
                recipients[i] = array.getString(i);
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setData(Uri.parse("mailto:"));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            Intent chooser = Intent.createChooser(intent, "");
            // The activity is started from the application context, not from an Activity, and
            // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Verify that the intent will resolve to an activity
            if (chooser.resolveActivity(context.getPackageManager()) == null) {
                Log.i(TAG, "");
            } else {
                context.startActivity(chooser);
                if (callback != null) {
                    callback.invoke(new VVResult.Builder().code(0).build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(new VVResult.Builder().code(-99).build());
            }
        }
    }

    /**
     * Writes one timestamped line into each of three fixed files in the cache directory,
     * overwriting earlier contents. A file that fails to write is logged and skipped. All three
     * File objects are still returned in their fixed order, whether or not they were written.
     */
    private List<File> createFiles(Context context) {
        File cacheDir = context.getCacheDir();
        File[] files = new File[]{new File(cacheDir, "rt.log"), new File(cacheDir, "rt1.log"), new File(cacheDir, "rt2.log")};
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String today = sdf.format(new Date());
        String[] contents = new String[]{today + " INFO: Log message from rt.log", today + " INFO: Log message from rt1.log",
                today + " INFO: Log message from rt2.log"};

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try (FileWriter writer = new FileWriter(file)) {
                // Write the corresponding content to each file
                writer.write(contents[i]);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error creating file: " + file.getName(), e);
            }
        }

        Log.d(TAG, "Log files created successfully in cache directory.");
        List<File> fileList = new ArrayList<>();
        for (File file : files) {
            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Lists only the files ending in ".log" directly inside files/mpc_tss, without descending into
     * subfolders. It returns an empty list when the folder is missing, is not a directory, or
     * cannot be listed (listFiles returns null). The list order is whatever listFiles gives.
     */
    private List<File> getTssLogs(Context context) {
        File fileDir = new File(context.getFilesDir(), "mpc_tss");
        if (fileDir.exists() && fileDir.isDirectory()) {
            File[] logFiles = fileDir.listFiles((dir, name) -> {
                return name.endsWith(".log");
            });
            if (logFiles != null) {
                List<File> files = new ArrayList<>();
                for (File file : logFiles) {
                    files.add(file);
                }
                return files;
            } else {
                Log.i(TAG, "no tss logs");
                return new ArrayList<>();
            }

        } else {
            return new ArrayList<>();
        }
    }

    /**
     * "logcat -d" dumps the current log buffer and exits, and "-f" sends that output to the file.
     * waitFor blocks the calling thread until the process ends, which is why submitLog runs off
     * the UI thread. The exit status is not checked, and the file is created beforehand, so a file
     * is returned even if logcat wrote nothing. IOException or interruption returns null.
     */
    private File saveLogcatToFile(Context context) {
        try {
            File logFile = new File(context.getCacheDir(), "logcat.txt");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            String[] command = {"logcat", "-d", "-f", logFile.getAbsolutePath()};
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            return logFile;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
            return null;
        }
    }


    @UniJSMethod(uiThread = false)
    public void submitLog(JSONObject params, UniJSCallback callback) {
        // Keep the auth token out of the log output
        JSONObject loggedParams = (JSONObject) params.clone();
        // clone() returns a separate top-level map, so removing the token here leaves params
        // unchanged for the reads below.
        loggedParams.remove("token");
        Log.d(TAG, "testSyncFunc--" + loggedParams);
        String url = params.getString("url");
        String token = params.getString("token");
        String appVersionCode = params.getString("appVersionCode");
        String deviceId = params.getString("X-UNI-DeviceId");
        String scene = params.getString("scene");

        // A missing url returns without any callback. All failures past this point report code -1
        // with a message.
        if (url != null) {
            OkHttpClient client = new OkHttpClient();
            Context activity = WalletAppProxy.getInstance().getActivity();
            File cacheDir = activity.getCacheDir();
            List<File> filesToZip = new ArrayList<>();
            filesToZip.addAll(getTssLogs(activity));
            File logcatFile = saveLogcatToFile(activity);
            if (logcatFile != null) {
                filesToZip.add(logcatFile);
            }
            // This list is empty only when there are no mpc_tss logs and the logcat dump also
            // failed.
            if (filesToZip.isEmpty()) {
                Log.i(TAG, "log files is empty");
                JSONObject result = new VVResult.Builder().code(-1).message("log files is empty").build();
                if (callback != null) {
                    callback.invoke(result);
                }
                return;
            }
            File zipFile = new File(cacheDir, "logs.zip");

            // Opening cache/logs.zip truncates any archive left over from an earlier call.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                for (File file : filesToZip) {
                    // A single missing file stops the whole upload, and the archive written so far
                    // stays in the cache.
                    if (!file.exists()) {
                        Log.i(TAG, file.getName() + " not found");
                        JSONObject result = new VVResult.Builder().code(-1).message(file.getName() + " not found").build();
                        if (callback != null) {
                            callback.invoke(result);
                        }
                        Log.i(TAG, file.getName() + " not found");
                        return;
                    }

                    try (FileInputStream fis = new FileInputStream(file)) {
                        // Entries use bare file names. A duplicate name would throw ZipException,
                        // which is reported as "Error creating zip file".
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        zos.putNextEntry(zipEntry);

                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at end of file. Any positive count is copied, so a file
                        // of 2500 bytes goes out as chunks of 1024, 1024 and 452 bytes.
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }

                        zos.closeEntry();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
                JSONObject result = new VVResult.Builder().code(-1).message("Error creating zip file").build();
                if (callback != null) {
                    callback.invoke(result);
                }
                return;
            }
            // OkHttp rejects null header values. The token, X-UNI-DeviceId and appVersionCode
            // params must therefore be present, or building the headers throws out of submitLog
            // without a callback.
            Headers headers = new Headers.Builder()
                    .add("authorization", token)
                    .add("X-UNI-DeviceId", deviceId)
                    .add("Accept-Language", "en")
                    .add("appVersionCode", appVersionCode)
                    .add("brand", Build.BRAND)
                    .add("model", Build.MODEL)
                    .build();
            // Prepare the zip file as part of the multipart request
            RequestBody fileRequestBody = RequestBody.create(zipFile, MediaType.parse("application/zip"));
            // The "scene" form field falls back to "tss" when the param is absent.
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("scene", scene != null ? scene : "tss");

            // Add the zip file to the request
            if (zipFile.exists()) {
                // The "logFile" part is added only when the archive exists on disk.
                multipartBuilder.addFormDataPart("logFile", zipFile.getName(), fileRequestBody);
            }

            RequestBody requestBody = multipartBuilder.build();

            final Request request = new Request.Builder()
                    .url(url)
                    .headers(headers)
                    .post(requestBody)
                    .build();

            // enqueue returns at once. The callback below runs later on an OkHttp background
            // thread, so the UniJSCallback is invoked from that thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    JSONObject result = new VVResult.Builder().code(-1).message(e.getMessage()).build();
                    if (callback != null) {
                        callback.invoke(result);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status is reported as "code:message", for example "500:Internal
                    // Server Error".
                    if (response.isSuccessful()) {
                        try {
                            String content = response.body().string();
                            Log.i(TAG, content);
                            Gson gson = new Gson();
                            Type responseType = new TypeToken<BasicResponse>() {
                            }.getType();
                            // Gson returns null for an empty body. The isSuccess call then throws,
                            // and the catch below reports that as -1.
                            BasicResponse basicResponse = gson.fromJson(content, responseType);
                            // The archive is deleted only after the server reports success. After
                            // any failure it stays until the next submitLog overwrites it.
                            if (basicResponse.isSuccess()) {
                                // delete zip file
                                zipFile.delete();
                                JSONObject result = new VVResult.Builder().code(0).message("success").build();
                                if (callback != null) {
                                    callback.invoke(result);
                                }
                            } else {
                                JSONObject result = new VVResult.Builder().code(-1).message(basicResponse.getCode() + ":" + basicResponse.getMessage()).build();
                                if (callback != null) {
                                    callback.invoke(result);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                            JSONObject result = new VVResult.Builder().code(-1).message(ex.getMessage()).build();
                            if (callback != null) {
                                callback.invoke(result);
                            }
                        }
                    } else {
                        // The status code and message come from the status line, so they can still
                        // be read after the body is closed.
                        response.close();
                        JSONObject result = new VVResult.Builder().code(-1).message(response.code() + ":" + response.message()).build();
                        if (callback != null) {
                            callback.invoke(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs params and returns a fixed success result synchronously to the JavaScript caller.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc(JSONObject params) {
        Log.d(TAG, "testSyncFunc--" + params);
        return new VVResult.Builder().code(0).message("success").build();
    }

    /**
     * Logs options and answers the callback with a fixed success result.
     */
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            callback.invoke(new VVResult.Builder().code(0).message("success").build());
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getEnvConfig(JSONObject options) {
        return null;
    }

    /**
     * Appends the "data" param as one line to today's log file and always returns null. The "data"
     * param must be present, because endsWith is called on it. I/O errors are rethrown as
     * RuntimeException. Example: "abc" is written as "abc\n", while "abc\n" is written unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeLog(JSONObject params) {
        File file = getLogFile();
        if (file != null) {
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                String content = params.getString("data");
                if (!content.endsWith("\n")) {
                    content += "\n";
                }
                fos.write(content.getBytes());
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Builds cache/logs/<yyyy-MM-dd>.log from the current date, so writes made on different days
     * go to different files. mkdir creates only the last folder level, which is enough because the
     * cache directory already exists. A failed createNewFile is only printed. The File is returned
     * in every case, never null, and writeLog's append stream creates the file if it is still
     * missing.
     */
    private File getLogFile() {
        Context context = WalletAppProxy.getInstance().getApplication();
        File cacheFile = context.getCacheDir();
        File logFolderFile = new File(cacheFile, "logs");
        if (!logFolderFile.exists()) {
            logFolderFile.mkdir();
        }
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        String today = sdf.format(new Date());
        File file = new File(logFolderFile, today + ".log");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * The module keeps no state beyond the constant TAG, so there is nothing to release.
     */
    @Override
    public void destroy() {

    }
}
