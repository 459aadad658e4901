// Stand-in for the Facebook SDK, which is not rebuilt here.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
