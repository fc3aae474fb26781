/*
 * Holds one account's id, name, password, balance and quick-play and verification flags; the
 * constructor and fields are package-private, so only code in this package creates and fills it,
 * and outside code reads only id and name.
 */
package vn.com.jm.sdk;

public class Account
{
    int accountId;
    String accountName;
    String accountPassword;
    int accountBalance;
    boolean isQuickPlay;
    boolean isEmailVerified;
    boolean isPhoneVerified;

    Account() {}

    public int getAccountId() { return accountId; }

    public String getAccountName() { return accountName; }

    String getAccountPassword() { return accountPassword; }

    int getAccountBalance() { return accountBalance; }

    boolean isQuickPlayAccount() { return isQuickPlay; }

    boolean isPhoneVerified() { return isPhoneVerified; }

    boolean isEmailVerified() { return isEmailVerified; }
}
