/*
 * Sells and restores mobile capture purchases that are paid on the official site. It reads the
 * catalog, starts or recovers a site checkout built on a random verifier and its SHA-256
 * challenge, records the order and code the site returns, redeems them for a checkout token, and
 * keeps the confirmed purchase on the device. All state lives in one private preferences file.
 * Each entry there is JSON encrypted with AES-GCM under an Android Keystore key: the current
 * purchase, the pending site checkout, and per-order completed or parked archives. The expected
 * sequence is a begin method, then saveSiteReturn or transferPaidSiteOrder, then
 * redeemPendingSiteCheckout, and later checkSaved with completeCurrent or parkExhaustedOrder.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the application context; everything that persists goes through saveProtected and
 * loadProtected, and network calls go through the static request helper.
 */
final class MobileCheckoutClient {
    /**
     * One catalog entry, parsed strictly from the server JSON: a missing key throws from the JSON
     * getters, and out-of-range values throw IOException, so catalog() fails as a whole.
     */
    static final class Modality {
        final String id;
        final String label;
        final int amountCents;
        final int maxDurationSeconds;
        final int maxScreenshots;
        final boolean videoAllowed;
        final boolean audioAllowed;
        final boolean available;

        Modality(JSONObject value) throws Exception {
            id = value.getString("id");
            label = value.getString("label");
            amountCents = value.getInt("amountCents");
            JSONObject limits = value.getJSONObject("limits");
            maxDurationSeconds = limits.getInt("maxDurationSeconds");
            maxScreenshots = limits.getInt("maxScreenshots");
            videoAllowed = limits.getBoolean("videoAllowed");
            // Audio depends on video: videoAllowed false forces audioAllowed false whatever the
            // server sends, and a missing audioAllowed key counts as false.
            audioAllowed = videoAllowed && limits.optBoolean("audioAllowed", false);
            available = value.getBoolean("available");
            // Accepted ranges are an id among the four in validModality, a price of at least 1
            // cent, 1 to 3600 seconds, and 0 to 1000 screenshots; for example, maxDurationSeconds
            // 3601 rejects the entry.
            if (!validModality(id) || amountCents < 1 || maxDurationSeconds < 1 || maxDurationSeconds > 3600 ||
                    maxScreenshots < 0 || maxScreenshots > 1000)
                throw new IOException("Catálogo de modalidades inválido.");
        }
    }

    /**
     * Order id and private code for a purchase made on the site, taken either from two typed
     * fields or from the individual link.
     */
    static final class SiteAccess {
        final String orderId;
        final String token;

        SiteAccess(String orderId, String token) {
            this.orderId = orderId;
            this.token = token;
        }

        /**
         * Returns only pairs that pass validOrderId and validReturnCode, and null inputs count as
         * empty. Trace: a typed QCK id plus a link in the second field keeps the typed id, and the
         * link's order must equal it. A link alone in the first field starts with an empty order
         * and takes the order from the link.
         */
        static SiteAccess parse(String orderInput, String accessInput) throws IOException {
            String order = "";
            String access = String.valueOf(orderInput == null ? "" : orderInput).trim();
            String second = String.valueOf(accessInput == null ? "" : accessInput).trim();
            // A link pasted alone into the first field is read as the access value.
            if (!second.isEmpty() || !access.startsWith("https://")) {
                order = access;
                access = second;
            }
            // A value that is not an https link is used as the raw code and is only format-checked
            // below.
            if (access.startsWith("https://")) {
                try {
                    Uri url = Uri.parse(access);
                    Uri base = Uri.parse("https://checkout-capture.example");
                    // The link must use https on the same authority as the fixed base, with a path
                    // of exactly /pagamento, no fragment, and exactly two query names, order and
                    // access, each given once; any extra parameter rejects it.
                    if (!"https".equals(url.getScheme()) ||
                            !base.getEncodedAuthority().equals(url.getEncodedAuthority()) ||
                            !"/pagamento".equals(url.getEncodedPath()) || url.getEncodedFragment() != null ||
                            url.getQueryParameterNames().size() != 2 ||
                            url.getQueryParameters("order").size() != 1 ||
                            url.getQueryParameters("access").size() != 1)
                        throw new IOException("Use o link individual da página oficial de pagamento.");
                    String linkOrder = url.getQueryParameter("order");
                    // A typed order id that differs from the link's is an error rather than being
                    // overwritten; an empty typed id accepts the link's order.
                    if (!order.isEmpty() && !order.equals(linkOrder))
                        throw new IOException("O pedido informado é diferente do pedido do link.");
                    access = url.getQueryParameter("access");
                    order = linkOrder;
                } catch (IllegalArgumentException error) {
                    throw new IOException("Link individual do site inválido.", error);
                }
            }
            // This check covers both paths, so a link carrying a malformed order or access value
            // also fails here.
            if (!validOrderId(order) || !validReturnCode(access))
                throw new IOException("Informe o pedido QCK e o código privado, ou cole o link individual recebido do site.");
            return new SiteAccess(order, access);
        }
    }

    /**
     * Immutable record of a site checkout begun on this device, stored encrypted under SITE_ENTRY.
     * orderId and code stay null until the site return is saved. purpose is checkout for purchases
     * started in the app, or transfer for linking a purchase already paid on the site. Changes are
     * made by building and saving a new instance.
     */
    static final class PendingSiteCheckout {
        final String base;
        final String modality;
        final String verifier;
        final String challenge;
        final String idempotencyKey;
        final String orderId;
        final String code;
        final String purpose;

