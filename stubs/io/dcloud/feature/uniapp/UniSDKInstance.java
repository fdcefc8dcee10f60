// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the one
// page instance that the host hands to each module and component.
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Only holds the context here; the uni-app instance also drives its page.
 */
public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
