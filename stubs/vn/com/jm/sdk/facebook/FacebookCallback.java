// Stand-in for the Facebook SDK (sign-in, not served here).
package vn.com.jm.sdk.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
