package vn.com.jm.sdk;

/**
 * What the game hears from the login screen.
 */
public interface LoginCallback {
    void onLoginSuccess(Account account);

    void onCloseLoginView();
}
