/*
 * Keeps one process-wide handle on the Application and on the activity most recently in front, so
 * code without a context of its own can reach both. The host calls onCreate once, which registers
 * the hook for activity callbacks and then publishes it through getInstance. From then on, each
 * resume replaces the held activity, and destroying that same activity clears it.
 */
package io.vv.wallet.uni;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * The plug-in's app hook, named as hooksClass in dcloud_uniplugins.json. The host creates it by
 * class name and calls onCreate with the Application; it then follows the activity in front.
 */
public class WalletAppProxy implements UniAppHookProxy, Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate has run, and set last, after the callbacks are registered.
     */
    private static WalletAppProxy sInstance;

    private Application application;
    private Activity activity;

    public static WalletAppProxy getInstance() {
        return sInstance;
    }

    public Application getApplication() {
        return application;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onCreate(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        sInstance = this;
    }

    @Override
    public void onSubProcessCreate(Application application) {
        // The modules run in the main process only.
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume overwrites the reference, so it follows whichever activity came to the
        // front last.
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is the one held, so destroying
        // an activity in the background leaves the front one in place.
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
