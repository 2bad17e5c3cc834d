package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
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
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
        /** How many of the next report polls fail; set by tests. */
        public volatile int reportFailures;
        final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
        volatile JSONObject receipt;
        volatile byte[] upload, pdf, attestation;
        volatile int polls;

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
                boolean report = parts[5].startsWith("report") || parts[5].startsWith("attestation");
                String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                if (order == null) send(exchange, 404, new JSONObject().put("code", "ORDER_NOT_FOUND"));
                else if (report ? !bearer.startsWith("Bearer ") || !order.accessTokens.contains(bearer.substring(7))
                        : order.token == null || !order.token.equals(exchange.getRequestHeaders().getFirst("X-Order-Token")))
                    send(exchange, 403, new JSONObject().put("code", report ? "ACCESS_INVALID" : "ORDER_TOKEN_INVALID"));
                else if (report && "GET".equals(method)) report(exchange, order, parts[5]);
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
        else if ("POST".equals(method) && "access".equals(rest)) {
            String access = secret();
            order.accessTokens.add(access);
            send(exchange, 200, new JSONObject().put("accessToken", access));
        } else if ("PUT".equals(method) && rest.matches("captures/[0-9a-fA-F-]{36}")) upload(exchange, order, rest.substring(9));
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

    /** Takes the session zip of a reserved attempt once its size and SHA-256 check out. */
    private static void upload(HttpExchange exchange, Order order, String session) throws Exception {
        byte[] zip = exchange.getRequestBody().readAllBytes();
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        String sha256 = sha256(zip);
        if (!order.attempts.containsKey(session)) send(exchange, 409, new JSONObject().put("code", "ATTEMPT_NOT_FOUND"));
        else if (length == null || Long.parseLong(length) != zip.length || zip.length > 1L << 30)
            send(exchange, 400, new JSONObject().put("code", "CAPTURE_SIZE_INVALID"));
        else if (!sha256.equals(exchange.getRequestHeaders().getFirst("X-Capture-SHA256")))
            send(exchange, 422, new JSONObject().put("code", "CAPTURE_SHA256_MISMATCH"));
        else {
            order.receipt = new JSONObject().put("schema", "mobile-capture-receipt/v1").put("orderId", order.id)
                    .put("sessionId", session).put("original", new JSONObject().put("sha256", sha256).put("size", zip.length))
                    .put("receivedAtUtc", Instant.now().toString());
            order.upload = zip;
            order.polls = 0;
            send(exchange, 201, order.receipt);
        }
    }

    /**
     * The report paths: the report is pending at the first poll after an upload and ready at the
     * next, when its PDF and attestation are made from what was uploaded.
     */
    private static void report(HttpExchange exchange, Order order, String rest) throws Exception {
        String paths = "/v1/mobile/orders/" + order.id;
        JSONObject value = new JSONObject().put("orderId", order.id);
        if ("report".equals(rest)) {
            if (order.upload == null) value.put("status", "not_started");
            else if (order.reportFailures > 0) {
                order.reportFailures--;
                value.put("status", "failed").put("errorCode", "REPORT_GENERATION_FAILED");
            } else if (order.polls++ == 0) value.put("status", "pending");
            else {
                if (order.pdf == null) makeReport(order);
                Instant ready = Instant.now();
                value.put("status", "ready").put("downloadPath", paths + "/report/download")
                        .put("attestationDownloadPath", paths + "/attestation/download")
                        .put("delivery", new JSONObject().put("status", "not_configured"))
                        .put("availability", new JSONObject().put("availabilityDays", 30)
                                .put("reportReadyAtUtc", ready.toString())
                                .put("availableUntilUtc", ready.plusSeconds(30L * 86_400).toString())
                                .put("downloadAvailable", true).put("downloadExpired", false));
            }
            send(exchange, 200, value);
        } else if ("report/download".equals(rest) && order.pdf != null) {
            exchange.getResponseHeaders().set("X-TORRAFEN-REPORT-SHA256", sha256(order.pdf));
            send(exchange, 200, "application/pdf", order.pdf);
        } else if ("attestation/download".equals(rest) && order.attestation != null) {
            exchange.getResponseHeaders().set("X-TORRAFEN-ATTESTATION-SHA256", sha256(order.attestation));
            send(exchange, 200, "application/json", order.attestation);
        } else send(exchange, 404, new JSONObject().put("code", "REPORT_NOT_READY"));
    }

    private static void makeReport(Order order) throws Exception {
        JSONObject manifest = new JSONObject();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(order.upload))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
                if ("manifest.json".equals(entry.getName())) manifest = new JSONObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject original = order.receipt.getJSONObject("original");
        String session = order.receipt.getString("sessionId");
        order.pdf = pdf(new String[] {"TORRAFEN - Relatorio de captura movel", "Pedido: " + order.id, "Sessao: " + session,
                "Modalidade: " + manifest.optString("modality") + " (" + manifest.optString("mediaMode") + ")",
                "Duracao: " + manifest.optLong("durationMs") + " ms", "Imagens: " + manifest.optJSONArray("screenshots").length(),
                "Arquivo: " + original.getLong("size") + " bytes", "SHA-256: " + original.getString("sha256")});
        String events = new JSONObject().put("type", "capture_received").put("sessionId", session) + "\n"
                + new JSONObject().put("type", "report_generated").put("sha256", sha256(order.pdf)) + "\n";
        order.attestation = new JSONObject().put("schema", "torrafen-mobile-attestation/v1")
                .put("summary", new JSONObject().put("recordId", session).put("orderId", order.id))
                .put("files", new JSONObject().put("events.ndjson", events).put("server-receipt.json", order.receipt.toString()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF with these lines of ASCII text. */
    static byte[] pdf(String[] lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");
        for (String line : lines) text.append('(').append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*\n");
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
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
        if (paid || order.transferredFromWeb) value.put("attemptsRemaining", Math.max(0, 3 - order.attemptsUsed));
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
        // One request a connection: the JDK's HTTPS server can stall on a reused TLS connection.
        exchange.getResponseHeaders().set("Connection", "close");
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