        PendingSiteCheckout(
                String base,
                String modality,
                String verifier,
                String challenge,
                String idempotencyKey,
                String orderId,
                String code,
                String purpose) {
            this.base = base;
            this.modality = modality;
            this.verifier = verifier;
            this.challenge = challenge;
            this.idempotencyKey = idempotencyKey;
            this.orderId = orderId;
            this.code = code;
            this.purpose = purpose;
        }

        /**
         * The link carries the modality and the challenge, but never the verifier, which is sent
         * only later in the redeem request.
         */
        String paymentUrl() {
            return "https://checkout-capture.example/pagamento?" +
                    "app=android&modalidade=" + modality + "&challenge=" + challenge +
                    "&attemptProtocol=attempt-v1";
        }

        /**
         * version 1 must match what from() requires, and null order and code are written as JSON
         * null so from() can read them back as null.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("version", 1)
                    .put("base", base)
                    .put("modality", modality)
                    .put("verifier", verifier)
                    .put("challenge", challenge)
                    .put("idempotencyKey", idempotencyKey)
                    .put("orderId", orderId == null ? JSONObject.NULL : orderId)
                    .put("code", code == null ? JSONObject.NULL : code)
                    .put("purpose", purpose);
        }

        /**
         * A null input, meaning nothing is stored, yields null rather than an error. optInt turns
         * a missing version into 0, which fails, and a missing purpose defaults to checkout. The
         * verifier and challenge must each be 43 url-safe base64 characters, which is 32 bytes
         * unpadded. The idempotency key must be 36 characters, the shape of a UUID string.
         */
        static PendingSiteCheckout from(JSONObject value) throws Exception {
            if (value == null) return null;
            if (value.optInt("version") != 1)
                throw new IOException("Versão da compra pendente inválida.");
            String orderId = value.isNull("orderId") ? null : value.getString("orderId");
            String code = value.isNull("code") ? null : value.getString("code");
            PendingSiteCheckout checkout = new PendingSiteCheckout(
                    value.getString("base"),
                    value.getString("modality"),
                    value.getString("verifier"),
                    value.getString("challenge"),
                    value.getString("idempotencyKey"),
                    orderId,
                    code,
                    value.optString("purpose", "checkout"));
            // Only the fixed official base is accepted, so a stored entry that names any other
            // base is refused as a whole.
            if (!validModality(checkout.modality) ||
                    !checkout.base.equals("https://checkout-capture.example") ||
                    (!"checkout".equals(checkout.purpose) &&
                            !"transfer".equals(checkout.purpose)) ||
                    !checkout.verifier.matches("[A-Za-z0-9_-]{43}") ||
                    !checkout.challenge.matches("[A-Za-z0-9_-]{43}") ||
                    !checkout.idempotencyKey.matches("[0-9a-fA-F-]{36}") ||
                    (orderId != null && !validOrderId(orderId)) ||
                    (code != null && !validReturnCode(code)))
                throw new IOException("Compra pendente inválida.");
            return checkout;
        }
    }

    /**
     * Snapshot of an order as confirmed by the server, plus local data such as base, token and
     * idempotency key. It is stored as JSON under ENTRY or under a completed or parked archive
     * name.
     */
    static final class Purchase {
        final String base;
        final String orderId;
        final String checkoutToken;
        final String checkoutUrl;
        final String status;
        final String environment;
        final String currency;
        final int amountCents;
        final String idempotencyKey;
        final String modality;
        final int maxDurationSeconds;
        final int maxScreenshots;
        final boolean videoAllowed;
        final boolean audioAllowed;
        final MobileCustomer customer;
        final boolean transferredFromWeb;
        final int attemptsRemaining;
        final boolean attemptNeedsReview;

        /**
         * The shorter constructors chain to the full one with defaults: no customer, not
         * transferred, attemptsRemaining -1 and no review pending. With -1, canCapture returns
         * false.
         */
        Purchase(
                String base,
                String orderId,
                String checkoutToken,
                String checkoutUrl,
                String status,
                String environment,
                String currency,
                int amountCents,
                String idempotencyKey,
                String modality,
                int maxDurationSeconds,
                int maxScreenshots,
                boolean videoAllowed,
                boolean audioAllowed) {
            this(base, orderId, checkoutToken, checkoutUrl, status, environment,
                    currency, amountCents, idempotencyKey, modality, maxDurationSeconds,
                    maxScreenshots, videoAllowed, audioAllowed, null);
        }

        Purchase(
                String base,
                String orderId,
                String checkoutToken,
                String checkoutUrl,
                String status,
                String environment,
                String currency,
                int amountCents,
                String idempotencyKey,
                String modality,
                int maxDurationSeconds,
                int maxScreenshots,
                boolean videoAllowed,
                boolean audioAllowed,
                MobileCustomer customer) {
            this(base, orderId, checkoutToken, checkoutUrl, status, environment,
                    currency, amountCents, idempotencyKey, modality, maxDurationSeconds,
                    maxScreenshots, videoAllowed, audioAllowed, customer, false,
                    -1, false);
        }

        Purchase(
                String base,
                String orderId,
                String checkoutToken,
                String checkoutUrl,
                String status,
                String environment,
                String currency,
                int amountCents,
                String idempotencyKey,
                String modality,
                int maxDurationSeconds,
                int maxScreenshots,
                boolean videoAllowed,
                boolean audioAllowed,
                MobileCustomer customer,
                boolean transferredFromWeb) {
            this(base, orderId, checkoutToken, checkoutUrl, status, environment,
                    currency, amountCents, idempotencyKey, modality, maxDurationSeconds,
                    maxScreenshots, videoAllowed, audioAllowed, customer,
                    transferredFromWeb, -1, false);
        }

