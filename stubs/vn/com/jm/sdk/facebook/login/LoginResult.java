// Stand-in for the Facebook SDK (sign-in, not served here): the outcome of a sign-in.
package vn.com.jm.sdk.facebook.login;

import vn.com.jm.sdk.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
