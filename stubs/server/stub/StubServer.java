/*
 * Stand-in for the app's servers (the API host behind ApiServiceV2 and FeatureApi, the daily-text
 * host and the media they point at), on the JDK's HttpServer. It does the work the app's calls
 * need with the data files in stubs/server/data: SMS codes (printed to this log), sign-in, profile,
 * packages and orders (billing stand-in: an order stays unpaid and never grants VIP), content
 * paging and search, ads, the copywriting catalog, per-account cloud collections with versions and
 * conflicts, and one daily reading per day. Start: see README.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private static final int PAGE_SIZE = 10;
    private final File dir;
    private final HttpServer http;
    private final Random random = new Random();
    /** mobile → last code sent; identity → user; token → user id; order no → order. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** user id → key → record; user id → revision. */
    public final Map<String, Map<String, JsonObject>> collections = new ConcurrentHashMap<>();
    public final Map<String, Long> revisions = new ConcurrentHashMap<>();
    public final JsonArray reports = new JsonArray();

    public StubServer(File dir, int port) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "stubs/server"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stand-in server on " + server.origin() + " (-Dcopywriting.origin=" + server.origin() + ")");
    }

    private JsonElement data(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data/" + name).toPath()), StandardCharsets.UTF_8));
    }

    private static final class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                File file = new File(dir, "media/" + new File(path).getName());
                if (!file.isFile()) throw new Reply(404, "没有该文件");
                send(ex, 200, path.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file.toPath()));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            JsonElement answer = route(ex, ex.getRequestMethod() + " " + path, query, body);
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Reply reply) {
            JsonObject error = new JsonObject();
            error.addProperty("message", reply.getMessage());
            send(ex, reply.code, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement route(HttpExchange ex, String route, Map<String, String> query, String body) throws Exception {
        switch (route) {
            case "POST /api/v1/wenan-day": return daily(ex, form(body).get("time"));
            case "POST /api/auth/sms": {
                String mobile = field(body, "mobile");
                if (mobile.isEmpty()) throw new Reply(400, "请输入手机号");
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(mobile, code);
                System.out.println("[sms] " + mobile + " code " + code);
                return ok();
            }
            case "POST /api/auth/mobile": {
                String mobile = field(body, "mobile"), code = field(body, "code");
                if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) throw new Reply(400, "验证码错误");
                smsCodes.remove(mobile);
                return signIn(ex, "mobile:" + mobile, "用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
            }
            case "POST /api/auth/password": {
                for (JsonElement account : data("accounts.json").getAsJsonArray()) {
                    JsonObject a = account.getAsJsonObject();
                    if (a.get("account").getAsString().equals(field(body, "account")) && a.get("password").getAsString().equals(field(body, "password")))
                        return signIn(ex, "account:" + field(body, "account"), a.get("nickname").getAsString());
                }
                throw new Reply(401, "账号或密码错误");
            }
            case "POST /api/auth/wechat":
                if (field(body, "code").isEmpty()) throw new Reply(400, "微信授权失败");
                return signIn(ex, "wechat:" + field(body, "code"), "微信用户");
            case "POST /api/auth/qq":
                if (field(body, "access_token").isEmpty()) throw new Reply(400, "QQ授权失败");
                return signIn(ex, "qq:" + field(body, "access_token"), "QQ用户");
            case "GET /api/user/profile": return profile(ex, user(ex));
            case "POST /api/account/cancel": {
                JsonObject user = user(ex);
                String id = user.get("id").getAsString();
                users.values().remove(user);
                tokens.values().removeIf(id::equals);
                collections.remove(id);
                return ok();
            }
            case "GET /api/packages": return data("packages.json");
            case "GET /api/settings": return data("settings.json");
            case "POST /api/order/create": return createOrder(ex, JsonParser.parseString(body).getAsJsonObject());
            case "GET /api/order/query": {
                JsonObject order = orders.get(query.getOrDefault("order_no", ""));
                if (order == null || !order.get("user").getAsString().equals(user(ex).get("id").getAsString())) throw new Reply(404, "订单不存在");
                JsonObject out = new JsonObject();
                out.addProperty("order_no", order.get("order_no").getAsString());
                out.addProperty("status", order.get("status").getAsInt());
                return out;
            }
            case "GET /api/content/classes": return page(data("catalog.json").getAsJsonObject().getAsJsonArray("categories"), query);
            case "GET /api/content/videos": return videos(ex, query);
            case "GET /api/ads": {
                JsonArray ads = new JsonArray();
                for (JsonElement ad : data("ads.json").getAsJsonArray()) {
                    if (ad.getAsJsonObject().get("position").getAsString().equals(query.get("position"))) {
                        JsonObject item = ad.getAsJsonObject().deepCopy();
                        item.addProperty("image", host(ex) + item.get("image").getAsString());
                        ads.add(item);
                    }
                }
                JsonObject out = new JsonObject();
                out.add("data", ads);
                return out;
            }
            case "POST /api/ads/report":
                synchronized (reports) {
                    reports.add(JsonParser.parseString(body));
                }
                return ok();
            case "GET /api/copywriting/catalog": return data("catalog.json");
            case "GET /api/collections": return collections(user(ex), null);
            case "PUT /api/collections": return collections(user(ex), JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("ops"));
            default: throw new Reply(404, "没有该接口");
        }
    }

    private JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        return ok;
    }

    private JsonObject signIn(HttpExchange ex, String identity, String nickname) {
        JsonObject user = users.computeIfAbsent(identity, key -> {
            JsonObject created = new JsonObject();
            created.addProperty("id", users.size() + 1);
            created.addProperty("nickname", nickname);
            created.addProperty("avatar", "/media/avatar.png");
            created.addProperty("is_vip", false);
            created.addProperty("vip_expire_at", 0);
            return created;
        });
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsString());
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.add("user", profile(ex, user));
        return out;
    }

    private JsonObject profile(HttpExchange ex, JsonObject user) {
        JsonObject out = user.deepCopy();
        out.addProperty("avatar", host(ex) + user.get("avatar").getAsString());
        return out;
    }

    private JsonObject user(HttpExchange ex) throws Reply {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String id = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        if (id != null) for (JsonObject user : users.values()) if (user.get("id").getAsString().equals(id)) return user;
        throw new Reply(401, "请先登录");
    }

    private JsonObject createOrder(HttpExchange ex, JsonObject body) throws Exception {
        JsonObject user = user(ex);
        JsonObject pack = null;
        for (JsonElement item : data("packages.json").getAsJsonObject().getAsJsonArray("data"))
            if (item.getAsJsonObject().get("id").getAsLong() == body.get("package_id").getAsLong()) pack = item.getAsJsonObject();
        if (pack == null) throw new Reply(400, "套餐不存在");
        String method = body.get("method").getAsString(), orderNo = "CW" + System.currentTimeMillis() + random.nextInt(1000);
        JsonObject params = new JsonObject();
        if (method.equals("wechat")) {
            params.addProperty("launch_type", "wx_app_pay");
            params.addProperty("appid", "wx0c7a1f5e3b2d4c68");
            params.addProperty("partnerid", "1900000109");
            params.addProperty("prepayid", "wx" + orderNo);
            params.addProperty("package", "Sign=WXPay");
            params.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
            params.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            // A fixed string fills the sign field, whereas WeChat Pay expects a signature computed
            // over these payment parameters.
            params.addProperty("sign", "stand-in");
        } else if (method.equals("alipay")) {
            params.addProperty("launch_type", "alipay_scheme");
            params.addProperty("alipay_scheme", "alipays://platformapi/startapp?appId=20000067&order_no=" + orderNo);
            params.addProperty("alipay_h5_url", host(ex) + "/pay/h5?order_no=" + orderNo);
        } else {
            throw new Reply(400, "不支持的支付方式");
        }
        JsonObject order = new JsonObject();
        order.addProperty("order_no", orderNo);
        order.addProperty("user", user.get("id").getAsString());
        order.addProperty("package_id", pack.get("id").getAsLong());
        order.addProperty("status", 1);
        orders.put(orderNo, order);
        JsonObject out = new JsonObject();
        out.addProperty("order_no", orderNo);
        out.add("params", params);
        return out;
    }

    private JsonObject videos(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonArray found = new JsonArray();
        long classId = Long.parseLong(query.getOrDefault("class_id", "0")), id = Long.parseLong(query.getOrDefault("id", "0"));
        String key = query.getOrDefault("key", "").trim(), scene = query.getOrDefault("scene", "");
        for (JsonElement element : data("videos.json").getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            if (id > 0 && item.get("id").getAsLong() != id) continue;
            if (classId > 0 && item.get("class_id").getAsLong() != classId) continue;
            if (!key.isEmpty() && !item.get("title").getAsString().contains(key)) continue;
            if (!scene.isEmpty() && !item.getAsJsonArray("scenes").contains(JsonParser.parseString("\"" + scene + "\""))) continue;
            JsonObject out = new JsonObject();
            out.addProperty("id", item.get("id").getAsLong());
            out.addProperty("title", item.get("title").getAsString());
            out.addProperty("url", host(ex) + item.get("image").getAsString());
            out.addProperty("thumb_url", host(ex) + item.get("image").getAsString());
            found.add(out);
        }
        return page(found, query);
    }

    private JsonObject page(JsonArray all, Map<String, String> query) {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) data.add(all.get(i));
        JsonObject out = new JsonObject();
        out.add("data", data);
        out.addProperty("page", page);
        out.addProperty("has_more", page * PAGE_SIZE < all.size());
        return out;
    }

    /**
     * Applies each op whose base version is the record's current one (0 for a new key); any other
     * op is a conflict and leaves the record as it is. Every applied op takes the next revision.
     */
    private JsonObject collections(JsonObject user, JsonArray ops) {
        String id = user.get("id").getAsString();
        Map<String, JsonObject> records = collections.computeIfAbsent(id, key -> new LinkedHashMap<>());
        JsonArray conflicts = new JsonArray();
        synchronized (records) {
            if (ops != null) for (JsonElement element : ops) {
                JsonObject op = element.getAsJsonObject();
                String key = op.get("key").getAsString();
                JsonObject current = records.get(key);
                long version = current == null ? 0 : current.get("version").getAsLong();
                if (op.get("base_version").getAsLong() != version) {
                    conflicts.add(key);
                    continue;
                }
                long revision = revisions.merge(id, 1L, Long::sum);
                JsonObject record = new JsonObject();
                record.addProperty("key", key);
                record.addProperty("kind", op.get("kind").getAsString());
                record.add("payload", op.get("payload"));
                record.add("tags", op.get("tags"));
                record.addProperty("deleted", op.get("deleted").getAsBoolean());
                record.addProperty("version", revision);
                record.addProperty("created_at", op.get("created_at").getAsLong());
                records.put(key, record);
            }
            JsonObject out = new JsonObject();
            out.add("items", new Gson().toJsonTree(records.values()));
            out.add("conflicts", conflicts);
            out.addProperty("revision", revisions.getOrDefault(id, 0L));
            return out;
        }
    }

    /**
     * One reading per day, taken in turn from daily.json; a day before 2010 or after today has none.
     */
    private JsonObject daily(HttpExchange ex, String time) throws IOException {
        JsonObject out = new JsonObject();
        LocalDate day;
        try {
            String[] parts = time.split("-");
            day = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (Exception e) {
            day = null;
        }
        if (day == null || day.getYear() < 2010 || day.isAfter(LocalDate.now(ZoneId.of("Asia/Shanghai")))) {
            out.addProperty("code", 404);
            out.addProperty("message", "该日暂无内容");
            return out;
        }
        JsonArray readings = data("daily.json").getAsJsonArray();
        out.addProperty("code", 200);
        JsonObject reading = readings.get((int) (day.toEpochDay() % readings.size())).getAsJsonObject();
        for (String part : reading.keySet()) {
            JsonObject item = reading.getAsJsonObject(part);
            for (String name : item.keySet())
                if (item.get(name).getAsString().startsWith("/media/")) item.addProperty(name, host(ex) + item.get(name).getAsString());
        }
        out.add("data", reading);
        return out;
    }

    private String host(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static String field(String json, String name) {
        JsonElement value = json.isEmpty() ? null : JsonParser.parseString(json).getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