        Purchase(
                String base,
                String orderId,
                String checkoutToken,
                String checkoutUrl,
                String status,
                String environment,
                String currency,
                int amountCents,
                String idempotencyKey,
                String modality,
                int maxDurationSeconds,
                int maxScreenshots,
                boolean videoAllowed,
                boolean audioAllowed,
                MobileCustomer customer,
                boolean transferredFromWeb,
                int attemptsRemaining,
                boolean attemptNeedsReview) {
            this.base = base;
            this.orderId = orderId;
            this.checkoutToken = checkoutToken;
            this.checkoutUrl = checkoutUrl;
            this.status = status;
            this.environment = environment;
            this.currency = currency;
            this.amountCents = amountCents;
            this.idempotencyKey = idempotencyKey;
            this.modality = modality;
            this.maxDurationSeconds = maxDurationSeconds;
            this.maxScreenshots = maxScreenshots;
            this.videoAllowed = videoAllowed;
            // Same rule as in Modality: audio stays false unless video is allowed, and this also
            // applies to records read back from storage.
            this.audioAllowed = videoAllowed && audioAllowed;
            this.customer = customer;
            this.transferredFromWeb = transferredFromWeb;
            this.attemptsRemaining = attemptsRemaining;
            this.attemptNeedsReview = attemptNeedsReview;
        }

        boolean isPaid() {
            return "paid".equals(status);
        }

        /**
         * Capture needs paid status, at least one attempt left and no pending review. For example,
         * a paid order with attemptsRemaining 0 or -1 gives false, which is exactly the state
         * parkExhaustedOrder requires.
         */
        boolean canCapture() {
            return isPaid() && attemptsRemaining > 0 && !attemptNeedsReview;
        }

        /**
         * Keys here must match those read by from(); null strings become JSON null through
         * nullable.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("version", 1)
                    .put("base", base)
                    .put("orderId", nullable(orderId))
                    .put("checkoutToken", nullable(checkoutToken))
                    .put("checkoutUrl", nullable(checkoutUrl))
                    .put("status", status)
                    .put("environment", environment)
                    .put("currency", currency)
                    .put("amountCents", amountCents)
                    .put("idempotencyKey", idempotencyKey)
                    .put("modality", modality)
                    .put("maxDurationSeconds", maxDurationSeconds)
                    .put("maxScreenshots", maxScreenshots)
                    .put("videoAllowed", videoAllowed)
                    .put("audioAllowed", audioAllowed)
                    .put("customer", customer == null ? JSONObject.NULL : customer.json())
                    .put("transferredFromWeb", transferredFromWeb)
                    .put("attemptsRemaining", attemptsRemaining)
                    .put("attemptNeedsReview", attemptNeedsReview);
        }

        private static Object nullable(String value) {
            return value == null ? JSONObject.NULL : value;
        }

        /**
         * Unlike PendingSiteCheckout.from, this needs a non-null object and a version key, because
         * getInt throws when it is missing. Missing newer keys fall back to modality site, 1800
         * seconds, 50 screenshots, video allowed, audio off, not transferred, attemptsRemaining -1
         * and no review.
         */
        static Purchase from(JSONObject value) throws Exception {
            if (value.getInt("version") != 1)
                throw new IOException("Versão de compra inválida.");
            return new Purchase(value.getString("base"),
                    optional(value, "orderId"),
                    optional(value, "checkoutToken"),
                    optional(value, "checkoutUrl"),
                    value.getString("status"),
                    value.getString("environment"),
                    value.getString("currency"),
                    value.getInt("amountCents"),
                    value.getString("idempotencyKey"),
                    value.optString("modality", "site"),
                    value.optInt("maxDurationSeconds", 1800),
                    value.optInt("maxScreenshots", 50),
                    value.optBoolean("videoAllowed", true),
                    value.optBoolean("audioAllowed", false),
                    MobileCustomer.from(value.optJSONObject("customer")),
                    value.optBoolean("transferredFromWeb", false),
                    value.optInt("attemptsRemaining", -1),
                    value.optBoolean("attemptNeedsReview", false));
        }

        /**
         * isNull is true both for JSON null and for an absent key, so either case gives null.
         */
        private static String optional(JSONObject value, String key) throws Exception {
            return value.isNull(key) ? null : value.getString(key);
        }
    }

    /**
     * Every entry lives in this one preferences file. ENTRY holds the single current purchase and
     * SITE_ENTRY the single pending checkout, and archive entries are named completed: or parked:
     * followed by the order id. KEY_ALIAS names the Keystore key that encrypts every entry.
     */
    private static final String PREFS = "mobile_checkout_private_v1";
    private static final String ENTRY = "purchase";
    private static final String SITE_ENTRY = "site_checkout_pending_v1";
    private static final String KEY_ALIAS = "torrafen_mobile_checkout_state_v1";

    /**
     * Application context, so holding this client does not keep an activity alive.
     */
    private final Context context;

    MobileCheckoutClient(Context context) {
        this.context = context.getApplicationContext();
        // Drop any customer profile left in the private preferences.
        this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove("customer_profile_v1")
                .apply();
    }

