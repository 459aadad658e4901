// Stand-in for the Facebook SDK, which is not rebuilt here.
package com.facebook.login;

/**
 * Empty; SDK's holds token.
 */
public class LoginResult {
}
