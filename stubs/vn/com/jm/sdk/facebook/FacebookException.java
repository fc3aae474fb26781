// Stand-in for the Facebook SDK (sign-in, not served here).
package vn.com.jm.sdk.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
