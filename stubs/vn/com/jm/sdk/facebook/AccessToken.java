// Stand-in for the Facebook SDK (sign-in, not served here): the signed-in Facebook account of the device with the permissions it granted.
package vn.com.jm.sdk.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    final String userId;
    final String accountName;
    private final Set<String> permissions;

    public AccessToken(String userId, String accountName, Set<String> permissions) {
        this.userId = userId;
        this.accountName = accountName;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return false;
    }
}