    /**
     * Refuses while an unrefunded purchase with an order id is stored, and deletes a refunded one.
     * A stored app checkout of the same modality with no code is returned unchanged, so repeated
     * taps share one verifier, challenge and idempotency key. Without a stored entry, a new one is
     * created and saved.
     */
    synchronized PendingSiteCheckout beginSiteCheckout(String base, String modality)
            throws Exception {
        if (!validModality(modality)) throw new IOException("Modalidade inválida.");
        // The normalised base is compared with the fixed official base, and any other environment
        // is refused before stored state is read.
        base = MobileUploadClient.baseUrl(base);
        if (!base.equals("https://checkout-capture.example"))
            throw new IOException("O pagamento deve ocorrer no site oficial deste ambiente.");
        Purchase current = load();
        if (current != null && current.orderId != null && !"refunded".equals(current.status))
            throw new IOException("Confira ou conclua a compra anterior antes de iniciar outra.");
        if (current != null && "refunded".equals(current.status)) clear();
        PendingSiteCheckout existing = loadPendingSiteCheckout();
        if (existing != null) {
            // A transfer, or a checkout that already has its code, must be redeemed first, because
            // creating a new entry would overwrite it.
            if (!"checkout".equals(existing.purpose))
                throw new IOException("Há uma compra paga do site para recuperar. Toque Conferir pagamento.");
            if (existing.code != null)
                throw new IOException("Há uma compra confirmada para recuperar. Toque Conferir pagamento.");
            // A modality change is refused here; restartSiteCheckout is the path that replaces the
            // pending checkout.
            if (!existing.modality.equals(modality))
                throw new IOException("Há uma compra desta modalidade em andamento. Conclua-a antes de trocar de modalidade.");
            return existing;
        }
        return createPendingSiteCheckout(base, modality, "checkout");
    }

    /**
     * Uses the same base and current-purchase guards as beginSiteCheckout, but requires a pending
     * app checkout that has no code yet. It always creates a fresh verifier, challenge and key for
     * the given modality, overwriting the old entry under SITE_ENTRY.
     */
    synchronized PendingSiteCheckout restartSiteCheckout(String base, String modality)
            throws Exception {
        if (!validModality(modality)) throw new IOException("Modalidade inválida.");
        base = MobileUploadClient.baseUrl(base);
        if (!base.equals("https://checkout-capture.example"))
            throw new IOException("O pagamento deve ocorrer no site oficial deste ambiente.");
        Purchase current = load();
        if (current != null && current.orderId != null && !"refunded".equals(current.status))
            throw new IOException("Confira ou conclua a compra anterior antes de iniciar outra.");
        PendingSiteCheckout existing = loadPendingSiteCheckout();
        if (existing == null)
            throw new IOException("Não há compra pendente para reiniciar.");
        if (!"checkout".equals(existing.purpose))
            throw new IOException("Recupere a compra paga do site antes de iniciar outra.");
        if (existing.code != null)
            throw new IOException("Há uma compra confirmada para recuperar. Toque Conferir pagamento.");
        return createPendingSiteCheckout(base, modality, "checkout");
    }

    /**
     * Starts or reuses a transfer entry, which links a purchase already paid on the site to this
     * device. An app checkout in progress blocks it, and a transfer that already has a code must
     * be redeemed instead.
     */
    synchronized PendingSiteCheckout beginSiteTransfer(String base, String modality)
            throws Exception {
        if (!validModality(modality))
            throw new IOException("Selecione a modalidade comprada no site.");
        base = MobileUploadClient.baseUrl(base);
        if (!base.equals("https://checkout-capture.example"))
            throw new IOException("Use o serviço móvel oficial deste ambiente.");
        Purchase current = load();
        if (current != null && current.orderId != null && !"refunded".equals(current.status))
            throw new IOException("Confira ou conclua a compra anterior antes de recuperar outra.");
        // A refunded purchase is removed, as for a new checkout, so the transfer can be saved.
        if (current != null && "refunded".equals(current.status)) clear();
        PendingSiteCheckout existing = loadPendingSiteCheckout();
        if (existing != null) {
            if (!"transfer".equals(existing.purpose))
                throw new IOException("Há uma compra iniciada pelo aplicativo. Conclua-a antes de recuperar outra.");
            if (existing.code != null)
                throw new IOException("A compra do site já foi vinculada. Toque Já paguei · conferir pagamento.");
            // A modality change keeps the verifier, challenge and idempotency key, resets order
            // and code, and saves the new record; the same modality returns the stored record
            // without writing.
            if (!existing.modality.equals(modality))
                existing = new PendingSiteCheckout(existing.base, modality,
                        existing.verifier, existing.challenge,
                        existing.idempotencyKey, null, null, "transfer");
            else return existing;
            saveProtected(SITE_ENTRY, existing.json());
            return existing;
        }
        return createPendingSiteCheckout(base, modality, "transfer");
    }

