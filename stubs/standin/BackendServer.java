package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SDK's back-end HTTP API at Constants.BASE_URL (the real one can't be had here):
 * app/init, getOrderKey, queryNotification, stopService and the H5 page, JSON as JsonUtils builds
 * and parses it. It runs on 127.0.0.1 with one order for one known appId, issues a fresh order key
 * on each getOrderKey, and starts the carrier proxy stand-in whose address it hands out.
 */
public class BackendServer {
    static final int TOTAL_KB = 1024 * 1024;

    /** One order: its keys (newest last), state set by stopService (1 on, 0 paused), bytes used. */
    static class Order {
        final String appId, orderId, appPackage, phone;
        final String endTime = LocalDate.now().plusDays(30).toString();
        final List<String> keys = new CopyOnWriteArrayList<>();
        volatile long keyIssuedAt;
        volatile int state = 1;
        final AtomicLong usedBytes = new AtomicLong();

        Order(String appId, String orderId, String appPackage, String phone) {
            this.appId = appId;
            this.orderId = orderId;
            this.appPackage = appPackage;
            this.phone = phone;
        }

        int usedKb() {
            return (int) (usedBytes.get() / 1024);
        }
    }

    private final HttpServer server;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    final CarrierProxy carrier;
    /** How long an issued key stays fresh before the carrier answers "key expired" (-8). */
    public volatile long keyLifetimeMillis = 10 * 60 * 1000;
    /** The app/init reports received. */
    public final List<JSONObject> initReports = new CopyOnWriteArrayList<>();

    public BackendServer(String appId, String appPackage, String phone) throws IOException {
        Order order = new Order(appId, UUID.randomUUID().toString().substring(0, 8), appPackage, phone);
        orders.put(order.orderId, order);
        carrier = new CarrierProxy(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for Constants.BASE_URL (system property dxtraffic.base.url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public CarrierProxy carrier() {
        return carrier;
    }

    public void stop() {
        server.stop(0);
        carrier.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        String type = "application/json; charset=utf-8";
        try {
            switch (path) {
                case "/app/init":
                    initReports.add(new JSONObject(body));
                    reply = result(0, "ok").toString();
                    break;
                case "/getOrderKey":
                    reply = getOrderKey(new JSONObject(body)).toString();
                    break;
                case "/queryNotification":
                    reply = queryNotification(new JSONObject(body)).toString();
                    break;
                case "/stopService":
                    reply = stopService(new JSONObject(body)).toString();
                    break;
                case "/h5/index.html":
                    type = "text/html; charset=utf-8";
                    reply = "<html><body><h1>流量查询</h1></body></html>";
                    break;
                default:
                    send(exchange, 404, type, result(-1, "no such interface").toString());
                    return;
            }
        } catch (JSONException e) {
            send(exchange, 400, type, "{\"result\":-1,\"msg\":\"bad json\"}");
            return;
        }
        send(exchange, 200, type, reply);
    }

    private JSONObject getOrderKey(JSONObject request) throws JSONException {
        Order order = orderOfApp(request.optString("appId"));
        JSONObject reply = result(order == null ? -1 : 0, order == null ? "unknown appId" : "ok");
        String key = "";
        if (order != null) {
            key = UUID.randomUUID().toString().replace("-", "");
            order.keys.add(key);
            order.keyIssuedAt = System.currentTimeMillis();
            reply.put("keyEffectiveDuration", keyLifetimeMillis);
        }
        reply.put("orderId", order == null ? "" : order.orderId);
        reply.put("orderKey", key);
        reply.put("appPackage", order == null ? "" : order.appPackage);
        reply.put("domain", order == null ? "" : "127.0.0.1");
        reply.put("port", order == null ? "" : String.valueOf(carrier.port()));
        reply.put("phone", order == null ? "" : order.phone);
        return reply;
    }

    private JSONObject queryNotification(JSONObject request) throws JSONException {
        Order order = orderOfApp(request.optString("appId"));
        JSONObject reply = result(order == null ? -1 : 0, order == null ? "unknown appId" : "ok");
        reply.put("status", order == null ? 0 : order.state);
        reply.put("endTime", order == null ? "" : order.endTime);
        reply.put("flowBalance", order == null ? 0 : TOTAL_KB - order.usedKb());
        return reply;
    }

    private JSONObject stopService(JSONObject request) throws JSONException {
        Order order = orders.get(request.optString("orderId"));
        if (order == null || !order.appId.equals(request.optString("appId"))) {
            return result(-1, "unknown order");
        }
        order.state = request.getInt("type");
        return result(0, "ok");
    }

    /** The state stopService recorded for the order (1 on, 0 paused), or -1 if unknown. */
    public int orderState(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? -1 : order.state;
    }

    private Order orderOfApp(String appId) {
        for (Order order : orders.values()) {
            if (order.appId.equals(appId)) {
                return order;
            }
        }
        return null;
    }

    /** The order named by a carrier account "orderId|package", or null. */
    Order orderOfAccount(String account) {
        Order order = orders.get(account.split("\\|")[0]);
        return order != null && account.equals(order.orderId + "|" + order.appPackage) ? order : null;
    }

    /** Carrier status for an order: -7 unknown, -2 paused, -8 key expired, else 0. */
    int authStatus(Order order) {
        if (order == null || order.keys.isEmpty()) {
            return -7;
        }
        if (order.state != 1) {
            return -2;
        }
        return System.currentTimeMillis() - order.keyIssuedAt > keyLifetimeMillis ? -8 : 0;
    }

    /** Whether token is md5(orderId|key|target) for a key issued to this order. */
    boolean tokenValid(Order order, String token, String target) {
        for (String key : order.keys) {
            if (md5(order.orderId + "|" + key + "|" + target).equals(token)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(long result, String msg) throws JSONException {
        return new JSONObject().put("result", result).put("msg", msg);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
