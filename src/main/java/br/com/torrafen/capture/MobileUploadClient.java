package br.com.torrafen.capture;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Paid attempts, the capture upload and the temporary report access, against the mobile service.
 */
final class MobileUploadClient {
    interface Progress {
        void update(String message);
    }

    static final class Upload {
        final File receipt;

        Upload(File receipt) {
            this.receipt = receipt;
        }
    }

    private final Context context;

    MobileUploadClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Gives the service base as https://host, or https://host:port off the default port: https
     * only, with a host and nothing else (no user info, path, query or fragment), so that every
     * client compares the same string.
     */
    static String baseUrl(String base) throws IOException {
        try {
            URI uri = new URI(base == null ? "" : base.trim());
            String path = uri.getRawPath();
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null &&
                    uri.getRawUserInfo() == null && uri.getRawQuery() == null &&
                    uri.getRawFragment() == null && (path == null || path.isEmpty() || "/".equals(path)))
                return "https://" + uri.getHost().toLowerCase(Locale.ROOT) +
                        (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort());
        } catch (Exception ignored) {}
        throw new IOException("Endereço do serviço inválido.");
    }

    /**
     * Trades the order's capability token for the Bearer token of the report paths.
     */
    static String temporaryAccess(String base, String orderId, String capabilityToken)
            throws Exception {
        JSONObject value = request("POST", order(base, orderId) + "/access", capabilityToken,
                new JSONObject(), null, null, null);
        String token = value.optString("accessToken");
        if (token.length() < 20 || token.length() > 256 || !token.matches("[\\x21-\\x7e]+"))
            throw new IOException("O servidor não liberou o acesso ao relatório.");
        return token;
    }

    /**
     * Reserves one paid attempt for this session. Any answer but ok leaves the capture inactive.
     */
    void startPaidCapture(String endpoint, String orderId, String sessionId) throws Exception {
        JSONObject value = request("POST", order(endpoint, orderId) + "/attempts",
                token(endpoint, orderId), new JSONObject().put("sessionId", sessionId)
                        .put("attemptProtocol", "attempt-v1"), null, null, null);
        if (!value.optBoolean("ok", false))
            throw new IOException("O servidor não reservou a tentativa.");
    }

    void cancelPaidCapture(String endpoint, String orderId, String sessionId, String reason)
            throws Exception {
        JSONObject value = request("POST", order(endpoint, orderId) + "/attempts/" +
                        session(sessionId) + "/cancel", token(endpoint, orderId),
                new JSONObject().put("reason", reason), null, null, null);
        if (!value.optBoolean("ok", false))
            throw new IOException("O servidor não cancelou a tentativa.");
    }

    /** Where the server's receipt for this session zip is kept. */
    static File serverReceipt(File artifact) {
        return new File(artifact.getPath() + ".server.json");
    }

    /**
     * Sends the session zip after checking it against its receipt, then keeps the server receipt
     * beside the zip (serverReceipt), once it names the same order, session and bytes.
     */
    Upload uploadLatest(File artifact, File sidecar, String endpoint, String orderId,
                        String checkoutToken, Progress progress) throws Exception {
        JSONObject device = CaptureArtifact.readJson(sidecar, 1024 * 1024);
        CaptureArtifact expected = new CaptureArtifact(device);
        String sessionId = session(device.optString("sessionId"));
        progress.update("Conferindo os arquivos da captura...");
        if (!artifact.getName().equals(expected.fileName) || artifact.length() != expected.bytes
                || !CaptureArtifact.sha256(artifact).equals(expected.sha256))
            throw new IOException("A captura não corresponde ao comprovante do aparelho.");
        JSONObject receipt = request("PUT", order(endpoint, orderId) + "/captures/" + sessionId,
                checkoutToken, null, artifact, expected.sha256, progress);
        JSONObject original = receipt.optJSONObject("original");
        if (!"mobile-capture-receipt/v1".equals(receipt.optString("schema")) ||
                !orderId.equals(receipt.optString("orderId")) ||
                !sessionId.equalsIgnoreCase(receipt.optString("sessionId")) || original == null ||
                !expected.sha256.equals(original.optString("sha256")) ||
                expected.bytes != original.optLong("size", -1))
            throw new IOException("O recibo do servidor não corresponde à captura.");
        File file = serverReceipt(artifact);
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = atomic.startWrite();
        try {
            out.write(receipt.toString(2).getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (Exception error) {
            atomic.failWrite(out);
            throw error;
        }
        progress.update("Arquivos enviados e conferidos pelo servidor.");
        return new Upload(file);
    }

    private String token(String endpoint, String orderId) throws Exception {
        MobileCheckoutClient.Purchase purchase =
                new MobileCheckoutClient(context).loadByOrder(orderId);
        if (purchase == null || !purchase.isPaid() || purchase.checkoutToken == null ||
                !purchase.base.equals(baseUrl(endpoint)))
            throw new IOException("A compra confirmada não foi encontrada neste aparelho.");
        return purchase.checkoutToken;
    }

    private static String order(String base, String orderId) throws IOException {
        if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}"))
            throw new IOException("Pedido inválido.");
        return baseUrl(base) + "/v1/mobile/orders/" + orderId;
    }

    private static String session(String sessionId) throws IOException {
        if (sessionId == null || !sessionId.matches("[0-9a-fA-F-]{36}"))
            throw new IOException("Sessão da captura inválida.");
        return sessionId;
    }

    /**
     * Sends a JSON body, or the upload file with its SHA-256 and progress, and reads a JSON answer
     * of at most 64 KiB. Any status but 200 or 201 throws with the server's code.
     */
    private static JSONObject request(String method, String url, String token, JSONObject body,
                                      File upload, String sha256, Progress progress)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(upload == null ? 30_000 : 120_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        if (token != null) connection.setRequestProperty("X-Order-Token", token);
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            } else if (upload != null) {
                connection.setRequestProperty("Content-Type", "application/zip");
                connection.setRequestProperty("X-Capture-SHA256", sha256);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(upload.length());
                try (OutputStream output = connection.getOutputStream();
                     InputStream input = new FileInputStream(upload)) {
                    byte[] buffer = new byte[64 * 1024];
                    long sent = 0;
                    int shown = -1;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, read);
                        sent += read;
                        int percent = (int) (sent * 100 / upload.length());
                        // One message per percent point, not one per buffer.
                        if (percent != shown) {
                            shown = percent;
                            progress.update("Enviando os arquivos... " + percent + "%");
                        }
                    }
                }
            }
            int code = connection.getResponseCode();
            JSONObject value = new JSONObject();
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) {
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (raw.size() + read > 65536)
                            throw new IOException("Resposta do servidor grande demais.");
                        raw.write(buffer, 0, read);
                    }
                    if (raw.size() > 0)
                        value = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            if (code != 200 && code != 201) {
                String serverCode = value.optString("code");
                throw new IOException("O servidor recusou o pedido (HTTP " + code +
                        (serverCode.isEmpty() ? "" : ", " + serverCode) + ").");
            }
            return value;
        } finally {
            connection.disconnect();
        }
    }
}
