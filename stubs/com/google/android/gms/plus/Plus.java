// Stand-in for Google+ sign-in of Google Play services (not served here): the signed-in person
// and account of a connected GoogleApiClient.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Object API = "Plus.API";
    public static final Object SCOPE_PLUS_LOGIN = "plus.login";
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person() : null;
        }
    }

    public static class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            client.clearDefaultAccount();
        }

        /**
         * Returns nothing in this stub, unlike Google Play services, where it returns a
         * PendingResult for the revoke.
         */
        public void revokeAccessAndDisconnect(GoogleApiClient client) {
            client.clearDefaultAccount();
            client.disconnect();
        }
    }
}
