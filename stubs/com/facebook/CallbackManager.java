// Stand-in for the Facebook SDK, which is not rebuilt here: hands activity results on.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginManager.LoginCallbackManager();
        }
    }
}
