// Stand-in for the uni-app runtime: a plugin's app-start hook, named as hooksClass in
// dcloud_uniplugins.json and called by the host when the app starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
