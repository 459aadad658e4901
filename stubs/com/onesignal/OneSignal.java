// Stand-in for the OneSignal push SDK, whose push server is not rebuilt here: it makes a user id
// at init, registers for no push (registration id null), and logs the tags it is sent.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class OneSignal {

    private static final String TAG = "OneSignal";
    private static String userId;
    private static IdsAvailableHandler pendingHandler;

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {

        public Builder setAutoPromptLocation(boolean enable) {
            return this;
        }

        public void init() {
            if (userId == null) {
                // A random UUID, not one assigned by OneSignal's servers.
                userId = UUID.randomUUID().toString();
            }
            if (pendingHandler != null) {
                pendingHandler.idsAvailable(userId, null);
                pendingHandler = null;
            }
        }
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        if (userId != null) {
            handler.idsAvailable(userId, null);
        } else {
            pendingHandler = handler;
        }
    }

    public static void sendTag(String key, String value) {
        // Only logs; the SDK sends tags to OneSignal.
        Log.i(TAG, key + "=" + value);
    }
}