    /**
     * The 32 random bytes become the verifier as unpadded url-safe base64, 43 characters. Their
     * SHA-256 digest, also 32 bytes, becomes the 43-character challenge. Both lengths match the
     * patterns that PendingSiteCheckout.from checks.
     */
    private PendingSiteCheckout createPendingSiteCheckout(
            String base, String modality, String purpose) throws Exception {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String verifier = Base64.encodeToString(
                secret, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String challenge = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(secret),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // A random UUID string, 36 characters, serves as the idempotency key for the later redeem.
        // The new record replaces any entry under SITE_ENTRY.
        PendingSiteCheckout checkout = new PendingSiteCheckout(
                base, modality, verifier, challenge,
                UUID.randomUUID().toString(), null, null, purpose);
        saveProtected(SITE_ENTRY, checkout.json());
        return checkout;
    }

    /**
     * The caller's pending record must still match the stored one, with the same challenge and
     * modality and no order or code yet, so a record changed by another call is rejected before
     * any network use. The site is asked to bind the order, proven by its private code, to this
     * device's challenge. The returned code is stored through saveSiteReturn, and
     * redeemPendingSiteCheckout completes the purchase.
     */
    Purchase transferPaidSiteOrder(PendingSiteCheckout pending, String orderId, String code)
            throws Exception {
        if (pending == null || !"transfer".equals(pending.purpose) ||
                !validOrderId(orderId) || !validReturnCode(code))
            throw new IOException("Pedido ou link privado do site inválido.");
        PendingSiteCheckout current = loadPendingSiteCheckout();
        if (current == null || !"transfer".equals(current.purpose) ||
                !current.challenge.equals(pending.challenge) ||
                !current.modality.equals(pending.modality) ||
                current.orderId != null || current.code != null)
            throw new IOException("Esta recuperação já mudou. Confira o pagamento no aplicativo.");
        // The order id is placed in the path only after validOrderId accepted it, so it contains
        // only QCK- and uppercase hex digits.
        JSONObject response = request("POST",
                "https://checkout-capture.example" +
                        "/api/guest/order/" + orderId +
                        "/mobile-transfer-v1",
                null,
                null,
                new JSONObject()
                        .put("token", code)
                        .put("challenge", pending.challenge)
                        .put("modality", pending.modality));
        // The reply must carry ok true, the same order and modality, and a 43-character return
        // code; any mismatch stops before stored state is written.
        String returnCode = response.optString("code");
        if (!response.optBoolean("ok", false) ||
                !orderId.equals(response.optString("orderId")) ||
                !pending.modality.equals(response.optString("modality")) ||
                !validReturnCode(returnCode))
            throw new IOException("O site não confirmou a transferência deste pagamento.");
        saveSiteReturn(orderId, returnCode);
        return redeemPendingSiteCheckout();
    }

    /**
     * Returns null when nothing is stored. Decryption, JSON and validation failures are all
     * rewrapped in one IOException that keeps the cause.
     */
    synchronized PendingSiteCheckout loadPendingSiteCheckout() throws Exception {
        try {
            return PendingSiteCheckout.from(loadProtected(SITE_ENTRY));
        } catch (Exception error) {
            throw new IOException("Não foi possível recuperar a compra iniciada neste aparelho.", error);
        }
    }

    /**
     * Records the order id and code returned by the site into the pending entry. Once an order id
     * is stored, a return for a different order is refused.
     */
    synchronized void saveSiteReturn(String orderId, String code) throws Exception {
        if (!validOrderId(orderId) || !validReturnCode(code))
            throw new IOException("Retorno de compra inválido.");
        PendingSiteCheckout pending = loadPendingSiteCheckout();
        if (pending == null)
            throw new IOException("Inicie a compra neste aparelho antes de voltar do site.");
        if (pending.orderId != null && !pending.orderId.equals(orderId))
            throw new IOException("Este retorno não corresponde à compra iniciada neste aparelho.");
        // A code different from the stored one gets a new idempotency key, so redeem requests
        // carrying different codes never share a key. For example, stored code A followed by A
        // again keeps the key, while A followed by B gets a new UUID.
        String idempotencyKey = pending.code != null && !pending.code.equals(code)
                ? UUID.randomUUID().toString() : pending.idempotencyKey;
        PendingSiteCheckout updated = new PendingSiteCheckout(pending.base, pending.modality,
                pending.verifier, pending.challenge, idempotencyKey, orderId, code,
                pending.purpose);
        saveProtected(SITE_ENTRY, updated.json());
    }

    /**
     * Exchanges order, code and verifier for a checkout token. It then cross-checks the reply
     * against a separate status query, saves the paid purchase as current, and removes the pending
     * entry. Each check throws before anything is saved.
     */
    synchronized Purchase redeemPendingSiteCheckout() throws Exception {
        PendingSiteCheckout pending = loadPendingSiteCheckout();
        if (pending == null || pending.orderId == null || pending.code == null)
            throw new IOException("Aguardando o retorno da compra pelo site.");
        // The idempotency key comes from the pending entry, so retrying a redeem for the same code
        // sends the same key.
        JSONObject value = request("POST", pending.base + "/v1/mobile/site/redeem",
                null, pending.idempotencyKey, new JSONObject()
                        .put("orderId", pending.orderId)
                        .put("code", pending.code)
                        .put("verifier", pending.verifier));
        String checkoutToken = value.optString("checkoutToken");
        // from() accepts only the official base, so for any stored pending entry this resolves to
        // production.
        String expectedEnvironment = "https://checkout-capture.example".equals(pending.base)
                ? "production" : "sandbox";
        // Rejects the reply unless it names the same order and modality, paid status with the paid
        // flag, mobile capture, BRL, the expected environment, a positive amount and a well-formed
        // token.
        if (!pending.orderId.equals(value.optString("orderId")) ||
                !pending.modality.equals(value.optString("modality")) ||
                !"paid".equals(value.optString("status")) ||
                !value.optBoolean("paid", false) ||
                !"mobile".equals(value.optString("captureMode")) ||
                !"BRL".equals(value.optString("currency")) ||
                !expectedEnvironment.equals(value.optString("environment")) ||
                value.optInt("amountCents", 0) < 1 ||
                !validCheckoutToken(checkoutToken))
            throw new IOException("O servidor não confirmou esta compra para captura móvel.");
        JSONObject limits = readLimits(value);
        // The status endpoint, queried with the new token, must agree with the redeem reply on
        // amount, currency and every limit; a difference means the order changed between the two
        // calls.
        Purchase status = checkStatus(pending.base, pending.orderId, checkoutToken);
        // A transfer also needs the server to mark the order as transferred from the web.
        if ("transfer".equals(pending.purpose) && !status.transferredFromWeb)
            throw new IOException("O servidor ainda não identificou esta compra como transferida do site.");
        if (!status.isPaid() || !expectedEnvironment.equals(status.environment) ||
                !pending.modality.equals(status.modality) ||
                status.amountCents != value.getInt("amountCents") ||
                !status.currency.equals(value.getString("currency")) ||
                status.maxDurationSeconds != limits.getInt("maxDurationSeconds") ||
                status.maxScreenshots != limits.getInt("maxScreenshots") ||
                status.videoAllowed != limits.getBoolean("videoAllowed") ||
                status.audioAllowed != limits.optBoolean("audioAllowed", false))
            throw new IOException("O estado da compra mudou entre a transferência e a conferência.");
        // The purchase is saved before the pending entry is removed, so a failure between the two
        // steps leaves both entries and never neither.
        saveVerified(status);
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(SITE_ENTRY)
                .commit())
            throw new IOException("Não foi possível concluir o vínculo da compra no aparelho.");
        return status;
    }

