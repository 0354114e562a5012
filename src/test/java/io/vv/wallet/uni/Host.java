/*
 * The constructor builds the world in a fixed order. The hook comes first, so WalletAppProxy holds
 * the Application before any module runs. Then come the manifest's content providers, a chooser
 * the package manager can resolve, and a resumed activity. Last, one module is created per
 * declared entry, all sharing one page instance. Tests drive modules through call or
 * callWithCallback. Because work may be posted to the main looper, answers and events appear only
 * after idle has run it, which Callback.next and isEmpty do themselves.
 */
package io.vv.wallet.uni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric, as the uni-app runtime does it: reads the registration file, creates the hook
 * and hands it the Application, brings up an activity, creates the modules with a page instance whose global events
 * are kept (and printed when asked), and calls @UniJSMethod methods by name as JavaScript does.
 */
public final class Host {
    public final Application application = RuntimeEnvironment.getApplication();
    public final Activity activity;
    /**
     * Every global event in arrival order, as name and data; the copy-on-write list lets events be
     * added from another thread while a reader iterates.
     */
    public final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the name in the registration file, such as utils or wc.
     */
    private final Map<String, UniModule> modules = new HashMap<>();

    public Host(boolean print) throws Exception {
        JSONObject plugin;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            // Only the first entry of nativePlugins is read; its hooksClass and its plugins list
            // drive the rest of the setup.
            plugin = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins").getJSONObject(0);
        }
        ((UniAppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance()).onCreate(application);
        // The app's content providers, which the system installs at start.
        for (ProviderInfo provider : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created with its ProviderInfo, so it is registered under its
            // declared authority and content URIs for it resolve.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // The system's share sheet, which a device has.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity with this filter, so that an ACTION_CHOOSER intent resolves to an
        // activity as it would on a device.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        // setup runs create, start and resume, so the hook registered above now holds this
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One instance serves all modules; its listener receives every global event any module
        // fires.
        UniSDKInstance instance = new UniSDKInstance((name, data) -> {
            events.add(Map.entry(name, data));
            if (print) {
                System.out.println("  event " + name + " " + JSON.toJSONString(data));
            }
        });
        for (Object entry : plugin.getJSONArray("plugins")) {
            JSONObject declared = (JSONObject) entry;
            if ("module".equals(declared.getString("type"))) {
                // Only entries of type module are created, and each class needs a no-argument
                // constructor.
                UniModule module = (UniModule) Class.forName(declared.getString("class")).getDeclaredConstructor().newInstance();
                // Set directly, as the runtime would, before any method is called.
                module.mUniSDKInstance = instance;
                modules.put(declared.getString("name"), module);
            }
        }
    }

    public UniModule module(String name) {
        return modules.get(name);
    }

    /** Calls a module's @UniJSMethod by name, as JavaScript does. */
    public Object call(String module, String method, Object... args) throws Throwable {
        // getMethods lists public methods, inherited ones included. The first method with the name
        // and the annotation is used, so overloads are not told apart. A wrong argument count or
        // type makes invoke throw IllegalArgumentException, which HostExample relies on. An
        // unknown module name fails earlier, at getClass on null.
        for (Method candidate : modules.get(module).getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                try {
                    return candidate.invoke(modules.get(module), args);
                } catch (InvocationTargetException e) {
                    // Unwraps the method's own exception, so a test sees what the module threw
                    // rather than the reflection wrapper.
                    throw e.getCause();
                }
            }
        }
        // Also reached when no method of that name carries @UniJSMethod.
        throw new NoSuchMethodException(method);
    }

    /** Calls a job that answers through a callback, with a new one after its arguments; returns the callback. */
    public Callback callWithCallback(String module, String method, Object... args) throws Throwable {
        Callback callback = new Callback();
        // The callback becomes the last argument: for example, two arguments give an array of
        // three with the callback at index 2.
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = callback;
        call(module, method, withCallback);
        return callback;
    }

    /** The last global event of that name, or null. */
    public Map<String, Object> event(String name) {
        // Scans every event rather than stopping at the first match, so the latest event of the
        // name wins.
        Map<String, Object> last = null;
        for (Map.Entry<String, Map<String, Object>> event : events) {
            if (event.getKey().equals(name)) {
                last = event.getValue();
            }
        }
        return last;
    }

    /** Runs what is waiting on the main thread: answers posted there, relay messages. */
    public static void idle() {
        // Runs every task due on the main looper, so posted answers and event deliveries happen
        // before a test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JavaScript callback that keeps its answers. */
    public static final class Callback implements UniJSCallback {
        /**
         * Unbounded and thread-safe, so answers from a background thread are kept until a test
         * takes them.
         */
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        /** The next answer, after the main thread has run; waits for one from another thread. */
        public JSONObject next() throws InterruptedException {
            // The main thread is drained first because answers posted there arrive only then. An
            // answer from another thread is waited for up to ten seconds, after which poll gives
            // null.
            idle();
            return (JSONObject) answers.poll(10, TimeUnit.SECONDS);
        }

        public boolean isEmpty() {
            // Drains the main thread first so a pending answer there counts; an answer still on
            // its way from another thread is not waited for.
            idle();
            return answers.isEmpty();
        }
    }
}
