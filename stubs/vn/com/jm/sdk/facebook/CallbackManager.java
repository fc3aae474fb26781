// Stand-in for the Facebook SDK (sign-in, not served here): the sign-in stand-in answers without another screen, so no result is routed here.
package vn.com.jm.sdk.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