    /**
     * Requires QCK- followed by exactly 14 uppercase hex digits, 18 characters in all; lowercase
     * digits are refused.
     */
    private static boolean validOrderId(String value) {
        return value != null && value.matches("QCK-[A-F0-9]{14}");
    }

    /**
     * 43 url-safe base64 characters, the same shape as the verifier and the challenge.
     */
    private static boolean validReturnCode(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    /**
     * Length 20 to 256 with no space or line break, the same rule checkStatus applies before
     * putting a token in a header.
     */
    private static boolean validCheckoutToken(String value) {
        return value != null && value.length() >= 20 && value.length() <= 256 &&
                value.indexOf('\n') < 0 && value.indexOf('\r') < 0 && value.indexOf(' ') < 0;
    }

    /**
     * Fetches from whatever base baseUrl returns, requires BRL, and builds every entry. One
     * invalid entry throws, so no partial list is returned, and an empty array gives an empty
     * list.
     */
    ArrayList<Modality> catalog(String base) throws Exception {
        JSONObject value = request("GET",
                MobileUploadClient.baseUrl(base) + "/v1/mobile/catalog", null, null, null);
        if (!"BRL".equals(value.optString("currency")))
            throw new IOException("Moeda do catálogo inválida.");
        JSONArray values = value.getJSONArray("modalities");
        ArrayList<Modality> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++)
            result.add(new Modality(values.getJSONObject(index)));
        return result;
    }

    /**
     * Passes only when the readiness endpoint answers with both ready and siteCheckout true.
     * Network errors, HTTP errors and a false flag all end in the same unavailable message.
     */
    void requireSiteBridgeReady(String base) throws Exception {
        base = MobileUploadClient.baseUrl(base);
        if (!base.equals("https://checkout-capture.example"))
            throw new IOException("O pagamento deve usar o serviço móvel oficial deste ambiente.");
        try {
            JSONObject readiness = request("GET",
                    base + "/v1/mobile/site/readyz", null, null, null);
            if (readiness.optBoolean("ready", false) &&
                    readiness.optBoolean("siteCheckout", false))
                return;
        } catch (Exception ignored) {}
        throw new IOException("A compra pelo aplicativo está temporariamente indisponível. Tente mais tarde.");
    }

    /**
     * Exactly four case-sensitive ids; null gives false.
     */
    private static boolean validModality(String value) {
        return "lite".equals(value) || "site".equals(value) ||
                "whatsapp".equals(value) || "instagram".equals(value);
    }

    /**
     * Checks that a server confirmation names a known modality and that limits holds a duration of
     * 1 to 3600, screenshots of at least 0, and a videoAllowed key. It returns the limits object
     * so callers can compare those values.
     */
    private static JSONObject readLimits(JSONObject value) throws Exception {
        if (!validModality(value.optString("modality")))
            throw new IOException("Modalidade ausente na confirmação do servidor.");
        JSONObject limits = value.optJSONObject("limits");
        if (limits == null || limits.optInt("maxDurationSeconds", 0) < 1 ||
                limits.optInt("maxDurationSeconds", 0) > 3600 ||
                limits.optInt("maxScreenshots", -1) < 0 ||
                !limits.has("videoAllowed"))
            throw new IOException("Limites de captura não confirmados pelo servidor.");
        return limits;
    }

    /**
     * Only the current purchase; null when none is stored.
     */
    synchronized Purchase load() throws Exception {
        return loadEntry(ENTRY);
    }

