// Stand-in for the game's account and payment server (a game's server is not rebuilt here): a
// small HTTP server on 127.0.0.1 that keeps accounts in memory and answers the SDK's commands
// (/command/<Name>), its remote config (/sdk-config/.../config.json), the public-IP lookup (/ip)
// and plain pages for the links it gives (/page/<name>). SMS and e-mail codes, and the phone
// cards it issues, are printed and kept in an outbox.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    static class Acc {
        int id;
        String name;
        String password;
        String email = "";
        String phone = "";
        String fullname = "";
        String passport = "";
        String gender = "";
        String birthday = "";
        String address = "";
        boolean emailVerified;
        boolean phoneVerified;
        boolean blocked;
        int balance;
        String pendingPhone;
        String smsCode;
        String emailCode;
        Set<String> deviceTokens = new HashSet<String>();
    }

    static class Card {
        String type;
        int value;
        boolean used;
    }

    private static final String[][] LANG = {
            // key, Vietnamese, English
            {"miki_sdk_header_login", "Đăng nhập", "Login"},
            {"miki_sdk_header_register", "Đăng ký", "Register"},
            {"miki_sdk_btn_login", "Đăng nhập", "Login"},
            {"miki_sdk_btn_accept", "Đăng ký", "Register"},
            {"miki_sdk_btn_quick_play", "Chơi ngay", "Play now"},
            {"miki_sdk_btn_forgot_password", "Quên mật khẩu?", "Forgot password?"},
            {"miki_sdk_login_incorrect", "Sai tên tài khoản hoặc mật khẩu", "Wrong account name or password"},
            {"miki_sdk_btn_account", "Tài khoản", "Account"},
            {"miki_sdk_btn_recharge", "Nạp tiền", "Recharge"},
            {"miki_sdk_view_payment_txt_ki", "Số dư:", "Balance:"},
    };

    /** The flags of the remote config. */
    public volatile boolean phoneActivateEnabled;
    public volatile boolean emailActivateEnabled = true;
    public volatile boolean homeButtonEnabled = true;
    public volatile boolean supportButtonEnabled = true;
    public volatile boolean userInformationDetailedEnabled = true;

    private final HttpServer server;
    private final String gameServiceKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Acc> accounts = new LinkedHashMap<Integer, Acc>();
    private final Map<String, Card> cards = new HashMap<String, Card>();
    private final Set<String> transactions = new HashSet<String>();
    private final Map<String, String> outbox = new HashMap<String, String>();
    private int nextId = 1000;

    public SdkServer(int port, String gameServiceKey) throws IOException {
        this.gameServiceKey = gameServiceKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code that an SMS or e-mail carried to this phone number or address. */
    public synchronized String codeSentTo(String address) {
        return outbox.get(address);
    }

    public synchronized void blockAccount(String name) {
        find(name).blocked = true;
    }

    public synchronized void credit(int accountId, int amount) {
        accounts.get(accountId).balance += amount;
    }

    public synchronized int balance(int accountId) {
        return accounts.get(accountId).balance;
    }

    /** Issues a phone card of this type and value; returns its code and serial. */
    public synchronized String[] issueCard(String type, int value) {
        String code = digits(13);
        String serial = digits(11);
        Card card = new Card();
        card.type = type;
        card.value = value;
        cards.put(code + "/" + serial, card);
        System.out.println("SdkServer: card " + type + " " + value + " code " + code + " serial " + serial);
        return new String[] {code, serial};
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");
            Map<String, String> form = parseForm(exchange);
            if (parts[0].equals("command") && parts.length > 1) {
                synchronized (this) {
                    answer = command(parts, exchange.getRequestMethod(), form);
                }
            } else if (parts[0].equals("sdk-config")) {
                answer = config().toString();
            } else if (parts[0].equals("ip")) {
                answer = new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
            } else if (parts[0].equals("page") && parts.length > 1) {
                type = "text/html; charset=utf-8";
                answer = "<html><body><h1>" + parts[1] + "</h1><p>" + exchange.getRequestURI() + "</p></body></html>";
            } else {
                status = 404;
                answer = "{}";
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        if (answer == null) {
            status = 404;
            answer = "{}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private String command(String[] parts, String method, Map<String, String> f) throws JSONException {
        String name = parts[1];
        Acc acc = f.containsKey("account_id") ? accounts.get(toInt(f.get("account_id"))) : null;
        switch (name) {
            case "VerifyAccount": {
                Acc a = find(f.get("account_name"));
                if (a == null) return quote(-10);
                if (a.blocked) return quote(-49);
                if (!a.password.equals(f.get("password"))) return quote(-14);
                return quote(a.id);
            }
            case "CreateAccount": {
                String accountName = f.get("accountname");
                if (accountName == null || !accountName.matches("[A-Za-z0-9_]{3,30}")) return quote(-14);
                if (find(accountName) != null) return quote(-11);
                return quote(create(accountName, f.get("password")).id);
            }
            case "QuickPlay": {
                Acc a = create(null, randomHex());
                a.name = "guest" + a.id;
                return JSONObject.quote(accountJson(a).toString());
            }
            case "AccountByEmail": {
                Acc a = findByEmail(f.get("email"));
                return JSONObject.quote(a == null ? "[]" : "[" + accountJson(a) + "]");
            }
            case "CreateAccount2s": {
                String email = f.get("email");
                if (email == null || email.isEmpty()) return quote(-14);
                if (findByEmail(email) != null) return quote(-11);
                Acc a = create(null, randomHex());
                a.name = f.get("prefix") + a.id;
                a.email = email;
                return quote(a.id);
            }
            case "AccountInfo":
                return acc == null ? quote(-10) : JSONObject.quote(acc.name + "|" + acc.balance);
            case "BuyItem": {
                Acc to = accounts.get(toInt(f.get("to_account_id")));
                int price = toInt(f.get("item_price"));
                String ref = f.get("trans_ref");
                if (acc == null || to == null) return quote(-10);
                if (transactions.contains(ref)) return quote(-11);
                if (!md5(acc.id + gameServiceKey + ref + f.get("item_price")).equals(f.get("sign"))) return quote(-40);
                if (price <= 0) return quote(-44);
                if (acc.balance < price || f.get("item_code") == null || f.get("item_code").isEmpty()) return quote(-1);
                acc.balance -= price;
                transactions.add(ref);
                return quote(transactions.size());
            }
            case "AddDeviceToken":
                if (acc == null) return quote(-10);
                return quote(acc.deviceTokens.add(f.get("device_token")) ? 1 : 2);
            case "AccountInfoDetail":
                if (method.equals("GET")) {
                    acc = parts.length > 2 ? accounts.get(toInt(parts[2])) : null;
                    if (acc == null) return error(-10);
                    return new JSONObject().put("account_id", String.valueOf(acc.id)).put("email", acc.email)
                            .put("passport", acc.passport).put("fullname", acc.fullname).put("gender", acc.gender)
                            .put("birthday", acc.birthday).put("phone_no", acc.phone).put("address", acc.address)
                            .put("phone_verified", acc.phoneVerified ? "1" : "0")
                            .put("email_verified", acc.emailVerified ? "1" : "0").toString();
                }
                if (acc == null) return error(-10);
                if (!acc.email.equals(f.get("email"))) {
                    acc.email = f.get("email");
                    acc.emailVerified = false;
                }
                if (!acc.phoneVerified) acc.phone = f.get("phone_no");
                acc.passport = f.get("passport");
                acc.fullname = f.get("fullname");
                acc.gender = f.get("gender");
                acc.birthday = f.get("birthday");
                acc.address = f.get("address");
                return error(0);
            case "VerifyEmail":
                acc = parts.length > 2 ? accounts.get(toInt(parts[2])) : null;
                if (acc == null || acc.email.isEmpty()) return error(1);
                if (acc.emailVerified) return error(2);
                acc.emailCode = send(acc.email, digits(6));
                return error(0);
            case "VerifyEmailLink":
                acc = parts.length > 4 ? accounts.get(toInt(parts[2])) : null;
                if (acc == null || acc.emailCode == null || !acc.emailCode.equals(parts[4])) return error(10);
                acc.emailVerified = true;
                acc.emailCode = null;
                return error(0);
            case "SendCodeSMS_V2": {
                String phone = f.get("phone_no");
                if (acc == null || phone == null || !phone.matches("0?[0-9]{9,10}")) return error(20);
                if (acc.phoneVerified) return error(24);
                for (Acc other : accounts.values()) {
                    if (other != acc && other.phoneVerified && other.phone.equals(phone)) return error(21);
                }
                acc.pendingPhone = phone;
                acc.smsCode = send(phone, digits(6));
                return error(0);
            }
            case "ConfirmCodeSMS_V2":
                if (acc == null || acc.smsCode == null) return error(13);
                if (!acc.smsCode.equals(f.get("code"))) return error(10);
                acc.phone = acc.pendingPhone;
                acc.phoneVerified = true;
                acc.smsCode = null;
                return error(0);
            case "AccountPassword":
                if (acc == null || !acc.password.equals(f.get("old_password"))) return error(10);
                acc.password = f.get("password");
                return error(0);
            case "Deposit": {
                if (acc == null) return "-10|0";
                Card card = cards.get(f.get("card_code") + "/" + f.get("card_serie"));
                if (!cardTypes().contains(String.valueOf(f.get("card_type")).toLowerCase())) return "-4000|" + acc.balance;
                if (card == null || !card.type.equalsIgnoreCase(f.get("card_type"))) return "-4003|" + acc.balance;
                if (card.used) return "-4005|" + acc.balance;
                card.used = true;
                acc.balance += card.value;
                return card.value + "|" + acc.balance;
            }
            case "DepositGoogle": {
                if (acc == null) return "-10|0";
                JSONObject receipt = new JSONObject(f.get("receipt"));
                String pay = inappPay(receipt.optString("product_id"));
                if (pay == null || !pay.equals(f.get("pay")) || !transactions.add(receipt.optString("orderId"))) {
                    return "-1|" + acc.balance;
                }
                acc.balance += toInt(pay);
                return pay + "|" + acc.balance;
            }
            default:
                return null;
        }
    }

    private JSONObject config() throws JSONException {
        String base = url();
        JSONObject links = new JSONObject().put("homepage", base + "page/home").put("webid", base + "page/webid")
                .put("recovery_password", base + "page/recovery").put("logo", "");
        JSONArray cardList = new JSONArray()
                .put(new JSONObject().put("card_id", "vtt").put("card_name", "Viettel").put("enable", true))
                .put(new JSONObject().put("card_id", "vms").put("card_name", "Mobifone").put("enable", true))
                .put(new JSONObject().put("card_id", "vnp").put("card_name", "Vinaphone").put("enable", false));
        JSONArray refs = new JSONArray();
        for (int value : new int[] {10000, 50000, 100000}) {
            refs.put(new JSONObject().put("ki", String.valueOf(value / 100))
                    .put("text_vi", "Thẻ " + value + " đ").put("text_en", "Card " + value + " VND"));
        }
        JSONArray inapp = new JSONArray()
                .put(new JSONObject().put("ki", "200").put("product_id", "jm06.ki200")
                        .put("text_en", "200 ki").put("text_vi", "200 ki").put("pay", "200"))
                .put(new JSONObject().put("ki", "1000").put("product_id", "jm06.ki1000")
                        .put("text_en", "1000 ki").put("text_vi", "1000 ki").put("pay", "1000"));
        JSONObject payment = new JSONObject()
                .put("cards", new JSONObject().put("status", true).put("card_list", cardList))
                .put("cards_refs", new JSONObject().put("status", true).put("product_list", refs))
                .put("banks", new JSONObject().put("status", true).put("link", base + "page/bank"))
                .put("inapp", new JSONObject().put("status", true).put("product_list", inapp));
        JSONArray vi = new JSONArray();
        JSONArray en = new JSONArray();
        for (String[] entry : LANG) {
            vi.put(new JSONObject().put("key", entry[0]).put("value", entry[1]));
            en.put(new JSONObject().put("key", entry[0]).put("value", entry[2]));
        }
        return new JSONObject().put("links", links).put("payment", payment)
                .put("language", new JSONObject().put("vi", vi).put("en", en))
                .put("facebook", new JSONObject().put("invite_message", "Play with me").put("link_to_share", base + "page/home"))
                .put("game_name", "Vô Song Tây Du")
                .put("phone_activate_enabled", phoneActivateEnabled)
                .put("email_activate_enabled", emailActivateEnabled)
                .put("home_button_enabled", homeButtonEnabled)
                .put("support_button_enabled", supportButtonEnabled)
                .put("user_information_detailed_enabled", userInformationDetailedEnabled)
                .put("support_link", base + "page/support");
    }

    private Set<String> cardTypes() throws JSONException {
        Set<String> types = new HashSet<String>();
        JSONArray list = config().getJSONObject("payment").getJSONObject("cards").getJSONArray("card_list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getBoolean("enable")) types.add(list.getJSONObject(i).getString("card_id"));
        }
        return types;
    }

    private String inappPay(String productId) throws JSONException {
        JSONArray list = config().getJSONObject("payment").getJSONObject("inapp").getJSONArray("product_list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("product_id").equals(productId)) return list.getJSONObject(i).getString("pay");
        }
        return null;
    }

    private Acc create(String name, String password) {
        Acc a = new Acc();
        a.id = ++nextId;
        a.name = name;
        a.password = password;
        accounts.put(a.id, a);
        return a;
    }

    private Acc find(String name) {
        for (Acc a : accounts.values()) {
            if (a.name.equalsIgnoreCase(String.valueOf(name))) return a;
        }
        return null;
    }

    private Acc findByEmail(String email) {
        for (Acc a : accounts.values()) {
            if (!a.email.isEmpty() && a.email.equalsIgnoreCase(String.valueOf(email))) return a;
        }
        return null;
    }

    private String send(String address, String code) {
        System.out.println("SdkServer: code " + code + " sent to " + address);
        outbox.put(address, code);
        return code;
    }

    private static JSONObject accountJson(Acc a) throws JSONException {
        return new JSONObject().put("account_id", a.id).put("account_name", a.name).put("password", a.password);
    }

    private static String quote(int value) {
        return "\"" + value + "\"";
    }

    private static String error(int code) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + (code == 0 ? "OK" : "error " + code) + "\"}}";
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    private String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String randomHex() {
        return md5(digits(16));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        String body = bytes.toString("UTF-8");
        if (body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
