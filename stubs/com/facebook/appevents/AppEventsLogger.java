// Stand-in for the Facebook SDK's app events, which is not rebuilt here: it logs the activation.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        // Logs only; the SDK reports the event.
        Log.i(TAG, "app " + FacebookSdk.getApplicationId() + " activated");
    }
}
