/*
 * Stand-in for the PeldeLia SDK's server, which can't be had: a small HTTP server on this machine
 * (the address in the app's string resource peldelia_server_url) with real state: users (guest by
 * device, standard by account and password, other by third-party account), access and refresh
 * tokens with expiry, orders, the ad config with the placeholder images it serves, and the logs.
 * Requests are JSON posts; answers are {"code":0,"time":ms,"data":{...}}, a refusal is
 * {"code":n,"message":"..."} (4: token expired or unknown).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class SdkServer {
    /** Token lifetimes in seconds; -Dsdkserver.accessSeconds / -Dsdkserver.refreshSeconds set them. */
    public static volatile long accessSeconds = Long.getLong("sdkserver.accessSeconds", 7200);
    public static volatile long refreshSeconds = Long.getLong("sdkserver.refreshSeconds", 30 * 24 * 3600);
    /** Unfinished orders from which payCheck offers other pay (2); fewer give 1, none 0. */
    static final int OTHER_PAY_FROM = 3;
    private static final Color[] AD_COLORS = { new Color(0xE53935), new Color(0x1E88E5), new Color(0x43A047) };
    private static SdkServer running;

    private final String base;
    private final HttpServer http;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>(); // by login key
    private final Map<String, String> authCodes = new HashMap<String, String>(); // code -> deviceId
    private final Map<String, Object[]> accessTokens = new HashMap<String, Object[]>(); // -> {user, expiry}
    private final Map<String, Object[]> refreshTokens = new HashMap<String, Object[]>();
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    public final List<String> logs = new ArrayList<String>();

    /** Starts the server at baseUrl once per class loader; later calls return the running one. */
    public static synchronized SdkServer start(String baseUrl) throws Exception {
        if (running == null) {
            running = new SdkServer(baseUrl);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private SdkServer(String baseUrl) throws Exception {
        base = baseUrl;
        URI uri = new URI(baseUrl);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        http.start();
    }

    private synchronized void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/ad/img/")) {
                int n = Integer.parseInt(path.replaceAll("\\D", ""));
                BufferedImage image = new BufferedImage(360, 120, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(AD_COLORS[n % AD_COLORS.length]);
                graphics.fillRect(0, 0, 360, 120);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/pay/other")) {
                String order = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("requestData=".length()), "UTF-8");
                logs.add("other pay page: " + order);
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>Other payment</h1><p>Order: "
                        + order.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>").getBytes("UTF-8"));
            } else {
                JSONObject answer = answer(path, new JSONObject(read(exchange.getRequestBody())));
                if (!path.equals("/log")) {
                    System.out.println("[sdk server] " + path + (answer.getInt("code") == 0 ? "" : " refused: " + answer.getString("message")));
                }
                send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            try {
                send(exchange, 400, "text/plain", ("bad request: " + e).getBytes("UTF-8"));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private JSONObject answer(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/auth/code": {
                String deviceId = in.optString("deviceId");
                if (deviceId.isEmpty()) return refuse(1, "no device id");
                String code = UUID.randomUUID().toString();
                authCodes.put(code, deviceId);
                return ok(new JSONObject().put("authCode", code));
            }
            case "/login/device": {
                String deviceId = authCodes.remove(in.optString("authCode"));
                if (deviceId == null || !deviceId.equals(in.optString("deviceId"))) return refuse(2, "bad auth code");
                return login(user("device", deviceId, "Guest"));
            }
            case "/login/standard": {
                String account = in.optString("account");
                JSONObject user = user("standard", account, account);
                if (!user.has("password")) user.put("password", in.optString("password"));
                if (!user.getString("password").equals(in.optString("password"))) return refuse(3, "wrong password");
                return login(user);
            }
            case "/login/other":
                return login(user("other", in.optString("account"), in.optString("account")));
            case "/token/refresh": {
                JSONObject user = valid(refreshTokens, in.optString("refreshToken"));
                if (user == null || !user.getString("userId").equals(in.optString("userId"))) return refuse(4, "token expired");
                refreshTokens.remove(in.optString("refreshToken"));
                return login(user);
            }
            case "/log":
                logs.add(in.toString());
                System.out.println("[sdk server] log: " + in.optString("msg"));
                return ok(new JSONObject());
            case "/ad/config": {
                JSONArray ads = new JSONArray();
                for (int i = 0; i < AD_COLORS.length; i++) {
                    ads.put(new JSONObject().put("imgUrl", base + "ad/img/" + i + ".png")
                            .put("shopUrl", "https://play.google.com/store/apps/details?id=com.peldelia.ad" + i));
                }
                return ok(new JSONObject().put("ads", ads));
            }
        }
        JSONObject user = valid(accessTokens, in.optString("accessToken"));
        if (user == null || !user.getString("userId").equals(in.optString("userId"))) return refuse(4, "token expired");
        String userId = user.getString("userId");
        switch (path) {
            case "/pay/check": {
                int unfinished = 0;
                for (JSONObject order : orders.values()) {
                    if (order.getString("userId").equals(userId) && !order.getBoolean("done")) unfinished++;
                }
                return ok(new JSONObject().put("res", unfinished == 0 ? 0 : unfinished < OTHER_PAY_FROM ? 1 : 2));
            }
            case "/pay/order": {
                String orderId = "GL" + (orders.size() + 1);
                orders.put(orderId, new JSONObject().put("orderId", orderId).put("userId", userId)
                        .put("itemId", in.optString("itemId")).put("extra", in.opt("extra")).put("done", false));
                return ok(new JSONObject().put("orderId", orderId));
            }
            case "/pay/complete": {
                JSONObject order = orders.get(in.optString("orderId"));
                JSONObject verify = in.getJSONObject("payment").getJSONObject("payVerify");
                boolean res = order != null && order.getString("userId").equals(userId) && !order.getBoolean("done")
                        && order.getString("itemId").equals(verify.optString("productId"));
                if (res) order.put("done", true).put("payment", in.get("payment"));
                return ok(new JSONObject().put("res", res));
            }
        }
        return refuse(5, "unknown request " + path);
    }

    /** The user of a login key, made on first use. */
    private JSONObject user(String type, String key, String nickName) throws JSONException {
        JSONObject user = users.get(type + ":" + key);
        if (user == null) {
            int n = users.size() + 1;
            user = new JSONObject().put("userId", "u" + n).put("openId", "open" + n + "-" + type)
                    .put("nickName", nickName).put("userType", type);
            users.put(type + ":" + key, user);
        }
        return user;
    }

    /** Issues new tokens to user. */
    private JSONObject login(JSONObject user) throws JSONException {
        long now = System.currentTimeMillis();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[] { user, now + accessSeconds * 1000 });
        refreshTokens.put(refresh, new Object[] { user, now + refreshSeconds * 1000 });
        return ok(new JSONObject().put("userId", user.get("userId")).put("openId", user.get("openId"))
                .put("nickName", user.get("nickName")).put("userType", user.get("userType"))
                .put("accessToken", access).put("accessExpiresIn", accessSeconds)
                .put("refreshToken", refresh).put("refreshExpiresIn", refreshSeconds));
    }

    private static JSONObject valid(Map<String, Object[]> tokens, String token) {
        Object[] entry = tokens.get(token);
        return entry == null || System.currentTimeMillis() >= (Long) entry[1] ? null : (JSONObject) entry[0];
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("time", System.currentTimeMillis()).put("data", data);
    }

    private static JSONObject refuse(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
