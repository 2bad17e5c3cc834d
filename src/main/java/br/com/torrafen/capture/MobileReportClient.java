/*
 * Asks the server for an order's report state and downloads the finished PDF into the app's
 * external Movies/sessions folder. Both public calls normalize the base URL, check the order id,
 * get a token from MobileUploadClient.temporaryAccess and query the status. download then acts
 * only when that fresh status says ready and available. The PDF is streamed through SHA-256 into
 * an AtomicFile and checked against a header digest, its size and its leading bytes. It then gets
 * a .sha256 sidecar and, if the server lists one, an attestation JSON with its own sidecar. Every
 * connection is disconnected in a finally block.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONObject;

final class MobileReportClient {
    /**
     * Thrown when the status says expired or the server answers HTTP 410, so callers can tell
     * expiry apart from other failures.
     */
    static final class ReportExpiredException extends IOException {
        ReportExpiredException() {
            super("O prazo para baixar os arquivos no servidor terminou. As cópias "
                    + "já salvas neste aparelho continuam disponíveis.");
        }
    }

    /**
     * 128 MiB cap, checked against the declared length before writing and against the running byte
     * count while streaming.
     */
    private static final long MAX_REPORT_BYTES = 128L * 1024L * 1024L;
    private final Context context;

    static final class ReportStatus {
        final String status;
        final String errorCode;
        final String downloadPath;
        /**
         * Not final because statusWithAccess fills it in after construction. An empty value means
         * no attestation is downloaded.
         */
        String attestationDownloadPath = "";
        final String deliveryStatus;
        final String recipientMasked;
        final int availabilityDays;
        final String reportReadyAtUtc;
        final String availableUntilUtc;
        final boolean downloadAvailable;
        final boolean downloadExpired;

        ReportStatus(String status, String errorCode, String downloadPath,
                     JSONObject delivery, JSONObject availability) throws IOException {
            this.status = status;
            this.errorCode = errorCode;
            this.downloadPath = downloadPath;
            String reported = delivery == null
                    ? "unknown" : delivery.optString("status", "unknown");
            // Any delivery status outside the five known values, or a missing delivery object, is
            // stored as "unknown".
            this.deliveryStatus = "not_configured".equals(reported) || "pending".equals(reported)
                    || "simulated".equals(reported) || "sent".equals(reported)
                    || "failed".equals(reported) ? reported : "unknown";
            this.recipientMasked = delivery == null ? "" : delivery.optString("recipientMasked", "");
            // Rejects masked recipients over 254 characters or containing CR or LF.
            if (recipientMasked.length() > 254 || recipientMasked.indexOf('\n') >= 0
                    || recipientMasked.indexOf('\r') >= 0) {
                throw new IOException("Destinatário da entrega inválido.");
            }
            this.availabilityDays = availability == null
                    ? 0 : availability.optInt("availabilityDays", 0);
            this.reportReadyAtUtc = utcField(availability, "reportReadyAtUtc");
            this.availableUntilUtc = utcField(availability, "availableUntilUtc");
            // Expiry wins whether it comes from the status or from the availability flag. Once
            // expired, downloadAvailable and ready() are both false.
            this.downloadExpired = "expired".equals(status)
                    || availability != null && availability.optBoolean("downloadExpired", false);
            // With no availability object the status alone decides. With one, its flag decides, so
            // status "ready" with downloadAvailable false still blocks download.
            this.downloadAvailable = !downloadExpired && (availability == null
                    ? "ready".equals(status)
                    : availability.optBoolean("downloadAvailable", false));
        }

        boolean ready() { return "ready".equals(status) && !downloadExpired; }
        boolean expired() { return downloadExpired; }

        /**
         * A missing or JSON-null field gives "", and a non-string value is an error. A string is
         * returned unchanged once Instant.parse accepts it as an ISO-8601 instant.
         */
        private static String utcField(JSONObject availability, String field) throws IOException {
            if (availability == null || availability.isNull(field)) return "";
            Object value = availability.opt(field);
            if (!(value instanceof String)) throw new IOException("Prazo de disponibilidade inválido.");
            return utc((String) value);
        }

        private static String utc(String value) throws IOException {
            if (value.isEmpty()) return "";
            try { Instant.parse(value); return value; }
            catch (DateTimeParseException ignored) {
                throw new IOException("Prazo de disponibilidade inválido.");
            }
        }
    }

    /**
     * Holds the application context so a client kept around does not hold on to an activity.
     */
    MobileReportClient(Context context) { this.context = context.getApplicationContext(); }

    ReportStatus status(String serverUrl, String orderId, String capabilityToken) throws Exception {
        String base = MobileUploadClient.baseUrl(serverUrl);
        validateOrder(orderId);
        String token = MobileUploadClient.temporaryAccess(base, orderId, capabilityToken);
        return statusWithAccess(base, orderId, token);
    }

    File download(String serverUrl, String orderId, String capabilityToken) throws Exception {
        String base = MobileUploadClient.baseUrl(serverUrl);
        validateOrder(orderId);
        String token = MobileUploadClient.temporaryAccess(base, orderId, capabilityToken);
        // Status is fetched again here with the same token, so the decision uses the server's
        // current state rather than one a caller saw earlier.
        ReportStatus current = statusWithAccess(base, orderId, token);
        if (current.expired()) throw new ReportExpiredException();
        if (!current.ready()) throw new IOException("Relatório ainda não está pronto (" + current.status + ").");
        if (!current.downloadAvailable) throw new IOException("O relatório ainda não está disponível para baixar.");
        // The request goes to this fixed path built from the checked order id. The server's
        // downloadPath only has to match it, and it is never used as a URL itself.
        String expectedPath = "/v1/mobile/orders/" + orderId + "/report/download";
        if (!expectedPath.equals(current.downloadPath)) throw new IOException("Caminho do relatório inesperado.");

        HttpURLConnection connection = open(base + expectedPath, token);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw httpError(connection, code);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/pdf")) {
                throw new IOException("Servidor não retornou um PDF.");
            }
            String expectedSha = connection.getHeaderField("X-TORRAFEN-REPORT-SHA256");
            // Uppercase hex is accepted here and lowercased, because the computed digest below is
            // lowercase.
            if (expectedSha == null || !expectedSha.matches("[a-fA-F0-9]{64}")) {
                throw new IOException("O relatório não veio com resumo de integridade.");
            }
            expectedSha = expectedSha.toLowerCase(Locale.ROOT);
            // getContentLengthLong returns -1 when the length is unknown. The early check then
            // passes, and only the streaming cap applies.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_REPORT_BYTES) throw new IOException("PDF acima do limite do aplicativo.");
            // Null when external storage is unavailable.
            File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (movies == null) throw new IOException("Armazenamento do aparelho indisponível.");
            File directory = new File(movies, "sessions");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Não foi possível preparar os relatórios.");
            }
            File destination = new File(directory, "report-" + orderId + ".pdf");
            // AtomicFile writes beside the target. failWrite restores the previous file, so a
            // failed download leaves an earlier copy intact.
            AtomicFile atomic = new AtomicFile(destination);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileOutputStream out = null;
            try (InputStream in = connection.getInputStream()) {
                out = atomic.startWrite();
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                for (int read; (read = in.read(buffer)) != -1;) {
                    total += read;
                    if (total > MAX_REPORT_BYTES) throw new IOException("PDF acima do limite do aplicativo.");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
                // When a length was declared, a shorter or longer body is rejected before the
                // digest is compared.
                if (declared >= 0 && declared != total) throw new IOException("PDF incompleto.");
                StringBuilder actual = new StringBuilder(64);
                for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                if (!expectedSha.equals(actual.toString())) {
                    throw new IOException("Integridade do relatório não conferiu.");
                }
                out.flush();
                // Fewer than 5 bytes cannot hold the "%PDF-" signature checked after commit.
                if (total < 5) throw new IOException("PDF incompleto.");
                atomic.finishWrite(out);
                // The write is committed; a later close failure must not roll it back.
                out = null;
            } catch (Exception e) {
                // out is non-null only before finishWrite, so a committed file is never rolled
                // back.
                if (out != null) atomic.failWrite(out);
                throw e;
            }
            try (FileInputStream check = new FileInputStream(destination)) {
                byte[] magic = new byte[5];
                // The signature is checked on the committed file, and a mismatch deletes it, so no
                // non-PDF stays at the destination.
                if (check.read(magic) != 5 || !"%PDF-".equals(new String(magic, "US-ASCII"))) {
                    destination.delete();
                    throw new IOException("O arquivo recebido não é um PDF.");
                }
            }
            // Sidecar holds the lowercase hex digest plus a newline. It is written only after the
            // PDF passed every check.
            AtomicFile sidecar = new AtomicFile(new File(destination.getPath() + ".sha256"));
            FileOutputStream sidecarOut = null;
            try {
                sidecarOut = sidecar.startWrite();
                sidecarOut.write((expectedSha + '\n').getBytes("US-ASCII"));
                sidecar.finishWrite(sidecarOut);
            } catch (Exception e) {
                if (sidecarOut != null) sidecar.failWrite(sidecarOut);
                throw e;
            }
            // Attestation is fetched only when the status listed a path, and that path must equal
            // the fixed one. A failure there throws even though the PDF and its sidecar are
            // already saved.
            if (!current.attestationDownloadPath.isEmpty()) {
                String expectedAttestationPath = "/v1/mobile/orders/" + orderId + "/attestation/download";
                if (!expectedAttestationPath.equals(current.attestationDownloadPath)) {
                    throw new IOException("Caminho dos metadados inválido.");
                }
                downloadAttestation(base + expectedAttestationPath, token, destination);
            }
            return destination;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * GETs the report resource. The reply must echo this order id and carry one of six known
     * statuses, or it is rejected before ReportStatus is built.
     */
    private ReportStatus statusWithAccess(String base, String orderId, String token) throws Exception {
        HttpURLConnection connection = open(base + "/v1/mobile/orders/" + orderId + "/report", token);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw httpError(connection, code);
            JSONObject json = readJSON(connection.getInputStream());
            String status = json.optString("status");
            if (!orderId.equals(json.optString("orderId"))
                    || !("not_started".equals(status) || "pending".equals(status) || "processing".equals(status)
                    || "ready".equals(status) || "failed".equals(status)
                    || "expired".equals(status))) {
                throw new IOException("Estado do relatório inválido.");
            }
            ReportStatus parsed = new ReportStatus(status, json.optString("errorCode"),
                    json.optString("downloadPath"), json.optJSONObject("delivery"),
                    json.optJSONObject("availability"));
            parsed.attestationDownloadPath = json.optString("attestationDownloadPath", "");
            return parsed;
        } finally {
            connection.disconnect();
        }
    }


    /**
     * Unlike the report header, this digest header must already be lowercase hex. The body is
     * buffered in memory up to 2 MiB, hashed, then parsed and checked for the expected schema and
     * a files object before anything is written. The JSON is written first and its sidecar second.
     */
    private static void downloadAttestation(String url, String token, File pdf) throws Exception {
        HttpURLConnection connection = open(url, token);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw httpError(connection, code);
            String expected = connection.getHeaderField("X-TORRAFEN-ATTESTATION-SHA256");
            if (expected == null || !expected.matches("[a-f0-9]{64}")) {
                throw new IOException("Integridade dos metadados ausente.");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) {
                    if (out.size() + read > 2 * 1024 * 1024) throw new IOException("Metadados acima do limite.");
                    out.write(buffer, 0, read);
                }
            }
            byte[] bytes = out.toByteArray();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest(bytes)) {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            if (!expected.equals(actual.toString())) {
                throw new IOException("Integridade dos metadados não conferiu.");
            }
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!"torrafen-mobile-attestation/v1".equals(json.optString("schema"))
                    || json.optJSONObject("files") == null) {
                throw new IOException("Metadados de verificação inválidos.");
            }
            writeAtomic(new File(pdf.getPath() + ".attestation.json"), bytes);
            writeAtomic(new File(pdf.getPath() + ".attestation.json.sha256"),
                    (expected + '\n').getBytes("US-ASCII"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes a whole byte array through AtomicFile. failWrite runs only if startWrite succeeded,
     * since out stays null otherwise.
     */
    private static void writeAtomic(File target, byte[] bytes) throws Exception {
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(bytes);
            atomic.finishWrite(out);
        } catch (Exception e) {
            if (out != null) atomic.failWrite(out);
            throw e;
        }
    }

    private static void validateOrder(String orderId) throws IOException {
        // The id goes into URL paths and the file name, so only letters, digits, "_", ".", ":" and
        // "-" are allowed, 1 to 128 characters.
        if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IOException("Pedido inválido.");
        }
    }

    private static HttpURLConnection open(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx reply fails the callers' status-200 check.
        connection.setInstanceFollowRedirects(false);
        // Connect timeout is 20 seconds and read timeout 60 seconds.
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json, application/pdf");
        connection.setRequestProperty("Cache-Control", "no-store");
        return connection;
    }

    /**
     * Returns rather than throws, so callers write throw httpError(...). For codes other than 410,
     * the error body's "code" field, if present, is appended to the message, e.g. "HTTP 404,
     * not_found".
     */
    private static IOException httpError(HttpURLConnection connection, int code) throws Exception {
        if (code == 410) return new ReportExpiredException();
        JSONObject json = new JSONObject();
        try (InputStream in = connection.getErrorStream()) {
            if (in != null) json = readJSON(in);
        }
        String detail = json.optString("code");
        return new IOException("Relatório indisponível (HTTP " + code
                + (detail.isEmpty() ? "" : ", " + detail) + ").");
    }

    /**
     * Closes the stream it is given, rejects replies over 64 KiB, and decodes them as UTF-8 before
     * parsing.
     */
    private static JSONObject readJSON(InputStream in) throws Exception {
        try (InputStream source = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;) {
                if (out.size() + read > 64 * 1024) throw new IOException("Resposta grande demais.");
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
