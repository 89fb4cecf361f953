// A plain stand-in for the game platform's server (sign-in, real name, phone binding,
// billing order status, reports). It is not the real one; it only keeps in memory what
// clients sent and answers from that. Used by the start example and the tests.
package example.gameplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.LocalDate;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;

public class PlatformServer {
    private static final String H5 = "https://sdkh5.gameplatform.example";
    private static final Set<String> PATHS = Set.of("/trackapi/active", "/trackapi/othersdk", "/payapi/check_order",
            "/userapi/login", "/userapi/check_real_name", "/userapi/real_name", "/payapi/anti_addiction",
            "/userapi/check_bind_tel", "/userapi/send_code", "/userapi/ex_bind_tel", "/userapi/heartbeat",
            "/trackapi/role", "/userapi/role_behavior", "/userapi/user_center");
    private static final Set<String> NEED_TOKEN = Set.of("/userapi/check_real_name", "/userapi/real_name",
            "/payapi/anti_addiction", "/userapi/check_bind_tel", "/userapi/send_code", "/userapi/ex_bind_tel",
            "/userapi/user_center");

    private static final class Account {
        String name, password, uid, phone = "";
        boolean realName, minor, vip;
    }

    private final String appKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>(), codes = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, String> issued = new HashMap<>(), pending = new HashMap<>();
    private int nextUid = 10001;
    private HttpServer server;
    private ExecutorService pool;

    public PlatformServer(String appKey) {
        this.appKey = appKey;
    }

    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public synchronized String exchange(String authorizeCode) {
        Account a = authorizeCode == null ? null : codes.get(authorizeCode);
        if (a == null) return null;
        String token = newId();
        tokens.put(token, a);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("uid", a.uid);
        o.addProperty("username", a.name);
        o.addProperty("show_vip_button", a.vip);
        return o.toString();
    }

    public synchronized void markOrder(String orderNo, String status, int totalFee) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("order_no", orderNo);
        o.addProperty("total_fee", totalFee);
        orders.put(orderNo, o);
    }

    public synchronized void setVip(String account, boolean vip) {
        account(account).vip = vip;
    }

    public synchronized String lastCode(String phone) {
        return issued.get(phone);
    }

    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            JsonObject body;
            try {
                body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                body = new JsonObject();
            }
            JsonObject reply;
            synchronized (this) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
                reply = answer(path, body);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
    }

    private JsonObject answer(String path, JsonObject b) {
        if (!PATHS.contains(path)) return null;
        if (!sign(b).equals(str(b, "sign"))) return reply(1, "sign error", null);
        Account a = tokens.get(str(b, "access_token"));
        if (a == null && NEED_TOKEN.contains(path)) return reply(1, "请重新登录", null);
        JsonObject d = new JsonObject();
        switch (path) {
            case "/trackapi/active" -> {
                d.addProperty("horizontal_img", H5 + "/img/right_h.png");
                d.addProperty("vertical_img", H5 + "/img/right_v.png");
            }
            case "/payapi/check_order" -> {
                JsonElement extra = b.get("extra");
                String no = extra != null && extra.isJsonObject() ? str(extra.getAsJsonObject(), "out_trade_no") : "";
                if (orders.containsKey(no)) return reply(0, "", orders.get(no).deepCopy());
                d.addProperty("status", "doing");
                d.addProperty("next_time", 5);
                d.addProperty("order_no", no);
                d.addProperty("total_fee", 0);
            }
            case "/userapi/login" -> {
                String name = str(b, "account"), password = str(b, "password");
                if (name.isEmpty() || password.isEmpty()) return reply(1, "账号或密码不能为空", null);
                Account acc = account(name);
                if (acc.password == null) acc.password = password;
                else if (!acc.password.equals(password)) return reply(1, "密码错误", null);
                String code = newId();
                codes.put(code, acc);
                d.addProperty("authorize_code", code);
                d.addProperty("union_user_account", name);
            }
            case "/userapi/check_real_name" -> {
                long amount;
                try {
                    amount = Long.parseLong(str(b, "amount").trim());
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                d.addProperty("real_name", a.realName);
                d.addProperty("can_pay", a.realName && (!a.minor || amount <= 5000));
            }
            case "/userapi/real_name" -> {
                String id = str(b, "id_card");
                LocalDate birth = null, today = LocalDate.now();
                if (id.matches("\\d{17}[\\dX]")) {
                    try {
                        birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
                    } catch (DateTimeParseException ignored) {
                    }
                }
                if (str(b, "name").isBlank() || birth == null || birth.isAfter(today)) return reply(1, "身份证号码不正确", null);
                a.realName = true;
                a.minor = birth.plusYears(18).isAfter(today);
            }
            case "/payapi/anti_addiction" -> d.addProperty("is_show", !a.realName || a.minor);
            case "/userapi/check_bind_tel" -> {
                d.addProperty("is_bind", !a.phone.isEmpty());
                d.addProperty("phone", a.phone);
            }
            case "/userapi/send_code" -> {
                String phone = str(b, "phone");
                if (!phone.matches("\\d{11}")) return reply(1, "手机号不正确", null);
                String code = String.format("%06d", random.nextInt(1_000_000));
                issued.put(phone, code);
                pending.put(phone, code);
                System.out.println("[platform] verify code for " + phone + ": " + code);
            }
            case "/userapi/ex_bind_tel" -> {
                String phone = str(b, "phone"), code = str(b, "code");
                if (code.isEmpty() || !code.equals(pending.get(phone))) return reply(1, "验证码错误", null);
                pending.remove(phone);
                a.phone = phone;
            }
            case "/userapi/user_center" -> {
                JsonObject gift = new JsonObject();
                gift.addProperty("title", "新手礼包");
                gift.addProperty("url", H5 + "/gift/?uid=" + a.uid);
                JsonArray gifts = new JsonArray();
                gifts.add(gift);
                JsonObject ui = new JsonObject();
                ui.add("gift", gifts);
                d.addProperty("is_vip", a.vip);
                d.add("ui", ui);
            }
            default -> { } // othersdk, heartbeat, role, role_behavior: recorded only
        }
        return reply(0, "", d);
    }

    private Account account(String name) {
        return accounts.computeIfAbsent(name, n -> {
            Account a = new Account();
            a.name = n;
            a.uid = String.valueOf(nextUid++);
            return a;
        });
    }

    private String sign(JsonObject b) {
        StringBuilder s = new StringBuilder();
        for (String k : new TreeSet<>(b.keySet())) {
            if (k.equals("sign") || k.equals("extra") || b.get(k).isJsonNull()) continue;
            s.append(k).append('=').append(str(b, k)).append('&');
        }
        s.append("key=").append(appKey);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private String newId() {
        return new BigInteger(128, random).toString(16);
    }

    private static JsonObject reply(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }
}
