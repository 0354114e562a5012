// Stand-in for uni-app (the host runtime, which no registry serves): the app hook a plug-in names as its hooksClass.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