    /**
     * Looks for the order in the current purchase, then in the completed archive, then in the
     * parked archive. Ids that are not 1 to 128 characters of letters, digits and _.:- give null
     * before any archive name is built from them.
     */
    Purchase loadByOrder(String orderId) throws Exception {
        synchronized (this) {
            Purchase current = load();
            if (current != null && orderId != null && orderId.equals(current.orderId)) {
                return current;
            }
            if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}")) return null;
            Purchase completed = loadEntry("completed:" + orderId);
            return completed != null ? completed : loadEntry("parked:" + orderId);
        }
    }

    /**
     * Moves a paid current purchase that can no longer capture into parked: plus the order id, for
     * example when no attempts are left, the count is unknown, or a review is pending. The save
     * comes before clear, so a failed clear leaves a copy in both places rather than in none.
     */
    synchronized void parkExhaustedOrder(String orderId) throws Exception {
        Purchase current = load();
        if (current == null || !orderId.equals(current.orderId) ||
                !current.isPaid() || current.canCapture())
            throw new IOException("Esta compra ainda não pode ser arquivada.");
        saveEntry("parked:" + orderId, current);
        clear();
    }

    /**
     * Looks only at the completed archive; a malformed id gives false.
     */
    synchronized boolean isCompleted(String orderId) throws Exception {
        if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}")) return false;
        return loadEntry("completed:" + orderId) != null;
    }

    /**
     * Archives the current paid purchase under completed: plus the order id and then clears it;
     * the order must match the current one.
     */
    synchronized void completeCurrent(String orderId) throws Exception {
        Purchase current = load();
        if (current == null || !current.isPaid() || !orderId.equals(current.orderId))
            throw new IOException("Compra confirmada não encontrada para este vídeo.");
        saveEntry("completed:" + orderId, current);
        clear();
    }

    /**
     * Stores a server-checked paid purchase as completed even when it is not the current one; the
     * current purchase is cleared only when it is the same order. The customer check runs before
     * anything is written.
     */
    synchronized void archiveVerified(Purchase status) throws Exception {
        if (status == null || !status.isPaid() || status.orderId == null)
            throw new IOException("Pagamento ainda não confirmado.");
        Purchase current = load();
        assertSameCustomer(current, status);
        saveEntry("completed:" + status.orderId, status);
        if (current != null && status.orderId.equals(current.orderId)) {
            clear();
        }
    }

    /**
     * Null when the entry is absent. Any decryption or parsing failure becomes one IOException
     * asking the user to check the order, with the cause kept.
     */
    private Purchase loadEntry(String name) throws Exception {
        try {
            JSONObject value = loadProtected(name);
            if (value == null) return null;
            return Purchase.from(value);
        } catch (Exception error) {
            throw new IOException("Não foi possível abrir a compra protegida neste aparelho. " +
                    "Confira o pedido antes de comprar novamente.", error);
        }
    }

    /**
     * The stored value is base64 of a 12-byte IV, followed by ciphertext and a 16-byte GCM tag, as
     * saveProtected writes it. 28 bytes is that size for empty plaintext, so shorter data cannot
     * be valid. GCM authentication makes doFinal throw on altered data or a different key.
     */
    private JSONObject loadProtected(String name) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String encoded = prefs.getString(name, null);
        if (encoded == null) return null;
        byte[] packed = Base64.decode(encoded, Base64.NO_WRAP);
        if (packed.length < 28) throw new IOException("Dados protegidos inválidos.");
        byte[] iv = new byte[12];
        System.arraycopy(packed, 0, iv, 0, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] decrypted = cipher.doFinal(packed, 12, packed.length - 12);
        return new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
    }

    /**
     * Refreshes the stored purchase from the server. Amount, currency and modality must be
     * unchanged and the customer must still match. The refreshed record is saved back as current.
     */
    synchronized Purchase checkSaved() throws Exception {
        Purchase saved = load();
        if (saved == null || saved.orderId == null)
            throw new IOException("Nenhuma compra iniciada neste aparelho.");
        Purchase current = checkStatus(saved.base, saved.orderId, saved.checkoutToken);
        if (saved.amountCents != current.amountCents || !saved.currency.equals(current.currency) ||
                !saved.modality.equals(current.modality))
            throw new IOException("Preço ou moeda do pedido mudou no servidor. Confira antes de prosseguir.");
        assertSameCustomer(saved, current);
        // checkStatus returns no checkout URL and an empty idempotency key. Those values, along
        // with base, order and token, are therefore taken from the saved record, while status,
        // limits, customer and attempts come from the server.
        current = new Purchase(saved.base, saved.orderId, saved.checkoutToken, saved.checkoutUrl,
                current.status, current.environment, current.currency, current.amountCents,
                saved.idempotencyKey, current.modality, current.maxDurationSeconds,
                current.maxScreenshots, current.videoAllowed, current.audioAllowed,
                current.customer, current.transferredFromWeb,
                current.attemptsRemaining, current.attemptNeedsReview);
        save(current);
        return current;
    }

    /**
     * Validates the order id and token, then reads the order status with the token in the
     * X-Order-Token header. It checks the reply and builds a Purchase without writing anything.
     */
    Purchase checkStatus(String base, String orderId, String token) throws Exception {
        base = MobileUploadClient.baseUrl(base);
        if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}") ||
                token == null || token.length() < 20 || token.length() > 256 ||
                token.indexOf('\n') >= 0 || token.indexOf('\r') >= 0 || token.indexOf(' ') >= 0)
            throw new IOException("Pedido ou código temporário inválido.");
        JSONObject value = request("GET",
                base + "/v1/mobile/orders/" + orderId + "/status", token, null, null);
        String status = value.optString("status");
        // The paid flag must agree with the status; for example, status pending with paid true
        // fails.
        if (!orderId.equals(value.optString("orderId")) ||
                (!"pending".equals(status) && !"paid".equals(status) && !"refunded".equals(status)) ||
                !"BRL".equals(value.optString("currency")) ||
                value.optInt("amountCents", 0) < 1 ||
                "paid".equals(status) != value.optBoolean("paid", false))
            throw new IOException("Resposta de pagamento inválida.");
        JSONObject limits = readLimits(value);
        // The locally known record adds rules. A record marked as transferred needs the server to
        // confirm that flag, and customer data is read from the reply only when the local record
        // already has a customer.
        Purchase current = loadByOrder(orderId);
        if (current != null && current.transferredFromWeb &&
                (!value.has("transferredFromWeb") ||
                        !value.optBoolean("transferredFromWeb", false)))
            throw new IOException("O servidor não informou se esta compra do site pode ser reutilizada no Android.");
        boolean transferredFromWeb = value.optBoolean("transferredFromWeb", false);
        int attemptsRemaining = value.optInt("attemptsRemaining", -1);
        JSONObject attemptReview = value.optJSONObject("attemptReview");
        boolean attemptNeedsReview = attemptReview != null &&
                "needs_review".equals(attemptReview.optString("status"));
        // For a paid or transferred order, attemptsRemaining must be 0 to 3, and attemptReview,
        // when present, must be needs_review. For example, a paid order with 2 attempts and no
        // attemptReview passes, while a missing count (-1) or 4 fails.
        if (("paid".equals(status) || transferredFromWeb) &&
                (attemptsRemaining < 0 || attemptsRemaining > 3 ||
                        (attemptReview != null && !attemptNeedsReview)))
            throw new IOException("O servidor não confirmou o saldo de tentativas deste pedido.");
        MobileCustomer customer = current == null || current.customer == null ? null :
                MobileCustomer.from(value.optJSONObject("customer"));
        Purchase checked = new Purchase(base, orderId, token, null, status, value.optString("environment"),
                value.optString("currency"), value.getInt("amountCents"), "",
                value.getString("modality"), limits.getInt("maxDurationSeconds"),
                limits.getInt("maxScreenshots"), limits.getBoolean("videoAllowed"),
                limits.optBoolean("audioAllowed", false), customer,
                transferredFromWeb, attemptsRemaining, attemptNeedsReview);
        assertSameCustomer(current, checked);
        return checked;
    }

    /**
     * Writes a checked paid purchase as current unless a different order is already stored. The
     * idempotency key is kept from the current record, or a fresh UUID is used when none exists,
     * replacing the empty key from checkStatus.
     */
    synchronized void saveVerified(Purchase checked) throws Exception {
        if (!checked.isPaid()) throw new IOException("Pagamento ainda não confirmado.");
        Purchase current = load();
        if (current != null && current.orderId != null &&
                !current.orderId.equals(checked.orderId))
            throw new IOException("Há outra compra salva neste aparelho. Conclua ou confira essa compra antes de recuperar outra.");
        assertSameCustomer(current, checked);
        save(new Purchase(checked.base, checked.orderId, checked.checkoutToken, checked.checkoutUrl,
                checked.status, checked.environment, checked.currency, checked.amountCents,
                current == null ? UUID.randomUUID().toString() : current.idempotencyKey,
                checked.modality, checked.maxDurationSeconds, checked.maxScreenshots,
                checked.videoAllowed, checked.audioAllowed, checked.customer,
                checked.transferredFromWeb, checked.attemptsRemaining, checked.attemptNeedsReview));
    }

    /**
     * Applies only when a stored record for the same order and base has a customer; then the
     * checked customer must pass sameAs. No stored record, a different order, or no stored
     * customer lets it pass.
     */
    private static void assertSameCustomer(Purchase current, Purchase checked)
            throws IOException {
        if (current != null && current.orderId != null &&
                current.orderId.equals(checked.orderId) &&
                current.base.equals(checked.base) && current.customer != null &&
                !current.customer.sameAs(checked.customer))
            throw new IOException("Os dados do cliente deste pedido não correspondem ao cadastro confirmado.");
    }

    /**
     * Removes only the current purchase and leaves the archives and the pending entry. commit
     * writes synchronously and returns false on failure, which becomes an IOException.
     */
    synchronized void clear() throws IOException {
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(ENTRY).commit())
            throw new IOException("Não foi possível apagar o código temporário da compra.");
    }

    private synchronized void save(Purchase purchase) throws Exception {
        saveEntry(ENTRY, purchase);
    }

    private void saveEntry(String name, Purchase purchase) throws Exception {
        saveProtected(name, purchase.json());
    }

    /**
     * No IV is passed to init, so the cipher generates one, and getIV returns it so it can be
     * stored in front of the ciphertext. commit makes the write synchronous and reports failure.
     */
    private void saveProtected(String name, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] packed = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, packed, 0, iv.length);
        System.arraycopy(encrypted, 0, packed, iv.length, encrypted.length);
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(name, Base64.encodeToString(packed, Base64.NO_WRAP))
                .commit())
            throw new IOException("Não foi possível proteger os dados no aparelho.");
    }

    /**
     * Makes one JSON call with redirects disabled and timeouts of 20 seconds to connect and 30 to
     * read. The token and idempotency key are sent as headers only when they are given. The body,
     * if any, is sent with a fixed length.
     */
    private static JSONObject request(String method, String url, String token, String idempotencyKey,
                                      JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        if (token != null) connection.setRequestProperty("X-Order-Token", token);
        if (idempotencyKey != null) {
            connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        }
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int code = connection.getResponseCode();
            JSONObject value;
            // For status 400 and above the body is read from the error stream, which may be null,
            // and value then stays an empty object.
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                value = new JSONObject();
                if (input != null) {
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the body at 65536 bytes: a body of 65537 bytes throws before the
                        // extra chunk is written.
                        if (raw.size() + read > 65536)
                            throw new IOException("Resposta do servidor grande demais.");
                        raw.write(buffer, 0, read);
                    }
                    // An empty body gives an empty object; a body that is not JSON throws from the
                    // JSONObject constructor.
                    if (raw.size() > 0) {
                        value = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
                    }
                }
            }
            // Only 200 and 201 succeed. The two order codes map to a not-found message, and any
            // other failure reports the HTTP status and the server code, if any.
            if (code != 200 && code != 201) {
                String serverCode = value.optString("code");
                if ("ORDER_NOT_FOUND".equals(serverCode) ||
                        "ORDER_TOKEN_INVALID".equals(serverCode)) {
                    throw new IOException("Pedido ou código temporário não encontrado.");
                }
                throw new IOException("Não foi possível conferir a compra (HTTP " +
                        code + (serverCode.isEmpty() ? "" : ", " + serverCode) + ").");
            }
            return value;
        } finally {
            // Runs on both success and failure, so the connection is released after every call.
            connection.disconnect();
        }
    }

    /**
     * Returns the Keystore key under KEY_ALIAS, or creates a 256-bit AES key limited to GCM
     * without padding. It is static synchronized so two instances cannot create the key at the
     * same time. A newly created key cannot decrypt entries written under an earlier one, so loads
     * of those entries throw.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry existing = store.getEntry(KEY_ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
