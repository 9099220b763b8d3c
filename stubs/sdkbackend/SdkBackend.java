/*
 * Stand-in for the account SDK's backend (SDK_BASE_URL, the /api/opensdk/... paths) and for the
 * launcher config service (/api/gamelauncherconfig/defaultConfigs). Neither service can be had
 * here. It is a JDK HttpsServer on 127.0.0.1 with the keystore that the build makes with keytool,
 * and everything it knows lives in memory: accounts, access tokens, SMS codes, real-name records,
 * role reports and orders.
 *
 * Every SDK path takes a POST with a JSON body signed as ApiClient.sign does, and answers in the
 * envelope that ResponseParser reads: {"code":0,"msg":"","entity":{...}}, or {"code":N,"msg":"..."}
 * for a refusal (see the codes below). Refusals also carry "success":false, which parse ignores,
 * so that reportLog (read by parseSuccess, which looks only at "success") sees them as refused.
 * An unknown token on reportLog is answered with HTTP 401, the only way parseSuccess reports an
 * expired session.
 *
 * SMS codes are random (SecureRandom), one per phone and purpose (appType 1 bind, 2 password
 * recovery, 11 unbind, absent = phone login), are used up when accepted and can be read by the run
 * through lastCode(phone). No call of this server pays an order: orders stay unpaid (status 1)
 * until code in a test sets Order.status itself.
 */
package sdkbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkBackend {
    /** SdkConfig always signs with this secret (its setter ignores its argument). */
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final String CONFIG_PATH = "/api/gamelauncherconfig/defaultConfigs";
    public static final String PENDING_NAME = "待审核";
    /** How new orders are launched: "h5" (a page), "link" (the pay app's outside link) or "app" (the Tengtren SDK). */
    public volatile String launch = "h5";

    // Business codes. ResponseParser knows 1001, 1002, 1004, 2002, 2003, 2005 and 2008 (2008 means
    // an expired session); the others are this stand-in's own, and the SDK shows their msg.
    static final int BAD_REQUEST = 1001, BAD_SIGN = 1002, NO_ORDER = 1004;
    static final int NO_ACCOUNT = 2002, ACCOUNT_TAKEN = 2003, WRONG_PASSWORD = 2005;
    static final int TOO_SOON = 2006, WRONG_CODE = 2007, TOKEN_INVALID = 2008;
    static final int PHONE_NOT_BOUND = 2010, ACCOUNT_HAS_PHONE = 2011, PHONE_TAKEN = 2012;
    static final int PHONE_MISMATCH = 2013, NO_PASSWORD = 2014, ORDER_PAID = 3001;
    static final long RESEND_MILLIS = 60_000;

    /** One payment order. status: 1 unpaid, 2 paid, 3 failed, 4 cancelled; a test may set it. */
    public static final class Order {
        public final String orderId, appId, openId, cpOrderId, productName, extraInfo;
        public final BigDecimal amount;
        public final int payType;
        public volatile int status = 1;

        Order(String orderId, String appId, String openId, String cpOrderId, String productName,
              String extraInfo, BigDecimal amount, int payType) {
            this.orderId = orderId; this.appId = appId; this.openId = openId;
            this.cpOrderId = cpOrderId; this.productName = productName;
            this.extraInfo = extraInfo; this.amount = amount; this.payType = payType;
        }
    }

    private static final class Account {
        final String name, openId;
        String password; // null for an account made by SMS login until a password is set
        String phone;    // the bound phone, or null
        int identity;    // 0 unverified, 1 verified, 2 pending, other = rejected

        Account(String name, String openId, String password) {
            this.name = name; this.openId = openId; this.password = password;
        }
    }

    private record Session(Account account, String gameToken) { }
    private record Code(String value, long sentAt) { }

    /** A refusal, answered as {"code":code,"msg":msg}. */
    private static final class Refusal extends Exception {
        final int code, httpStatus;
        Refusal(int code, String msg) { this(code, msg, 200); }
        Refusal(int code, String msg, int httpStatus) {
            super(msg, null, false, false);
            this.code = code; this.httpStatus = httpStatus;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();  // by account name
    private final Map<String, Session> sessions = new HashMap<>();  // by access token
    private final Map<String, Code> codes = new HashMap<>();        // by phone + "|" + purpose
    private final Map<String, String> lastCodes = new HashMap<>();  // by phone
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>(); // by orderId
    private final Map<String, String> latestOrder = new HashMap<>();     // openId|cpOrderId → orderId
    private final AtomicLong orderSeq = new AtomicLong();
    private volatile LongSupplier clock = System::currentTimeMillis;
    private final HttpsServer server;

    private SdkBackend(HttpsServer server) {
        this.server = server;
    }

    /** Loads the PKCS12 keystore and serves on 127.0.0.1 at a free port. */
    public static SdkBackend start(String keystorePath, String password) throws IOException {
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load keystore " + keystorePath, e);
        }
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SdkBackend backend = new SdkBackend(server);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "sdk-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return backend;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The latest SMS code sent to this phone (any purpose), or null if none was sent. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Settles a real-name record: 0 unverified, 1 verified, 2 pending, other = rejected. */
    public synchronized void setIdentityStatus(String openId, int code) {
        accountByOpenId(openId).identity = code;
    }

    /** Drops every access token of this account, so its next call gets 2008. */
    public synchronized void expireSessions(String openId) {
        Account account = accountByOpenId(openId);
        sessions.values().removeIf(session -> session.account() == account);
    }

    /** The clock of the 60 s resend wait (milliseconds); a test may put its own in. */
    public void setClock(LongSupplier millis) {
        clock = millis;
    }

    /** The role reports received so far: each request body, plus the reporter's openId. */
    public synchronized List<JSONObject> roleReports() {
        return new ArrayList<>(reports);
    }

    /** The live orders by orderId; a test may set an order's status. */
    public Map<String, Order> orders() {
        return orders;
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/h5/pay") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, "text/html;charset=UTF-8",
                        "<html><body>Order " + escape(exchange.getRequestURI().getQuery())
                                + ": awaiting payment</body></html>");
                return;
            }
            if (!path.equals(CONFIG_PATH) && !path.startsWith("/api/opensdk/")) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject reply;
            int status = 200;
            try {
                if (path.equals(CONFIG_PATH)) {
                    reply = new JSONObject().put("IsSuccess", true)
                            .put("Data", new JSONObject().put("CheckProtocol", 0));
                } else {
                    reply = answer(path, exchange.getRequestHeaders().getFirst("Authorization"), body);
                }
            } catch (Refusal refusal) {
                status = refusal.httpStatus;
                reply = new JSONObject().put("code", refusal.code)
                        .put("msg", refusal.getMessage()).put("success", false);
            }
            System.out.println("[sdk-backend] " + path + " -> " + status + " code " + reply.opt("code"));
            send(exchange, status, "application/json;charset=UTF-8", reply.toString());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private synchronized JSONObject answer(String path, String authorization, String text) throws Refusal, JSONException {
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            throw new Refusal(BAD_REQUEST, "请求参数有误");
        }
        checkSign(body);
        JSONObject entity;
        switch (path) {
            case "/api/opensdk/oauth/login": entity = oauthLogin(body); break;
            case "/api/opensdk/oauth/getUserInfo": entity = userInfo(session(authorization, body, 200)); break;
            case "/api/opensdk/mobile/checkBindPhone": entity = checkBindPhone(body); break;
            case "/api/opensdk/mobile/sendCode": entity = sendCode(authorization, body); break;
            case "/api/opensdk/mobile/smsLogin": entity = smsLogin(body); break;
            case "/api/opensdk/mobile/editPassword": entity = editPassword(body); break;
            case "/api/opensdk/mobile/bindTel": entity = bindTel(session(authorization, body, 200), body); break;
            case "/api/opensdk/mobile/untieTel": entity = untieTel(session(authorization, body, 200), body); break;
            case "/api/opensdk/realName/oauth/query": entity = identity(session(authorization, body, 200), body, false); break;
            case "/api/opensdk/realName/oauth": entity = identity(session(authorization, body, 200), body, true); break;
            case "/api/opensdk/payment/order/pay": entity = pay(session(authorization, body, 200), body); break;
            case "/api/opensdk/payment/order/innerQuery": entity = innerQuery(session(authorization, body, 200), body); break;
            case "/api/opensdk/behavior/reportLog":
                Session session = session(authorization, body, 401);
                reports.add(new JSONObject(body.toString()).put("openId", session.account().openId));
                // parseSuccess reads only the top-level success flag.
                return new JSONObject().put("code", 0).put("msg", "").put("success", true);
            default: throw new Refusal(BAD_REQUEST, "不支持的接口：" + path);
        }
        return new JSONObject().put("code", 0).put("msg", "").put("entity", entity);
    }

    /** sign = MD5HEX_UPPER(appId + ts + MD5HEX_UPPER(APP_SECRET)), as ApiClient.sign makes it. */
    private static void checkSign(JSONObject body) throws Refusal {
        Object ts = body.opt("ts");
        String tsText = ts instanceof Number ? Long.toString(((Number) ts).longValue()) : String.valueOf(ts);
        String expected = md5(body.optString("appId") + tsText + md5(APP_SECRET));
        if (!expected.equals(body.optString("sign"))) throw new Refusal(BAD_SIGN, "接入签名校验失败");
    }

    /** The token is the Bearer header's, else the body's accessToken; unknown or absent → 2008. */
    private Session session(String authorization, JSONObject body, int httpStatus) throws Refusal, JSONException {
        String token = authorization != null
                ? (authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "")
                : body.optString("accessToken");
        Session session = sessions.get(token);
        if (session == null) throw new Refusal(TOKEN_INVALID, "登录已失效，请重新登录", httpStatus);
        String openId = body.optString("openId");
        if (!openId.isEmpty() && !openId.equals(session.account().openId)) {
            throw new Refusal(BAD_REQUEST, "openId与登录凭证不符");
        }
        return session;
    }

    // type 1: password login → openId, accessToken, gameToken. type 2: register.
    private JSONObject oauthLogin(JSONObject body) throws Refusal, JSONException {
        String name = body.optString("loginName").trim();
        String password = body.optString("pwd");
        int type = body.optInt("type", 0);
        if (type == 2) {
            if (!name.matches("[A-Za-z0-9]{4,16}")) throw new Refusal(BAD_REQUEST, "账号需为4～16位字母或数字");
            if (!passwordValid(password)) throw new Refusal(BAD_REQUEST, "密码需为4～16位");
            if (accounts.containsKey(name)) throw new Refusal(ACCOUNT_TAKEN, "账号已注册，请直接登录");
            Account account = new Account(name, newId("u"), password);
            accounts.put(name, account);
            return new JSONObject().put("openId", account.openId).put("loginName", name);
        }
        if (type != 1) throw new Refusal(BAD_REQUEST, "请求参数有误");
        Account account = accounts.get(name);
        if (account == null) throw new Refusal(NO_ACCOUNT, "账号不存在，请先注册");
        if (account.password == null || !account.password.equals(password)) {
            throw new Refusal(WRONG_PASSWORD, "账号或密码错误");
        }
        return signIn(account);
    }

    private JSONObject signIn(Account account) throws JSONException {
        String token = newId("at"), gameToken = newId("gt");
        sessions.put(token, new Session(account, gameToken));
        return new JSONObject().put("openId", account.openId).put("loginName", account.name)
                .put("accessToken", token).put("gameToken", gameToken);
    }

    // safeMobile is the full bound number (the unbind page needs all 11 digits), absent if none.
    private JSONObject userInfo(Session session) throws JSONException {
        Account account = session.account();
        JSONObject entity = new JSONObject().put("openId", account.openId).put("account", account.name)
                .put("gameToken", session.gameToken()).put("hasPassword", account.password != null);
        if (account.phone != null) entity.put("safeMobile", account.phone);
        return entity;
    }

    private JSONObject checkBindPhone(JSONObject body) throws Refusal, JSONException {
        Account account = account(body.optString("loginName").trim());
        JSONObject entity = new JSONObject().put("bound", account.phone != null);
        if (account.phone != null) entity.put("safeMobile", account.phone);
        return entity;
    }

    // appType: 1 bind (token), 2 password recovery (loginName), 11 unbind (token), absent = login.
    private JSONObject sendCode(String authorization, JSONObject body) throws Refusal, JSONException {
        String phone = phone(body, "cellphone");
        String purpose = body.has("appType") ? String.valueOf(body.optInt("appType", -1)) : "login";
        boolean hasToken = authorization != null || body.has("accessToken");
        Session session = hasToken ? session(authorization, body, 200) : null;
        Account owner = phoneOwner(phone);
        switch (purpose) {
            case "login": break;
            case "1":
                if (session == null) throw new Refusal(TOKEN_INVALID, "登录已失效，请重新登录");
                if (session.account().phone != null) throw new Refusal(ACCOUNT_HAS_PHONE, "该账号已绑定手机");
                if (owner != null) throw new Refusal(PHONE_TAKEN, "该手机号已绑定其他账号");
                break;
            case "11":
                if (session == null) throw new Refusal(TOKEN_INVALID, "登录已失效，请重新登录");
                requireBoundTo(session.account(), phone);
                break;
            case "2":
                requireBoundTo(account(body.optString("loginName").trim()), phone);
                break;
            default: throw new Refusal(BAD_REQUEST, "请求参数有误");
        }
        String key = phone + "|" + purpose;
        long now = clock.getAsLong();
        Code last = codes.get(key);
        if (last != null && now - last.sentAt() < RESEND_MILLIS) {
            long seconds = (RESEND_MILLIS - (now - last.sentAt()) + 999) / 1000;
            throw new Refusal(TOO_SOON, "验证码发送过于频繁，请" + seconds + "秒后再试");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key, new Code(code, now));
        lastCodes.put(phone, code);
        // isNew: 1 when no account has this phone yet (an SMS login would register one).
        return new JSONObject().put("isNew", owner == null ? 1 : 0);
    }

    // Signs in the account bound to the phone, or registers one (newType 1) on first use.
    private JSONObject smsLogin(JSONObject body) throws Refusal, JSONException {
        String phone = phone(body, "cellphone");
        useCode(phone, "login", body.optString("veryCode"));
        Account account = phoneOwner(phone);
        boolean created = account == null;
        if (created) {
            String name;
            do {
                name = "m" + String.format("%09d", random.nextInt(1_000_000_000));
            } while (accounts.containsKey(name));
            account = new Account(name, newId("u"), null);
            account.phone = phone;
            accounts.put(name, account);
        }
        return signIn(account).put("newType", created ? 1 : 0);
    }

    // Checks the RECOVER code (appType 2) of the account's bound phone, then sets the password.
    private JSONObject editPassword(JSONObject body) throws Refusal, JSONException {
        Account account = account(body.optString("loginName").trim());
        if (account.phone == null) throw new Refusal(PHONE_NOT_BOUND, "该账号未绑定手机，无法重设密码");
        String password = body.optString("password");
        if (!passwordValid(password)) throw new Refusal(BAD_REQUEST, "密码需为4～16位");
        useCode(account.phone, "2", body.optString("veryCode"));
        account.password = password;
        return new JSONObject();
    }

    private JSONObject bindTel(Session session, JSONObject body) throws Refusal, JSONException {
        String phone = phone(body, "tel");
        Account account = session.account();
        if (account.phone != null) throw new Refusal(ACCOUNT_HAS_PHONE, "该账号已绑定手机");
        if (phoneOwner(phone) != null) throw new Refusal(PHONE_TAKEN, "该手机号已绑定其他账号");
        useCode(phone, "1", body.optString("verifyCode"));
        account.phone = phone;
        return new JSONObject().put("success", true);
    }

    private JSONObject untieTel(Session session, JSONObject body) throws Refusal, JSONException {
        String phone = phone(body, "tel");
        Account account = session.account();
        requireBoundTo(account, phone);
        if (account.password == null) throw new Refusal(NO_PASSWORD, "请先设置登录密码，再解绑手机");
        useCode(phone, "11", body.optString("verifyCode"));
        account.phone = null;
        return new JSONObject().put("success", true);
    }

    // Inner code: 0 unverified, 1 verified, 2 pending, other rejected. A submit with a well-formed
    // name and ID number verifies at once, except the name PENDING_NAME ("待审核"), which leaves the
    // record pending until setIdentityStatus settles it. A verified or pending record stays as is.
    private JSONObject identity(Session session, JSONObject body, boolean submit) throws Refusal, JSONException {
        Account account = session.account();
        if (submit && account.identity != 1 && account.identity != 2) {
            String name = body.optString("trueName").trim();
            String idCard = body.optString("idCard");
            if (name.isEmpty() || name.length() > 50 || name.chars().anyMatch(Character::isISOControl)
                    || !idCard.matches("[0-9]{17}[0-9X]")) {
                throw new Refusal(BAD_REQUEST, "姓名或身份证号格式有误");
            }
            account.identity = name.equals(PENDING_NAME) ? 2 : 1;
        }
        String msg = switch (account.identity) {
            case 0 -> "尚未完成实名认证，请填写姓名和身份证";
            case 1 -> "";
            case 2 -> "实名认证审核中";
            default -> "认证失败，请重新填写姓名和身份证";
        };
        return new JSONObject().put("code", account.identity).put("msg", msg);
    }

    // Creates an unpaid order; paying it a second time under the same cpOrderId makes a new order
    // (the latest is the one innerQuery answers) unless the earlier one was paid.
    private JSONObject pay(Session session, JSONObject body) throws Refusal, JSONException {
        String openId = session.account().openId;
        String cpOrderId = body.optString("cpOrderId").trim();
        String productName = body.optString("productName").trim();
        int payType = body.optInt("payType", 0);
        BigDecimal amount;
        try {
            amount = new BigDecimal(String.valueOf(body.opt("amount"))).setScale(2);
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Refusal(BAD_REQUEST, "支付金额有误");
        }
        if (cpOrderId.isEmpty() || productName.isEmpty() || amount.signum() <= 0
                || (payType != 1 && payType != 2)) {
            throw new Refusal(BAD_REQUEST, "支付参数有误");
        }
        String previous = latestOrder.get(openId + "|" + cpOrderId);
        if (previous != null && orders.get(previous).status == 2) {
            throw new Refusal(ORDER_PAID, "该订单已支付，请勿重复支付");
        }
        String orderId = "LX" + System.currentTimeMillis() + String.format("%04d", orderSeq.incrementAndGet() % 10000);
        String extraInfo = body.isNull("extraInfo") ? null : body.optString("extraInfo");
        orders.put(orderId, new Order(orderId, body.optString("appId"), openId, cpOrderId, productName,
                extraInfo, amount, payType));
        latestOrder.put(openId + "|" + cpOrderId, orderId);
        return new JSONObject().put("orderId", orderId)
                .put("data", !launch.equals("link") ? baseUrl() + "/h5/pay?order=" + orderId
                        : (payType == 1 ? "alipays://platformapi/startapp?order=" : "weixin://wxpay/bizpayurl?pr=") + orderId)
                .put("channelKey", "tengtren").put("channelSubKey", launch.equals("app") ? "app" : "h5");
    }

    private JSONObject innerQuery(Session session, JSONObject body) throws Refusal, JSONException {
        String openId = session.account().openId;
        String cpOrderId = body.optString("cpOrderId").trim();
        String orderId = latestOrder.get(openId + "|" + cpOrderId);
        if (orderId == null) throw new Refusal(NO_ORDER, "未查询到订单记录");
        Order order = orders.get(orderId);
        JSONObject entity = new JSONObject().put("appId", order.appId).put("openId", order.openId)
                .put("cpOrderId", order.cpOrderId).put("orderId", order.orderId)
                .put("amount", order.amount.toPlainString()).put("payType", order.payType)
                .put("productName", order.productName).put("status", order.status);
        if (order.extraInfo != null) entity.put("extraInfo", order.extraInfo);
        return entity;
    }

    // ---------------------------------------------------------------------------------------------

    private Account account(String name) throws Refusal {
        Account account = accounts.get(name);
        if (account == null) throw new Refusal(NO_ACCOUNT, "账号不存在，请先注册");
        return account;
    }

    private Account accountByOpenId(String openId) {
        for (Account account : accounts.values()) {
            if (account.openId.equals(openId)) return account;
        }
        throw new IllegalArgumentException("no account with openId " + openId);
    }

    private Account phoneOwner(String phone) {
        for (Account account : accounts.values()) {
            if (phone.equals(account.phone)) return account;
        }
        return null;
    }

    private static void requireBoundTo(Account account, String phone) throws Refusal {
        if (account.phone == null) throw new Refusal(PHONE_NOT_BOUND, "该账号未绑定手机");
        if (!account.phone.equals(phone)) throw new Refusal(PHONE_MISMATCH, "手机号与账号绑定的手机号不一致");
    }

    private static String phone(JSONObject body, String field) throws Refusal {
        String phone = body.optString(field).trim();
        if (!phone.matches("1[3-9][0-9]{9}")) throw new Refusal(BAD_REQUEST, "请输入正确的11位手机号");
        return phone;
    }

    /** Accepts the code last sent for this phone and purpose, and uses it up. */
    private void useCode(String phone, String purpose, String value) throws Refusal {
        Code code = codes.get(phone + "|" + purpose);
        if (code == null || code.value().isEmpty() || !code.value().equals(value)) throw new Refusal(WRONG_CODE, "验证码错误或已失效");
        codes.put(phone + "|" + purpose, new Code("", code.sentAt())); // keeps the resend wait
    }

    private static boolean passwordValid(String password) {
        int count = password.codePointCount(0, password.length());
        return count >= 4 && count <= 16;
    }

    private String newId(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder(prefix);
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
