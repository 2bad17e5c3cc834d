/*
 * Drives a delivery workflow that survives process restarts: it uploads a captured artifact and
 * its sidecar, then waits for the server's report and downloads it. ensureStarted stores the
 * files, endpoint and order in a private SharedPreferences store and starts a background worker.
 * The worker confirms a paid purchase, uploads the files and validates the receipt, then polls
 * report status until it can download the PDF. Progress lives in the "phase" and "message" keys,
 * which snapshot reads for the UI, so resume or retry can continue the work. Entry points
 * synchronize on the class, and the static thread fields allow at most one delivery worker and one
 * status refresher at a time.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DeliveryWorkflow {
  private static final String STORE = "mobile_delivery_workflow_v1";
  /**
   * Total polling time per run, five minutes; the deadline derived from it is persisted so a
   * resumed run polls only what is left.
   */
  private static final long POLL_WINDOW_MS = 300_000L;
  /**
   * Minimum gap of 30 seconds between background status refreshes once the report is ready.
   */
  private static final long DELIVERY_REFRESH_MS = 30_000L;
  /**
   * Non-null while the delivery thread runs; set in launch and cleared under the class lock in
   * run's finally block.
   */
  private static Thread worker;
  private static Thread statusWorker;
  /**
   * Zero means no refresh has started in this process, which lets the first call through the
   * throttle.
   */
  private static long lastStatusRefreshElapsed;

  private DeliveryWorkflow() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  /**
   * Does nothing if either file is null or a worker is running. For the already stored artifact,
   * it resumes only when sidecar, endpoint and order also match. A different artifact arriving
   * while an earlier one is still uploading or processing resumes the earlier one instead of
   * replacing it. Any failure, including an invalid order id, is stored as phase "error".
   */
  static synchronized void ensureStarted(Context ctx,
                                         File artifact,
                                         File sidecar,
                                         String base,
                                         String orderId) {
    Context app = ctx.getApplicationContext();
    SharedPreferences p = prefs(app);
    if (artifact == null || sidecar == null || worker != null) return;
    try {
      // Canonical paths make the same file reached through different paths compare equal to the
      // stored value.
      String artifactPath = artifact.getCanonicalPath();
      String sidecarPath = sidecar.getCanonicalPath();
      String normalized = MobileUploadClient.baseUrl(base);
      // The order id must be 1 to 128 letters, digits or the characters _ . : - before it is
      // stored or sent anywhere.
      if (orderId == null || !orderId.matches("[A-Za-z0-9_.:-]{1,128}")) {
        throw new IOException("Pedido da captura inválido.");
      }
      if (artifactPath.equals(p.getString("artifact", null))) {
        if (sidecarPath.equals(p.getString("sidecar", null))
            && normalized.equals(p.getString("endpoint", null))
            && orderId.equals(p.getString("orderId", null))) resume(app);
        return;
      }
      String phase = p.getString("phase", "idle");
      if ("uploading".equals(phase) || "processing".equals(phase)) {
        resume(app);
        return;
      }
      // clear() drops the previous run's session, report, pollDeadline and delivery metadata; a
      // failed synchronous commit aborts before any worker starts.
      if (!p.edit().clear()
          .putString("artifact", artifactPath)
          .putString("sidecar", sidecarPath)
          .putString("endpoint", normalized)
          .putString("orderId", orderId)
          .putString("phase", "uploading")
          .putString("message", "Preparando os arquivos para envio...")
          .commit()) throw new IOException("Não foi possível salvar o andamento no aparelho.");
      launch(app);
    } catch (Exception e) {
      setPhase(app, "error", failure(e));
    }
  }

  /**
   * If no worker is running and the phase is "ready", checks that the downloaded report is still a
   * file of at least 5 bytes. If not, the phase drops to "awaiting" so the user downloads it
   * again, and the returned snapshot already reflects that change.
   */
  static synchronized Snapshot snapshot(Context ctx) {
    SharedPreferences p = prefs(ctx);
    if (worker == null && "ready".equals(p.getString("phase", "idle"))) {
      String path = p.getString("report", null);
      File report = path == null ? null : new File(path);
      if (report == null || !report.isFile() || report.length() < 5L) {
        setPhase(ctx, "awaiting",
            "O relatório precisa ser baixado novamente. Toque em Tentar novamente.");
      }
    }
    return new Snapshot(p, worker != null);
  }

  /**
   * Relaunches only phases that represent unfinished work, and keeps the stored pollDeadline.
   */
  static synchronized void resume(Context ctx) {
    if (worker != null) return;
    String phase = prefs(ctx).getString("phase", "idle");
    if ("uploading".equals(phase) || "processing".equals(phase)) launch(ctx.getApplicationContext());
  }

  static synchronized void refreshReadyStatus(Context ctx) {
    if (statusWorker != null || !"ready".equals(prefs(ctx).getString("phase", "idle"))) return;
    long now = SystemClock.elapsedRealtime();
    // Example: last refresh at 100000 ms and now at 120000 ms gives a 20000 ms gap, below 30000,
    // so the call returns.
    if (lastStatusRefreshElapsed > 0
        && now - lastStatusRefreshElapsed < DELIVERY_REFRESH_MS) return;
    // The time is recorded before the thread starts, so a refresh that fails still counts toward
    // the throttle.
    lastStatusRefreshElapsed = now;
    Context app = ctx.getApplicationContext();
    Snapshot seen = new Snapshot(prefs(app), false);
    statusWorker = new Thread(() -> {
      try {
        MobileCheckoutClient client = new MobileCheckoutClient(app);
        MobileCheckoutClient.Purchase purchase = client.loadByOrder(seen.orderId);
        // Status is queried only for a paid purchase with a token whose base equals the stored
        // endpoint.
        if (purchase == null || !purchase.isPaid() || purchase.checkoutToken == null
            || !seen.endpoint.equals(purchase.base)) return;
        MobileReportClient.ReportStatus status = new MobileReportClient(app)
            .status(seen.endpoint, seen.orderId, purchase.checkoutToken);
        if (!status.ready()) return;
        // Phase and order are checked again under the lock because a new capture may have replaced
        // them during the network calls.
        synchronized (DeliveryWorkflow.class) {
          SharedPreferences cur = prefs(app);
          if ("ready".equals(cur.getString("phase", "idle"))
              && seen.orderId.equals(cur.getString("orderId", ""))) saveReportMetadata(cur, status);
        }
      } catch (Exception ignored) {
      } finally {
        synchronized (DeliveryWorkflow.class) { statusWorker = null; }
      }
    }, "torrafen-mobile-delivery-status");
    statusWorker.start();
  }

  /**
   * Phases with nothing to redo (idle, ready, expired) are ignored. Removing pollDeadline gives
   * the new run a fresh five-minute window, and the run restarts from the upload.
   */
  static synchronized void retry(Context ctx) {
    if (worker != null) return;
    SharedPreferences p = prefs(ctx);
    String phase = p.getString("phase", "idle");
    if ("idle".equals(phase) || "ready".equals(phase) || "expired".equals(phase)) return;
    p.edit().remove("pollDeadline").commit();
    setPhase(ctx, "uploading", "Retomando a geração dos arquivos...");
    launch(ctx.getApplicationContext());
  }

  /**
   * Reached only while the caller holds the class lock; the snapshot fixes files, endpoint and
   * order for the whole run.
   */
  private static void launch(Context ctx) {
    Snapshot seen = new Snapshot(prefs(ctx), true);
    worker = new Thread(() -> run(ctx, seen), "torrafen-mobile-delivery");
    worker.start();
  }

  private static void run(Context ctx, Snapshot seen) {
    try {
      if (seen.artifact == null || seen.sidecar == null) throw new IOException(
          "Arquivos da captura não encontrados.");
      MobileCheckoutClient checkout = new MobileCheckoutClient(ctx);
      MobileCheckoutClient.Purchase purchase = checkout.loadByOrder(seen.orderId);
      if (purchase == null || !purchase.isPaid() || purchase.checkoutToken == null
          || !seen.endpoint.equals(purchase.base)) {
        throw new IOException("A compra confirmada não foi encontrada neste aparelho. Recupere o pedido para continuar.");
      }

      // Upload progress messages update the stored message while the phase stays "uploading"; the
      // receipt must name this order.
      String sessionId = receiptSession(new MobileUploadClient(ctx).uploadLatest(
          seen.artifact, seen.sidecar, seen.endpoint, seen.orderId, purchase.checkoutToken,
          message -> setPhase(ctx, "uploading", message)).receipt, seen.orderId);
      SharedPreferences p = prefs(ctx);
      if (!p.edit().putString("sessionId", sessionId).commit()) {
        throw new IOException("Não foi possível salvar o recibo da sessão.");
      }
      // Marks the order as consumed in the upload configuration store, and aborts the run if that
      // write fails.
      if (!ctx.getSharedPreferences("mobile_upload_config_v1", Context.MODE_PRIVATE).edit()
          .putString("consumedOrder", seen.orderId).commit()) {
        throw new IOException("Não foi possível salvar a confirmação de envio.");
      }
      // The verified status is archived only when checkout does not already report the order as
      // completed.
      if (!checkout.isCompleted(seen.orderId)) {
        checkout.archiveVerified(checkout.checkStatus(seen.endpoint, seen.orderId, purchase.checkoutToken));
      }

      setPhase(ctx, "processing", "Arquivos recebidos e conferidos. Gerando o relatório...");
      // An existing deadline is reused, so a run resumed after a restart polls only the remaining
      // time.
      long deadline = p.getLong("pollDeadline", 0L);
      if (deadline == 0L) {
        deadline = System.currentTimeMillis() + POLL_WINDOW_MS;
        p.edit().putLong("pollDeadline", deadline).commit();
      }
      long remaining = deadline - System.currentTimeMillis();
      // Example: deadline 120 s away gives a 120000 ms window; a past deadline gives 0, so the
      // loop is skipped and the phase becomes "awaiting". Clamping to POLL_WINDOW_MS bounds the
      // window if the wall clock moved backwards.
      long windowMs = Math.max(0L, Math.min(POLL_WINDOW_MS, remaining));
      // The loop is timed with elapsedRealtime so wall-clock changes during the run cannot stretch
      // or cut it.
      long until = SystemClock.elapsedRealtime() + windowMs;
      MobileReportClient report = new MobileReportClient(ctx);
      while (SystemClock.elapsedRealtime() < until) {
        MobileReportClient.ReportStatus status = report.status(
            seen.endpoint, seen.orderId, purchase.checkoutToken);
        saveReportMetadata(p, status);
        if (status.expired()) {
          setPhase(ctx, "expired", new MobileReportClient.ReportExpiredException().getMessage());
          return;
        }
        if (status.ready()) {
          setPhase(ctx, "processing", "Relatório gerado. Baixando o PDF...");
          File downloaded = report.download(seen.endpoint, seen.orderId, purchase.checkoutToken);
          // Report path and "ready" phase are committed together, so snapshot never sees "ready"
          // without a path.
          if (!p.edit().putString("report", downloaded.getAbsolutePath())
              .putString("phase", "ready")
              .putString("message", "Arquivos e relatório prontos para abrir.")
              .commit()) {
            throw new IOException("O PDF foi salvo, mas não foi possível salvar o andamento.");
          }
          return;
        }
        // A non-empty errorCode is appended in parentheses to the message.
        if ("failed".equals(status.status)) throw new IOException(
            "O servidor não concluiu a geração do relatório"
                + (status.errorCode.isEmpty() ? "." : " (" + status.errorCode + ").")
        );
        setPhase(ctx, "processing", "pending".equals(status.status)
            ? "Arquivos recebidos. Aguardando a geração do relatório..."
            : "not_started".equals(status.status)
            ? "Arquivos recebidos. Aguardando o início do processamento..."
            : "Gerando o relatório da captura...");
        long left = until - SystemClock.elapsedRealtime();
        // Polls every 5 seconds, or sooner when less time remains.
        if (left > 0) Thread.sleep(Math.min(5_000L, left));
      }
      setPhase(ctx, "awaiting", "Os arquivos foram enviados. O servidor ainda está gerando o relatório. Toque em Tentar novamente para consultar.");
    } catch (Exception e) {
      // Restores the interrupt flag that Thread.sleep cleared.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      if (e instanceof MobileReportClient.ReportExpiredException) {
        setPhase(ctx, "expired", e.getMessage());
      } else setPhase(ctx, "error", failure(e));
    } finally {
      // Cleared under the lock so it pairs with the worker checks in the synchronized entry
      // points.
      synchronized (DeliveryWorkflow.class) { worker = null; }
    }
  }

  private static synchronized void setPhase(Context ctx, String phase, String message) {
    prefs(ctx).edit().putString("phase", phase).putString("message", message).commit();
  }

  /**
   * A failed commit throws; in run this becomes phase "error", in the status refresh it is
   * swallowed.
   */
  private static void saveReportMetadata(SharedPreferences p, MobileReportClient.ReportStatus status)
      throws IOException {
    if (!p.edit()
        .putString("deliveryStatus", status.deliveryStatus)
        .putString("recipientMasked", status.recipientMasked)
        .putString("reportReadyAtUtc", status.reportReadyAtUtc)
        .putString("availableUntilUtc", status.availableUntilUtc)
        .putInt("availabilityDays", status.availabilityDays)
        .putBoolean("downloadAvailable", status.downloadAvailable)
        .putBoolean("downloadExpired", status.downloadExpired)
        .commit()) throw new IOException("Não foi possível salvar os dados de disponibilidade da entrega.");
  }

  /**
   * Accepts a receipt of 2 to 131072 bytes whose JSON orderId equals the order and whose sessionId
   * is 36 hex digits or hyphens.
   */
  private static String receiptSession(File receipt, String orderId) throws Exception {
    if (!receipt.isFile() || receipt.length() < 2 || receipt.length() > 131_072L) {
      throw new IOException("Recibo do servidor inválido.");
    }
    byte[] bytes = new byte[(int) receipt.length()];
    try (FileInputStream in = new FileInputStream(receipt)) {
      int off = 0;
      // read may return fewer bytes than asked, so it loops until the buffer is full; end of
      // stream before then means the file shrank.
      while (off < bytes.length) {
        int r = in.read(bytes, off, bytes.length - off);
        if (r < 0) throw new IOException("Recibo incompleto.");
        off += r;
      }
    }
    JSONObject receiptJson = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    String sessionId = receiptJson.optString("sessionId");
    if (!orderId.equals(receiptJson.optString("orderId"))
        || !sessionId.matches("[0-9a-fA-F-]{36}"))
      throw new IOException("Recibo de outra sessão.");
    return sessionId;
  }

  /**
   * Falls back to a generic connection or processing text when the exception has no message.
   */
  private static String failure(Exception e) {
    String message = e.getMessage();
    return "Não foi possível concluir: " + (message == null
        ? "falha de conexão ou processamento" : message)
        + " Seus arquivos originais foram preservados. Toque em Tentar novamente.";
  }

  /**
   * Copy of the stored values at one moment. Missing strings default to empty, phase to "idle" and
   * deliveryStatus to "unknown"; active comes from the caller.
   */
  static final class Snapshot {
    final String phase;
    final String message;
    final String endpoint;
    final String orderId;
    final String sessionId;
    final String deliveryStatus;
    final String recipientMasked;
    final String availableUntilUtc;
    final File artifact;
    final File sidecar;
    final File report;
    final boolean active;

    private Snapshot(SharedPreferences p, boolean active) {
      phase = p.getString("phase", "idle");
      message = p.getString("message", "");
      endpoint = p.getString("endpoint", "");
      orderId = p.getString("orderId", "");
      sessionId = p.getString("sessionId", "");
      deliveryStatus = p.getString("deliveryStatus", "unknown");
      recipientMasked = p.getString("recipientMasked", "");
      availableUntilUtc = p.getString("availableUntilUtc", "");
      artifact = file(p.getString("artifact", null));
      sidecar = file(p.getString("sidecar", null));
      report = file(p.getString("report", null));
      this.active = active;
    }

    private static File file(String path) {
      // An absent or empty stored path yields null rather than a File.
      return path == null || path.isEmpty() ? null : new File(path);
    }
  }
}
