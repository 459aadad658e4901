// Stand-in for the Facebook SDK, which is not rebuilt here: it keeps the app id.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static String applicationId;

    /**
     * Empty, unlike the SDK's initialization.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
