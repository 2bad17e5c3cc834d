package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the mobile service at https://checkout-capture.example: an HTTPS server on this
 * machine's port 443 (the JVM maps the name to 127.0.0.1 with -Djdk.net.hosts.file and trusts the
 * certificate in target/stub-service.p12). It keeps orders in memory and does the contract's
 * checks. Billing answers unpaid: every order it creates stays pending; nothing here pays.
 */
public final class CheckoutService {
    public static final class Order {
        public final String id;
        public final String modality;
        public volatile String status = "pending";
        public volatile int attemptsUsed;
        /** Each session's attempt: reserved, or cancelled:reason. */
        public final Map<String, String> attempts = new ConcurrentHashMap<>();
        final String access = secret();
        volatile String challenge;
        volatile String code;
        public volatile String token;
        volatile boolean transferredFromWeb;

        Order(String modality) {
            this.modality = modality;
            this.id = "QCK-" + hex(7);
        }
    }

    public static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    /** While true, the service answers every request with HTTP 503. */
    public static volatile boolean down;
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-service.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "checkout-service-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", CheckoutService::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (down) {
                send(exchange, 503, new JSONObject().put("code", "SERVICE_UNAVAILABLE"));
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "/v1/mobile/catalog".equals(path)) {
                JSONArray modalities = new JSONArray();
                for (String id : new String[] {"lite", "site", "whatsapp", "instagram"})
                    modalities.put(modality(id));
                send(exchange, 200, new JSONObject().put("currency", "BRL").put("modalities", modalities));
            } else if ("GET".equals(method) && "/v1/mobile/site/readyz".equals(path)) {
                send(exchange, 200, new JSONObject().put("ready", true).put("siteCheckout", true));
            } else if ("GET".equals(method) && "/pagamento".equals(path)) {
                paymentPage(exchange, query(exchange));
            } else if ("POST".equals(method) && path.matches("/api/guest/order/[^/]+/mobile-transfer-v1")) {
                transfer(exchange, path.split("/")[4], body(exchange));
            } else if ("POST".equals(method) && "/v1/mobile/site/redeem".equals(path)) {
                redeem(exchange, body(exchange));
            } else if (path.matches("/v1/mobile/orders/[^/]+/.+")) {
                String[] parts = path.split("/", 6);
                Order order = ORDERS.get(parts[4]);
                if (order == null) send(exchange, 404, new JSONObject().put("code", "ORDER_NOT_FOUND"));
                else if (order.token == null || !order.token.equals(exchange.getRequestHeaders().getFirst("X-Order-Token")))
                    send(exchange, 403, new JSONObject().put("code", "ORDER_TOKEN_INVALID"));
                else orderRequest(exchange, method, order, parts[5]);
            } else {
                send(exchange, 404, new JSONObject().put("code", "NOT_FOUND"));
            }
        } catch (Exception error) {
            try {
                send(exchange, 500, new JSONObject().put("code", "INTERNAL"));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The official payment site. From the app (app=android with a challenge) it opens a pending
     * order bound to that challenge and links back to the app's return link; from the website
     * (modalidade alone) it opens a pending order and shows its individual link. Paying is not
     * part of this stand-in.
     */
    private static void paymentPage(HttpExchange exchange, Map<String, String> query) throws Exception {
        String modality = query.getOrDefault("modalidade", "");
        String challenge = query.get("challenge");
        if (!modality.matches("lite|site|whatsapp|instagram") ||
                (query.containsKey("app") && (challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")))) {
            send(exchange, 400, "text/html; charset=utf-8", "<p>Pedido inválido.</p>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Order order = null;
        for (Order existing : ORDERS.values()) if (challenge != null && challenge.equals(existing.challenge)) order = existing;
        if (order == null) {
            order = new Order(modality);
            order.challenge = challenge;
            if (challenge != null) order.code = secret();
            ORDERS.put(order.id, order);
        }
        String link = challenge != null
                ? "torrafen-mobile://checkout/return?orderId=" + order.id + "&code=" + order.code
                : "https://checkout-capture.example/pagamento?order=" + order.id + "&access=" + order.access;
        String page = "<html><body><h1>Pedido " + order.id + "</h1><p>" + order.status + "</p><a id=\"link\" href=\""
                + link + "\">" + (challenge != null ? "Voltar ao aplicativo" : "Link individual") + "</a></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void transfer(HttpExchange exchange, String id, JSONObject body) throws Exception {
        Order order = ORDERS.get(id);
        String challenge = body.optString("challenge");
        if (order == null) send(exchange, 404, new JSONObject().put("code", "ORDER_NOT_FOUND"));
        else if (!order.access.equals(body.optString("token")))
            send(exchange, 403, new JSONObject().put("code", "ORDER_TOKEN_INVALID"));
        else if (!order.modality.equals(body.optString("modality")) || !challenge.matches("[A-Za-z0-9_-]{43}"))
            send(exchange, 409, new JSONObject().put("code", "MODALITY_MISMATCH"));
        else if (!"paid".equals(order.status)) send(exchange, 409, new JSONObject().put("code", "ORDER_NOT_PAID"));
        else {
            order.challenge = challenge;
            order.code = secret();
            order.transferredFromWeb = true;
            send(exchange, 200, new JSONObject().put("ok", true).put("orderId", order.id)
                    .put("modality", order.modality).put("code", order.code));
        }
    }

    private static void redeem(HttpExchange exchange, JSONObject body) throws Exception {
        Order order = ORDERS.get(body.optString("orderId"));
        if (order == null) {
            send(exchange, 404, new JSONObject().put("code", "ORDER_NOT_FOUND"));
            return;
        }
        String challenge;
        try {
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(Base64.getUrlDecoder().decode(body.optString("verifier"))));
        } catch (IllegalArgumentException error) {
            challenge = "";
        }
        if (order.code == null || !order.code.equals(body.optString("code")))
            send(exchange, 403, new JSONObject().put("code", "ORDER_TOKEN_INVALID"));
        else if (!challenge.equals(order.challenge)) send(exchange, 403, new JSONObject().put("code", "CHALLENGE_MISMATCH"));
        else if (!"paid".equals(order.status)) send(exchange, 409, new JSONObject().put("code", "ORDER_NOT_PAID"));
        else {
            if (order.token == null) order.token = secret();
            send(exchange, 200, view(order).put("captureMode", "mobile").put("checkoutToken", order.token));
        }
    }

    /** The order's paths under /v1/mobile/orders/{id}/, once its X-Order-Token is checked. */
    private static void orderRequest(HttpExchange exchange, String method, Order order, String rest) throws Exception {
        if ("GET".equals(method) && "status".equals(rest)) send(exchange, 200, view(order));
        else if ("POST".equals(method) && "attempts".equals(rest)) reserve(exchange, order, body(exchange));
        else if ("POST".equals(method) && rest.matches("attempts/[0-9a-fA-F-]{36}/cancel")) {
            String session = rest.split("/")[1], reason = body(exchange).optString("reason");
            String state = order.attempts.get(session);
            if (state == null) send(exchange, 404, new JSONObject().put("code", "ATTEMPT_NOT_FOUND"));
            else {
                // Only an attempt that never started is given back.
                if ("prestart".equals(reason) && "reserved".equals(state)) order.attemptsUsed--;
                order.attempts.put(session, "cancelled:" + reason);
                send(exchange, 200, new JSONObject().put("ok", true));
            }
        } else send(exchange, 404, new JSONObject().put("code", "NOT_FOUND"));
    }

    private static synchronized void reserve(HttpExchange exchange, Order order, JSONObject body) throws Exception {
        String session = body.optString("sessionId");
        if (!"paid".equals(order.status)) send(exchange, 409, new JSONObject().put("code", "ORDER_NOT_PAID"));
        else if (!"attempt-v1".equals(body.optString("attemptProtocol")) || !session.matches("[0-9a-fA-F-]{36}"))
            send(exchange, 400, new JSONObject().put("code", "ATTEMPT_INVALID"));
        else if (!order.attempts.containsKey(session) && order.attemptsUsed >= 3)
            send(exchange, 409, new JSONObject().put("code", "NO_ATTEMPTS_LEFT"));
        else {
            if (order.attempts.putIfAbsent(session, "reserved") == null) order.attemptsUsed++;
            send(exchange, 200, new JSONObject().put("ok", true).put("attemptsRemaining", 3 - order.attemptsUsed));
        }
    }

    private static JSONObject view(Order order) throws Exception {
        JSONObject modality = modality(order.modality);
        boolean paid = "paid".equals(order.status);
        JSONObject value = new JSONObject().put("orderId", order.id).put("status", order.status).put("paid", paid)
                .put("currency", "BRL").put("amountCents", modality.getInt("amountCents"))
                .put("environment", "production").put("modality", order.modality)
                .put("limits", modality.getJSONObject("limits")).put("transferredFromWeb", order.transferredFromWeb);
        if (paid) value.put("attemptsRemaining", Math.max(0, 3 - order.attemptsUsed));
        return value;
    }

    static JSONObject modality(String id) throws Exception {
        boolean lite = "lite".equals(id);
        JSONObject limits = new JSONObject()
                .put("maxDurationSeconds", lite ? 900 : "site".equals(id) ? 1800 : 3600)
                .put("maxScreenshots", lite ? 10 : 50)
                .put("videoAllowed", !lite)
                .put("audioAllowed", !lite && !"whatsapp".equals(id));
        String label = lite ? "Captura Lite" : "site".equals(id) ? "Site" : "whatsapp".equals(id)
                ? "WhatsApp" : "Instagram";
        return new JSONObject().put("id", id).put("label", label)
                .put("amountCents", lite ? 1990 : "site".equals(id) ? 4990 : 6990)
                .put("available", true).put("limits", limits);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, JSONObject value) throws IOException {
        send(exchange, code, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String secret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02X", b & 0xff));
        return text.toString();
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private CheckoutService() {
    }
}
