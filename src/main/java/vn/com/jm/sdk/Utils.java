/*
 * Static helpers shared by the SDK: one lazily created OkHttp client, lowercase MD5 hex used to
 * sign requests, device facts (IPv4 address, network kind), resource lookup, URL encoding, random
 * strings, and two blocking requests that refresh fields of JMSDK.currentAccount.
 * getLocalIpAddress, getAccountInfo and hasPhoneVerified catch their exceptions and log them only
 * in debug builds. Callers therefore see "" or unchanged account fields instead of an exception.
 */
package vn.com.jm.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.StringTokenizer;

import org.json.JSONObject;

class Utils {
    /**
     * A 62-character alphabet used by getRandomString.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static OkHttpClient client;

    /** The one client that every request of the SDK goes through. */
    static synchronized OkHttpClient getClient() {
        // Because the method is synchronized, threads calling it at the same time still create
        // only one client.
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns a signed byte into 0..255, so byte -1 becomes "ff" and not a
                // sign-extended value. Sixteen digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must support MD5 and UTF-8, so this only converts a checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    static void printStackTrace(Exception e) {
        if (BuildConfig.DEBUG) {
            e.printStackTrace();
        }
    }

    /** The first IPv4 address of the device that is not a loopback address, or "". */
    static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4; 16-byte IPv6 addresses are skipped. The first
                    // match in enumeration order wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return "";
    }

    /** The kind of the active network, for the login comment: WIFI, 3G, another type's name, or NONE. */
    static String check3G(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Both a missing ConnectivityManager and a missing or disconnected network give "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "3G";
        }
        // Any other connected type returns the name the system reports for it.
        return info.getTypeName();
    }

    static int getResId(Context context, String name, String type) {
        // Returns 0 when no resource has this name and type; InGameActivity.send relies on that to
        // choose its fallback message.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each character is drawn independently from RANDOM_CHARS; a length of 0 gives "".
     */
    static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** AccountInfo answers "name|balance" for the current account. Call it on a network thread. */
    static void getAccountInfo() {
        try {
            String accountId = String.valueOf(JMSDK.currentAccount.getAccountId());
            // Blocks until the reply arrives. The signature is md5 of accountId + service key.
            Request request = new Request.Builder().url(JMSDK.MIKI_REST_URL + "AccountInfo")
                    .post(new FormEncodingBuilder().add("account_id", accountId)
                            .add("sign", md5(accountId + JMSDK.gameServiceKey)).build())
                    .build();
            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // Quotes are removed before splitting on "|". For example, the body "player1|1500"
                // in quotes gives name "player1" and balance 1500. A missing second token or a
                // non-number throws and is caught.
                StringTokenizer token = new StringTokenizer(response.body().string().replace("\"", ""), "|");
                String name = token.nextToken();
                int balance = Integer.parseInt(token.nextToken());
                // Both fields are assigned only after the balance has parsed, so a bad reply
                // changes neither.
                JMSDK.currentAccount.accountName = name;
                JMSDK.currentAccount.accountBalance = balance;
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /** Reads whether the current account's phone and e-mail are verified. Call it on a network thread. */
    static void hasPhoneVerified() {
        try {
            String accountId = String.valueOf(JMSDK.currentAccount.getAccountId());
            Request request = new Request.Builder()
                    .url(JMSDK.MIKI_REST_URL + "AccountInfoDetail/" + accountId + "/" + md5(accountId + JMSDK.gameServiceKey))
                    .get().build();
            Response response = getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                JSONObject json = new JSONObject(response.body().string());
                // Only the exact string "1" counts as verified; a missing key gives "" and
                // therefore false. A reply that is not successful leaves both flags as they were.
                JMSDK.currentAccount.isPhoneVerified = json.optString("phone_verified").equals("1");
                JMSDK.currentAccount.isEmailVerified = json.optString("email_verified").equals("1");
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
    }
}
