/*
 * Runs one screen capture session as a foreground service, either recording H.264 video
 * (optionally with internal playback audio) or, in the "lite" modality, saving PNG copies of the
 * latest screen frame on demand. An Intent with the START action reads the consent result and
 * limits, prepares the session directory and sinks in begin, and then activates the virtual
 * display. Tracked sessions activate only after a background server call confirms the start.
 * Snapshot requests run a 3 s countdown on the main-thread handler. finish tears everything down
 * and hands off to writeBundle, which writes manifest.json, an uncompressed zip and a JSON
 * sidecar, while progress goes to a ResultReceiver and to a lifecycle snapshot in
 * SharedPreferences.
 */
package br.com.torrafen.capture;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most session state is read and written on the main-thread handler. In images mode, frame
 * handling and bundling run on a separate HandlerThread, and the paid-start, paid-cancel and video
 * bundling steps run on plain threads that post their results back to the main handler. The static
 * activeService lets callers in the same process reach the live instance.
 */
public final class CaptureService extends Service {
    /**
     * Action of the notification's Finalizar/Cancelar button, which opens MainActivity rather than
     * stopping the service directly.
     */
    public static final String ACTION_FINISH_CAPTURE = "capture.finishAndReturn";
    /**
     * Action sent to MainActivity once finishing begins, both by the automatic return and by the
     * result notification.
     */
    public static final String ACTION_SHOW_GENERATION = "capture.showGeneration";
    private static final String CHANNEL = "capture";
    public static final String EXTRA_ENDPOINT = "capture.endpoint";
    public static final String EXTRA_LOCAL_SESSION_ID = "capture.localSessionId";
    public static final String EXTRA_ORDER_ID = "capture.orderId";
    /**
     * Boolean extra; it is ignored for the "lite" modality, because images mode never records
     * audio.
     */
    public static final String INCLUDE_INTERNAL_AUDIO = "capture.includeInternalAudio";
    /**
     * SharedPreferences file and key holding the last JSON written by publishState and read back
     * by snapshot(context).
     */
    private static final String LIFECYCLE_PREFS = "capture_lifecycle_v1";
    private static final String LIFECYCLE_SNAPSHOT = "snapshot";
    /**
     * Requested duration limit; onStartCommand clamps it to between 1 s and the modality's
     * maximum.
     */
    public static final String MAX_DURATION_MS = "capture.maxDurationMs";
    public static final String MAX_SCREENSHOTS = "capture.maxScreenshots";
    /**
     * Ceiling for the whole bundle (manifest, video and images), checked in writeBundle before the
     * zip is written.
     */
    private static final long MAX_SESSION_BYTES = 1024L * 1024L * 1024L;
    public static final String MODALITY = "capture.modality";
    public static final String MODE = "capture.mode";
    public static final String RESULT_CODE = "resultCode";
    public static final String RESULT_DATA = "resultData";
    public static final String RESULT_RECEIVER = "capture.resultReceiver";
    /**
     * Service action that asks for a screenshot after SNAPSHOT_DELAY_MS; the notification's
     * Capturar tela button and the floating controls both use it.
     */
    public static final String SNAPSHOT = "capture.snapshot";
    private static final long SNAPSHOT_DELAY_MS = 3_000L;
    public static final String START = "capture.start";
    public static final String STOP = "capture.stop";
    public static final String TARGET_APP = "capture.targetApp";
    public static final String TARGET_URL = "capture.targetUrl";
    /**
     * 800 MiB cap on original.mp4; it is passed to setMaxFileSize and also drives the bitrate
     * formula in begin.
     */
    private static final long VIDEO_BUDGET_BYTES = 800L * 1024L * 1024L;
    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this instance;
     * volatile so that static readers on other threads see the current value.
     */
    private static volatile CaptureService activeService;

    /**
     * Returns the persisted lifecycle JSON, or null when nothing was written yet or the text does
     * not parse. It reads SharedPreferences, not the live instance, so it still answers after the
     * service has stopped.
     */
    public static JSONObject snapshot(final Context context) {
        final String text = context.getSharedPreferences(LIFECYCLE_PREFS, MODE_PRIVATE)
                .getString(LIFECYCLE_SNAPSHOT, null);
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * True only while recording or finishing. A tracked session that is still waiting for server
     * confirmation has both flags false, so it reports false.
     */
    public static boolean isRunning() {
        final CaptureService service = activeService;
        return service != null && (service.recording || service.stopping);
    }

    /**
     * Lets an activity end the session directly. activityReturning is set first so that
     * returnToGeneration does not launch MainActivity again on top of the caller. It returns false
     * when no service instance exists. The main-thread check matters because finish reads and
     * writes state that otherwise only the main handler touches.
     */
    public static boolean finishFromActivity(final Context context) {
        final CaptureService service = activeService;
        if (service == null) return false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Finalize a captura na thread principal.");
        }
        service.activityReturning = true;
        service.finish("usuario");
        return true;
    }
    /**
     * Main-looper handler used for timers, the projection callback and every result posted back
     * from worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Entries are added by resizeCapture and copied into the manifest's events array as
     * capture_resized.
     */
    private final List<JSONObject> resizeEvents = new ArrayList<>();
    /**
     * Video mode only: each entry is a requested frame position, and the frames are extracted from
     * the finished video later.
     */
    private final List<JSONObject> screenshotMarkers = new ArrayList<>();
    /**
     * Images mode only: it is appended on the image thread and read by writeBundle, which in this
     * mode also runs on the image thread.
     */
    private final List<JSONObject> imageRecords = new ArrayList<>();
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private ImageReader imageReader;
    /**
     * Newest frame delivered by the ImageReader, kept open so a snapshot can copy it; replaced and
     * closed on the image thread, and closed by the bundle step.
     */
    private Image latestImage;
    private File video;
    private File sessionDirectory;
    private ResultReceiver resultReceiver;
    private String sessionId;
    private String orderId;
    private String endpoint;
    /**
     * Monotonic start and end times in nanoseconds; start stays 0 until activateCapture, and end
     * stays 0 until finish.
     */
    private long startedElapsedNs;
    private long endedElapsedNs;
    private long maxDurationMs;
    private String modality = "site";
    private int maxScreenshots = 50;
    /**
     * Volatile because the image thread writes it and the main thread reads it for counts and
     * notifications.
     */
    private volatile int imageCount;
    private String targetUrl;
    private String targetApp;
    private String startedAt;
    private String endedAt;
    private String endReason;
    private File artifact;
    /**
     * Canvas size is fixed at begin and sizes the recorder and the reader; the projected size
     * tracks the virtual display after resizes.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int projectedWidth;
    private int projectedHeight;
    private int densityDpi;
    private int videoBitrate;
    /**
     * These three flags are volatile because they are read from image-thread and recorder
     * callbacks as well as on the main thread.
     */
    private volatile boolean recording;
    private volatile boolean stopping;
    private volatile boolean snapshotPending;
    /**
     * True for the "lite" modality: PNG frames instead of video, with no recorder or audio.
     */
    private boolean imagesOnly;
    /**
     * Set once by signalReady; queueSnapshot refuses requests until it is true.
     */
    private boolean readySignalled;
    private boolean includeInternalAudio;
    private PlaybackAudioRecorder playbackAudio;
    private JSONObject audioDescription;
    /**
     * When true, returnToGeneration does nothing, so MainActivity is not launched a second time.
     */
    private boolean activityReturning;
    /**
     * Set when the START Intent carries a local session id; such a session needs server
     * confirmation before capture and cancellation if it is aborted.
     */
    private boolean attemptTrackedCapture;
    /**
     * True while the server start call is in flight; finish leaves cancellation to that call's
     * callback during this window.
     */
    private boolean startPending;
    /**
     * True once the server confirmed the start; finish then decides between sending "voluntary"
     * and sending nothing.
     */
    private boolean startAcknowledged;
    /**
     * True once activateCapture succeeded, which selects the full finishing path over
     * abortBeforeRecording.
     */
    private boolean recordingEverStarted;
    /**
     * Guards abortBeforeRecording so it only deletes a session directory created by this run.
     */
    private boolean newSessionDirectoryCreated;
    private FloatingCaptureControls floatingControls;
    private HandlerThread imageThread;
    private Handler imageHandler;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Main-thread time limit. In video mode the recorder's own max-duration event can also end the
     * session; in images mode only this timer does.
     */
    private final Runnable durationLimit = () -> finish("limite_de_tempo");
    /**
     * Stored as a field so finish can cancel a pending countdown with removeCallbacks.
     */
    private final Runnable snapshotReady = this::recordSnapshot;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here, before any start command arrives, so finishFromActivity can reach the
        // instance as soon as it exists.
        activeService = this;
        // The channel must exist before startForeground posts the notification with id 1 on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Captura de tela", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null Intent arrives only on a system restart; START_NOT_STICKY on every return keeps
        // such restarts from recording.
        if (intent == null) return START_NOT_STICKY;
        // Snapshot and stop actions are handled at any time; queueSnapshot and finish apply their
        // own guards.
        if (SNAPSHOT.equals(intent.getAction())) {
            queueSnapshot();
            return START_NOT_STICKY;
        }
        if (STOP.equals(intent.getAction())) {
            finish("usuario");
            return START_NOT_STICKY;
        }
        // A second START while a projection exists or a session is running or finishing is
        // ignored, so one service instance never holds two sessions.
        if (!START.equals(intent.getAction()) || projection != null || recording || stopping) return START_NOT_STICKY;

        // API 33 added the typed getter; older versions use the untyped one.
        resultReceiver = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(RESULT_RECEIVER, ResultReceiver.class)
                : intent.getParcelableExtra(RESULT_RECEIVER);
        final SharedPreferences preferences =
                getSharedPreferences("mobile_upload_config_v1", MODE_PRIVATE);
        orderId = intent.getStringExtra(EXTRA_ORDER_ID);
        endpoint = intent.getStringExtra(EXTRA_ENDPOINT);
        // Missing or empty extras fall back to values stored in the mobile_upload_config_v1
        // preferences, which may also be absent and leave null.
        if (orderId == null || orderId.isEmpty()) {
            orderId = preferences.getString("orderId", null);
        }
        if (endpoint == null || endpoint.isEmpty()) {
            endpoint = preferences.getString("endpoint", null);
        }
        modality = intent.getStringExtra(MODALITY);
        targetUrl = intent.getStringExtra(TARGET_URL);
        targetApp = intent.getStringExtra(TARGET_APP);
        // Any unknown or missing modality becomes "site", so imagesOnly is true only for an
        // explicit "lite".
        if (!"lite".equals(modality) && !"site".equals(modality)
                && !"whatsapp".equals(modality) && !"instagram".equals(modality)) {
            modality = "site";
        }
        imagesOnly = "lite".equals(modality);
        // Set here so that a failure inside begin before its own assignment still routes finish to
        // the abort path.
        attemptTrackedCapture = intent.getStringExtra(EXTRA_LOCAL_SESSION_ID) != null;
        includeInternalAudio = !imagesOnly
                && intent.getBooleanExtra(INCLUDE_INTERNAL_AUDIO, false);
        // Caps by modality: lite 15 min, site 30 min, whatsapp and instagram 60 min.
        final long publicMaximum = imagesOnly ? 15 * 60_000L
                : "site".equals(modality) ? 30 * 60_000L : 60 * 60_000L;
        // Example for whatsapp: a request of 5,400,000 ms is cut to 3,600,000; a request of 0
        // becomes 1,000; a missing extra yields the cap itself.
        maxDurationMs = Math.max(1_000L, Math.min(publicMaximum,
                intent.getLongExtra(MAX_DURATION_MS, publicMaximum)));
        // Same clamping for images: lite allows 1 to 10 and the other modalities 1 to 50;
        // requesting 0 gives 1.
        maxScreenshots = Math.max(1, Math.min(imagesOnly ? 10 : 50,
                intent.getIntExtra(MAX_SCREENSHOTS, imagesOnly ? 10 : 50)));

        // The service enters the foreground with the media-projection type before begin asks
        // MediaProjectionManager for the projection.
        startForeground(1, captureNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        try {
            begin(intent);
            // Tracked sessions wait for the server before activating. Untracked video sessions are
            // ready at once; images mode becomes ready on its first received frame.
            if (attemptTrackedCapture) {
                requestPaidAttemptStart();
            } else if (!imagesOnly) {
                signalReady();
            }
        } catch (final Exception error) {
            logError(error);
            notifyResult(Activity.RESULT_CANCELED, "failed",
                    "Não foi possível iniciar a captura. "
                            + (error.getMessage() == null ? "" : error.getMessage()));
            finish("falha_ao_iniciar");
        }
        return START_NOT_STICKY;
    }

    /**
     * Built afresh from the current flags on every update, so the title, counter, countdown hint
     * and buttons follow the session state.
     */
    private Notification captureNotification() {
        // Request codes 1 and 2, together with the content intent's code 0, keep the three
        // PendingIntents distinct; FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
        final PendingIntent open = PendingIntent.getActivity(this, 1,
                generationIntent(ACTION_FINISH_CAPTURE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent snapshot = PendingIntent.getService(this, 2,
                new Intent(this, CaptureService.class).setAction(SNAPSHOT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(!recording
                        ? "TORRAFEN Mobile: preparando captura"
                        : imagesOnly
                                ? "TORRAFEN Mobile: captura de imagens"
                                : "TORRAFEN Mobile: gravação em andamento")
                .setContentText(!recording
                        ? "Aguardando confirmação para iniciar."
                        : "Imagens: " + screenshotCount()
                                + "/" + maxScreenshots
                                + (snapshotPending ? " · captura em 3 s" : ""))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true);
        // Screenshots can only be requested while recording, so the button is added only then.
        if (recording) {
            builder.addAction(android.R.drawable.ic_menu_camera, "Capturar tela", snapshot);
        }
        // The same PendingIntent serves as Finalizar while recording and as Cancelar before
        // activation.
        builder.addAction(android.R.drawable.ic_media_pause,
                recording ? "Finalizar" : "Cancelar", open);
        // The chronometer start is derived from the monotonic clock. Example: started 90,000 ms
        // ago gives setWhen(now - 90,000), and the system counter shows 1:30 and keeps counting.
        if (startedElapsedNs > 0L) {
            final long elapsedMs = Math.max(0L,
                    (SystemClock.elapsedRealtimeNanos() - startedElapsedNs) / 1_000_000L);
            builder.setWhen(System.currentTimeMillis() - elapsedMs)
                    .setUsesChronometer(true);
        }
        return builder.build();
    }

    /**
     * Images mode counts saved PNGs; video mode counts requested markers, whose frames do not
     * exist until the bundle is built.
     */
    private int screenshotCount() {
        return imagesOnly ? imageCount : screenshotMarkers.size();
    }

    /**
     * Reposts with id 1, which replaces the foreground notification in place.
     */
    private void updateNotification() {
        getSystemService(NotificationManager.class).notify(1, captureNotification());
    }

    /**
     * Runs at most once per session. In images mode every frame posts this call, and
     * readySignalled turns all but the first into no-ops. Result code 1 tells the receiver that
     * capture is live.
     */
    private void signalReady() {
        if (readySignalled || stopping) return;
        readySignalled = true;
        publishState("recording", null);
        updateNotification();
        showFloatingControls();
        notifyResult(1, imagesOnly ? "capturing_images" : "recording", null);
    }

    /**
     * Floating controls need the overlay permission. Without it, or when show() fails, the user is
     * told to use the notification buttons (result code 5). The controls are created once, with
     * the start time in milliseconds as the timer base.
     */
    private void showFloatingControls() {
        if (stopping || !recording) return;
        if (!Settings.canDrawOverlays(this)) {
            overlayUnavailable();
            return;
        }
        if (floatingControls == null) {
            floatingControls = new FloatingCaptureControls(this, startedElapsedNs / 1_000_000L,
                    maxDurationMs, maxScreenshots, imagesOnly, this::queueSnapshot,
                    () -> finish("usuario"));
        }
        floatingControls.updateCount(screenshotCount());
        if (!floatingControls.show()) overlayUnavailable();
    }

    private void overlayUnavailable() {
        Toast.makeText(this, "Controles disponíveis na notificação do TORRAFEN.", Toast.LENGTH_LONG).show();
        notifyResult(5, "overlay_unavailable",
                "Os botões estão na notificação do TORRAFEN. Ative Sobrepor a outros apps para mostrar os controles sobre a tela.");
    }

    /**
     * Delayed re-show after a snapshot; it is skipped when another snapshot is already pending or
     * the session has ended.
     */
    private void restoreFloatingControls(final long delayMs) {
        handler.postDelayed(() -> {
            if (stopping || !recording || snapshotPending || floatingControls == null) return;
            floatingControls.updateCount(screenshotCount());
            floatingControls.show();
        }, delayMs);
    }

    /**
     * Rejections use result code 4 with a specific status; acceptance uses code 3,
     * "snapshot_scheduled", and fires recordSnapshot after SNAPSHOT_DELAY_MS.
     */
    private void queueSnapshot() {
        if (!recording || stopping || !readySignalled) {
            notifyResult(4, "snapshot_unavailable", "Inicie a captura antes de registrar uma imagem.");
            return;
        }
        if (snapshotPending) {
            notifyResult(4, "snapshot_pending", "Uma captura de tela já está em andamento.");
            return;
        }
        // Example: in lite with maxScreenshots 10, the eleventh request stops here with
        // "snapshot_limit".
        if (screenshotCount() >= maxScreenshots) {
            Toast.makeText(this, "Limite de imagens desta modalidade atingido.", Toast.LENGTH_SHORT)
                    .show();
            notifyResult(4, "snapshot_limit", "Limite de imagens desta modalidade atingido.");
            return;
        }
        // Pending is set before the notification update so that the content text shows the
        // countdown hint.
        snapshotPending = true;
        updateNotification();
        // The overlay stays hidden through the countdown; snapshotSaved or the failure paths bring
        // it back through restoreFloatingControls.
        if (floatingControls != null) floatingControls.hide();
        Toast.makeText(this, "Captura em 3 segundos. Deixe o conteúdo na tela.",
                Toast.LENGTH_SHORT).show();
        notifyResult(3, "snapshot_scheduled", null);
        handler.postDelayed(snapshotReady, SNAPSHOT_DELAY_MS);
    }

    /**
     * The offset is taken when the countdown fires, not when it was requested. Example: fired
     * 12,345,678,901 ns after start gives offsetMs 12,345.
     */
    private void recordSnapshot() {
        if (!recording || stopping) {
            snapshotPending = false;
            return;
        }
        final long offsetMs = Math.max(0L,
                (SystemClock.elapsedRealtimeNanos() - startedElapsedNs) / 1_000_000L);
        final String deviceTime = Instant.now().toString();
        if (imagesOnly) {
            // PNG work runs on the image thread, the only thread that replaces latestImage, so the
            // frame cannot be closed while it is being copied.
            imageHandler.post(() -> {
                Bitmap bitmap = null;
                try {
                    if (latestImage == null) throw new IOException("Nenhum quadro da tela foi recebido.");
                    bitmap = ScreenshotRenderer.copyImage(latestImage, canvasWidth, canvasHeight);
                    final File imagesDirectory = new File(sessionDirectory, "screenshots");
                    if (!imagesDirectory.exists() && !imagesDirectory.mkdirs()) {
                        throw new IOException("Não foi possível criar a pasta de imagens.");
                    }
                    // Files are numbered from the record count. Example: with two images saved,
                    // the next file is 0003.png.
                    final File image = new File(imagesDirectory,
                            String.format(Locale.ROOT, "%04d.png", imageRecords.size() + 1));
                    final JSONObject record = ScreenshotRenderer.savePng(bitmap, image);
                    // The absolute file entry is replaced by a path relative to the session
                    // directory; writeBundle uses that path both as the zip entry name and to find
                    // the file.
                    record.remove("file");
                    record.put("path", "screenshots/" + image.getName());
                    record.put("offsetMs", offsetMs).put("deviceTime", deviceTime)
                            .put("source", "screen_frame");
                    imageRecords.add(record);
                    // The count is updated only after the record is stored, so a failed save
                    // leaves the limit unaffected.
                    imageCount = imageRecords.size();
                    // UI feedback goes back to the main thread, where snapshotPending and the
                    // controls are handled.
                    handler.post(() -> snapshotSaved(false));
                } catch (final Exception error) {
                    logError(error);
                    handler.post(() -> {
                        snapshotPending = false;
                        if (!stopping) updateNotification();
                        restoreFloatingControls(250L);
                        notifyResult(4, "snapshot_failed",
                                "Não foi possível salvar esta imagem. Tente novamente.");
                    });
                } finally {
                    // The bitmap is recycled on success and on failure.
                    if (bitmap != null) bitmap.recycle();
                }
            });
            return;
        }
        // Video mode stores only the timing marker here; renderVideoFrames extracts the actual
        // frame when the bundle is built.
        try {
            screenshotMarkers.add(new JSONObject()
                    .put("offsetMs", offsetMs).put("deviceTime", deviceTime));
            snapshotSaved(true);
        } catch (final Exception error) {
            snapshotPending = false;
            logError(error);
            restoreFloatingControls(500L);
            notifyResult(4, "snapshot_failed", "Não foi possível marcar esta imagem.");
        }
    }

    /**
     * Clears the countdown, refreshes the notification and re-shows the controls. The Toast for
     * video markers is delayed 250 ms, and the count is captured before posting so the message
     * shows the value at save time.
     */
    private void snapshotSaved(final boolean markedOnVideo) {
        snapshotPending = false;
        if (!stopping) updateNotification();
        restoreFloatingControls(markedOnVideo ? 500L : 250L);
        final int total = screenshotCount();
        handler.postDelayed(() -> Toast.makeText(this,
                        "Imagem " + total + "/" + maxScreenshots
                                + (markedOnVideo ? " marcada no vídeo." : " salva."),
                        Toast.LENGTH_SHORT).show(),
                markedOnVideo ? 250L : 0L);
        notifyResult(3, markedOnVideo ? "snapshot_queued" : "snapshot_saved", null);
    }

    /**
     * Prepares everything short of capturing: it checks the audio permission, creates the session
     * directory, obtains the projection, sizes the canvas and builds the sink. Activation waits
     * here only for tracked sessions, which requestPaidAttemptStart activates later.
     */
    private void begin(final Intent intent) throws Exception {
        if (includeInternalAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("Autorize o áudio interno antes de iniciar ou escolha explicitamente continuar sem áudio.");
        }
        // App-specific external Movies directory; a null result means external storage is
        // unavailable.
        final File movies = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (movies == null) throw new IOException("Armazenamento indisponível");
        final File sessions = new File(movies, "sessions");
        if (!sessions.exists() && !sessions.mkdirs()) throw new IOException("Não foi possível criar pasta");
        final String existingSession = intent.getStringExtra(EXTRA_LOCAL_SESSION_ID);
        // Only the canonical 8-4-4-4-12 hex UUID form is accepted, so the id used in directory and
        // zip names contains only hex digits and hyphens.
        if (existingSession != null && !existingSession.matches(
                "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            throw new IOException("Identificação da captura reservada inválida.");
        }
        attemptTrackedCapture = existingSession != null;
        sessionId = existingSession == null ? UUID.randomUUID().toString() : existingSession;
        sessionDirectory = new File(sessions, "session-" + sessionId);
        // mkdirs returns false when the directory already exists, so reusing a session id that has
        // a directory fails here. The created flag is set only after this succeeds.
        if (!sessionDirectory.mkdirs()) throw new IOException("Não foi possível criar a sessão");
        newSessionDirectoryCreated = true;
        // The zip sits beside the session directory in sessions/, not inside it.
        artifact = new File(sessions, "session-" + sessionId + ".zip");
        if (!imagesOnly) video = new File(sessionDirectory, "original.mp4");

        // Consent result forwarded from the screen-capture permission activity; anything but
        // RESULT_OK or missing data stops the start.
        final int resultCode = intent.getIntExtra(RESULT_CODE, 0);
        final Intent data = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(RESULT_DATA, Intent.class)
                : intent.getParcelableExtra(RESULT_DATA);
        if (resultCode != Activity.RESULT_OK || data == null) {
            throw new IllegalArgumentException("Autorização ausente");
        }
        projection = getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data);
        // System stops and content resizes are posted to the main handler so they are serialized
        // with the rest of the session state.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                handler.post(() -> finish("captura_interrompida_pelo_sistema"));
            }

            @Override
            public void onCapturedContentResize(final int width, final int height) {
                // onCapturedContentResize is only acted on from API 34; older versions use the
                // DisplayListener registered in activateCapture.
                if (Build.VERSION.SDK_INT >= 34) {
                    handler.post(() -> resizeCapture(width, height));
                }
            }

        }, handler);

        // Both canvas and projected size start at the full screen size, and the canvas keeps that
        // value for the whole session.
        final Point screen = screenSize();
        canvasWidth = screen.x;
        canvasHeight = screen.y;
        projectedWidth = canvasWidth;
        projectedHeight = canvasHeight;
        densityDpi = getResources().getConfiguration().densityDpi;
        // Images mode uses its own looper so PNG encoding and frame swaps stay off the main
        // thread.
        if (imagesOnly) {
            imageThread = new HandlerThread("torrafen-screen-images");
            imageThread.start();
            imageHandler = new Handler(imageThread.getLooper());
            // Up to three buffers; holding only the newest image open leaves room for
            // acquireLatestImage to keep taking frames.
            imageReader = ImageReader.newInstance(canvasWidth, canvasHeight,
                    PixelFormat.RGBA_8888, 3);
            imageReader.setOnImageAvailableListener(reader -> {
                try {
                    final Image image = reader.acquireLatestImage();
                    if (image == null) return;
                    // Closing the previous frame before replacing it releases its buffer back to
                    // the reader.
                    if (latestImage != null) latestImage.close();
                    latestImage = image;
                    handler.post(this::signalReady);
                } catch (final Exception error) {
                    // Errors while shutting down are expected and ignored; other failures end the
                    // session as falha_ao_receber_imagem.
                    if (stopping) return;
                    logError(error);
                    handler.post(() -> finish("falha_ao_receber_imagem"));
                }
            }, imageHandler);
        } else {
            // MediaRecorder needs this order: source, output format, encoder, then size, rate,
            // limits and output file, and prepare last.
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(canvasWidth, canvasHeight);
            recorder.setVideoFrameRate(30);
            // The int cast is safe here because the longest allowed duration is 3,600,000 ms.
            recorder.setMaxDuration((int) maxDurationMs);
            // Bitrate chosen so the whole duration fits in 90 % of the video budget.
            videoBitrate = (int) Math.max(256_000L,
                    Math.min(Math.min(12_000_000L, (long) canvasWidth * canvasHeight * 5L),
                            (VIDEO_BUDGET_BYTES * 9L / 10L * 8L * 1_000L) / maxDurationMs));
            // Example for a 1080x2400 screen at 30 minutes: the pixel term 12,960,000 is capped at
            // 12,000,000, and the budget term is 754,974,720 bytes × 8 × 1,000 / 1,800,000 ≈
            // 3,355,443 bps, which is used. At 1 minute the budget term is far larger and the 12
            // Mbps cap wins.
            recorder.setVideoEncodingBitRate(videoBitrate);
            // Reaching this size raises MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, which ends the
            // session as limite_do_gravador.
            recorder.setMaxFileSize(VIDEO_BUDGET_BYTES);
            recorder.setOutputFile(video.getAbsolutePath());
            recorder.setOnErrorListener((source, what, extra) ->
                    handler.post(() -> finish("falha_do_gravador")));
            // Only the two limit events end the session; all other info codes are ignored.
            recorder.setOnInfoListener((source, what, extra) -> {
                if (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        && what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) return;
                handler.post(() -> finish(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        ? "limite_de_tempo" : "limite_do_gravador"));
            });
            // prepare must come before activateCapture, which reads recorder.getSurface().
            recorder.prepare();
            // Playback audio goes to a separate source file and is combined with the video in
            // writeBundle. Its failure ends the session as falha_audio_interno, which writeBundle
            // later rejects while keeping the files.
            if (includeInternalAudio) {
                playbackAudio = new PlaybackAudioRecorder(projection,
                        new File(sessionDirectory, "internal-audio.source.m4a"), maxDurationMs,
                        error -> handler.post(() -> {
                            if (stopping) return;
                            logError(error);
                            notifyResult(Activity.RESULT_CANCELED, "failed",
                                    "A gravação de áudio interno falhou. A sessão foi encerrada e os arquivos locais foram preservados.");
                            finish("falha_audio_interno");
                        }));
            }
        }

        // Untracked sessions start capturing at once; tracked ones wait for startPaidCapture to
        // succeed.
        if (!attemptTrackedCapture) activateCapture();
    }

    /**
     * Connects the projection to the sink and starts the clock. It throws when finish already ran,
     * for example during the wait for server confirmation, because the projection would then be
     * gone.
     */
    private void activateCapture() throws Exception {
        if (stopping || projection == null) {
            throw new IOException("A preparação da captura foi encerrada.");
        }
        if (imagesOnly) {
            display = projection.createVirtualDisplay("TorrafenMobileImages",
                    canvasWidth, canvasHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, handler);
        } else {
            display = projection.createVirtualDisplay("TorrafenMobile",
                    canvasWidth, canvasHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, handler);
            // The recorder starts only after the virtual display feeds its surface.
            recorder.start();
        }
        recording = true;
        startedAt = Instant.now().toString();
        startedElapsedNs = SystemClock.elapsedRealtimeNanos();
        // The time limit counts from activation, not from the START Intent.
        handler.postDelayed(durationLimit, maxDurationMs);
        recordingEverStarted = true;
        // Audio gets the same monotonic start so its offset can be aligned when it is combined
        // with the video.
        if (playbackAudio != null) playbackAudio.start(startedElapsedNs);
        if (imagesOnly) {
            // Watchdog for images mode: if no frame has arrived 5 s after activation, signalReady
            // never ran, and the session fails as falha_sem_quadros.
            handler.postDelayed(() -> {
                if (!recording || readySignalled) return;
                notifyResult(Activity.RESULT_CANCELED, "failed",
                        "O Android não forneceu imagens da tela.");
                finish("falha_sem_quadros");
            }, 5_000L);
        }
        // Before API 34 resize callbacks are not delivered, so default-display changes are watched
        // instead, and the listener is removed in finish.
        if (Build.VERSION.SDK_INT < 34) {
            displayManager = getSystemService(DisplayManager.class);
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(final int displayId) {
                }

                @Override
                public void onDisplayRemoved(final int displayId) {
                }

                @Override
                public void onDisplayChanged(final int displayId) {
                    if (displayId != Display.DEFAULT_DISPLAY) return;
                    try {
                        final Point changed = screenSize();
                        resizeCapture(changed.x, changed.y);
                    } catch (final Exception error) {
                        logError(error);
                        finish("falha_ao_redimensionar");
                    }
                }
            };
            displayManager.registerDisplayListener(displayListener, handler);
            // An immediate check catches a rotation that happened between begin and activation.
            final Point changed = screenSize();
            resizeCapture(changed.x, changed.y);
        }
    }

    /**
     * The network call runs off the main thread on copies of the ids, and both outcomes are posted
     * back to the main handler. If finish ran while the call was in flight, it skipped
     * cancellation, and the callback cancels instead: "voluntary" after a confirmed start,
     * "prestart" after a failed one.
     */
    private void requestPaidAttemptStart() {
        startPending = true;
        publishState("preparing", "Confirmando o início da tentativa paga...");
        final String capturedSessionId = sessionId;
        final String capturedOrderId = orderId;
        final String capturedEndpoint = endpoint;
        new Thread(() -> {
            try {
                new MobileUploadClient(getApplicationContext()).startPaidCapture(
                        capturedEndpoint, capturedOrderId, capturedSessionId);
                handler.post(() -> {
                    startPending = false;
                    startAcknowledged = true;
                    if (stopping) {
                        cancelPaidAttemptInBackground("voluntary");
                        return;
                    }
                    try {
                        activateCapture();
                        // Images mode waits for its first frame instead of signalling here.
                        if (!imagesOnly) signalReady();
                    } catch (final Exception error) {
                        logError(error);
                        notifyResult(Activity.RESULT_CANCELED, "failed",
                                "O Android não iniciou a captura após a confirmação. Preserve o pedido para conferência.");
                        finish("falha_ao_iniciar");
                    }
                });
            } catch (final Exception error) {
                handler.post(() -> {
                    startPending = false;
                    if (stopping) {
                        cancelPaidAttemptInBackground("prestart");
                        return;
                    }
                    logError(error);
                    notifyResult(Activity.RESULT_CANCELED, "failed",
                            "O servidor não confirmou o início. Nenhum conteúdo foi gravado; confira o pedido antes de tentar novamente.");
                    finish("falha_ao_confirmar_inicio");
                });
            }
        }, "torrafen-mobile-attempt-start").start();
    }

    /**
     * Fire-and-forget cancellation on its own thread; failures are only logged, and the session
     * ends regardless.
     */
    private void cancelPaidAttemptInBackground(final String reason) {
        final String capturedSessionId = sessionId;
        final String capturedOrderId = orderId;
        final String capturedEndpoint = endpoint;
        new Thread(() -> {
            try {
                new MobileUploadClient(getApplicationContext()).cancelPaidCapture(
                        capturedEndpoint, capturedOrderId, capturedSessionId, reason);
            } catch (final Exception error) {
                logError(error);
            }
        }, "torrafen-mobile-attempt-cancel").start();
    }

    /**
     * From API 30 the size comes from the maximum window bounds; earlier versions use the real
     * size of the default display and throw when it is missing.
     */
    private Point screenSize() {
        if (Build.VERSION.SDK_INT >= 30) {
            final Rect bounds = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        final Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) throw new IllegalStateException("Tela não encontrada");
        final Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /**
     * Resizes the virtual display to the new content size while the recorder or reader keeps the
     * canvas size. Invalid, unchanged or late calls are ignored. Below API 32 the session ends
     * instead. A resize event is recorded only after display.resize succeeds.
     */
    private void resizeCapture(final int width, final int height) {
        if (stopping || !recording || width <= 0 || height <= 0 || display == null) return;
        if (width == projectedWidth && height == projectedHeight) return;
        if (Build.VERSION.SDK_INT < 32) {
            finish("tamanho_da_tela_alterado_android_antigo");
            return;
        }
        try {
            display.resize(width, height, densityDpi);
            projectedWidth = width;
            projectedHeight = height;
            resizeEvents.add(new JSONObject()
                    .put("deviceTime", Instant.now().toString())
                    .put("contentWidth", width)
                    .put("contentHeight", height));
        } catch (final Exception error) {
            logError(error);
            finish("falha_ao_redimensionar");
        }
    }

    /**
     * Idempotent through stopping. A tracked session that never started is aborted without any
     * bundle. Otherwise the session is torn down and files are built off the main thread.
     */
    private void finish(final String reason) {
        if (stopping) return;
        stopping = true;
        if (attemptTrackedCapture && !recordingEverStarted) {
            // Cancellation: a pending start is left to its callback; an unconfirmed start sends
            // "prestart"; a confirmed start sends "voluntary" only when the user ended it. A
            // confirmed start that failed in activateCapture (falha_ao_iniciar) sends nothing.
            if (!startPending && (!startAcknowledged || "usuario".equals(reason))) {
                cancelPaidAttemptInBackground(startAcknowledged ? "voluntary" : "prestart");
            }
            abortBeforeRecording(reason);
            return;
        }
        // Pending timers are dropped so the time limit or a countdown cannot fire during teardown.
        handler.removeCallbacks(durationLimit);
        handler.removeCallbacks(snapshotReady);
        snapshotPending = false;
        endReason = reason;
        if (displayManager != null && displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        // Audio is asked to stop before the video; finishAndDescribe collects its result later in
        // writeBundle.
        if (playbackAudio != null) playbackAudio.requestStop();
        // Images mode counts as saved once activated. Video counts only if recorder.stop succeeds;
        // stop throws when no usable output was written, and the reason then becomes
        // arquivo_invalido.
        boolean saved = imagesOnly && recording;
        try {
            if (recording && !imagesOnly) {
                recorder.stop();
                saved = true;
            }
        } catch (final Exception error) {
            logError(error);
            endReason = "arquivo_invalido";
        }
        recording = false;
        endedAt = Instant.now().toString();
        endedElapsedNs = SystemClock.elapsedRealtimeNanos();
        // Each release has its own try so that one failure does not leave the others held.
        try {
            if (display != null) display.release();
        } catch (final Exception error) {
            logError(error);
        }
        try {
            if (projection != null) projection.stop();
        } catch (final Exception error) {
            logError(error);
        }
        try {
            if (recorder != null) recorder.release();
        } catch (final Exception error) {
            logError(error);
        }
        display = null;
        projection = null;
        recorder = null;
        // The receiver gets code 6 with the end reason, and the user is taken to the generation
        // screen while files are prepared.
        publishState("finishing", "Preparando os arquivos originais...");
        notifyResult(6, "finishing", endReason);
        showGenerationNotification("Preparando os arquivos originais...", true);
        returnToGeneration();
        if (floatingControls != null) {
            floatingControls.close();
            floatingControls = null;
        }
        // A null directory means begin failed before creating it, so there is nothing to bundle.
        if (sessionDirectory == null) {
            final String message = "A captura não chegou a iniciar. Nenhum arquivo foi enviado.";
            publishState("failed", message);
            notifyResult(Activity.RESULT_CANCELED, "failed", message);
            showGenerationNotification(message, false);
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelf();
            return;
        }
        // Images mode bundles on the image thread, so it runs after any queued PNG save and closes
        // latestImage on its owning thread. Video mode uses a new thread. Either way, the service
        // stops from the main handler afterwards.
        final boolean videoSaved = saved;
        final Runnable bundle = () -> {
            try {
                if (latestImage != null) {
                    latestImage.close();
                    latestImage = null;
                }
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
                writeBundle(videoSaved);
            } catch (final Exception error) {
                logError(error);
                final String message = error.getMessage() == null
                        ? "Não foi possível finalizar o arquivo original."
                        : error.getMessage();
                publishState("failed", message);
                notifyResult(Activity.RESULT_CANCELED, "failed", message);
                showGenerationNotification(message, false);
            } finally {
                // quitSafely lets messages already due finish, then ends the image thread after
                // this runnable.
                if (imageThread != null) imageThread.quitSafely();
                handler.post(() -> {
                    stopForeground(STOP_FOREGROUND_DETACH);
                    stopSelf();
                });
            }
        };
        if (imagesOnly && imageHandler != null) imageHandler.post(bundle);
        else new Thread(bundle, "torrafen-original-bundle").start();
    }

    /**
     * Tears down everything begin or activateCapture may have opened, deletes this run's session
     * files, and reports that nothing was recorded, without writing a bundle.
     */
    private void abortBeforeRecording(final String reason) {
        handler.removeCallbacks(durationLimit);
        handler.removeCallbacks(snapshotReady);
        snapshotPending = false;
        endReason = reason;
        if (playbackAudio != null) playbackAudio.requestStop();
        try {
            if (display != null) display.release();
        } catch (final Exception error) {
            logError(error);
        }
        try {
            if (projection != null) projection.stop();
        } catch (final Exception error) {
            logError(error);
        }
        try {
            if (recorder != null) recorder.release();
        } catch (final Exception error) {
            logError(error);
        }
        try {
            if (imageReader != null) imageReader.close();
        } catch (final Exception error) {
            logError(error);
        }
        if (imageThread != null) imageThread.quitSafely();
        display = null;
        projection = null;
        recorder = null;
        imageReader = null;
        // Only top-level files are deleted, and only from a directory this run created, so an
        // existing session directory is never touched.
        if (newSessionDirectoryCreated && sessionDirectory != null && sessionDirectory.isDirectory()) {
            final File[] files = sessionDirectory.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (file.isFile()) file.delete();
                }
            }
            sessionDirectory.delete();
        }
        final String message = "A captura não começou. Nenhum conteúdo foi gravado. Confira o pedido antes de tentar novamente.";
        publishState("failed", message);
        notifyResult(Activity.RESULT_CANCELED, "failed", message);
        showGenerationNotification(message, false);
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }
    /**
     * Order matters: audio finishes first, then media and failure checks run, then audio and video
     * are combined, then frames are extracted, the manifest is written, the size is checked, the
     * zip is written and the sidecar follows. Any exception leaves the session files in place, and
     * finish's bundle step reports it.
     */
    private void writeBundle(final boolean saved) throws Exception {
        if (playbackAudio != null) {
            audioDescription = playbackAudio.finishAndDescribe();
        } else {
            audioDescription = new JSONObject()
                    .put("mode", "none").put("status", "not_requested");
        }

        // Video must have a readable video track; images mode needs at least one saved PNG.
        final boolean mediaReady = saved && (imagesOnly
                ? !imageRecords.isEmpty()
                : hasVideoTrack(video));
        if (!mediaReady) {
            throw new IOException(imagesOnly
                    ? "Nenhuma imagem foi salva. Inicie outra sessão e toque em Capturar tela."
                    : "O vídeo não foi concluído corretamente.");
        }
        // Media is checked first so that a failed session with no media gets the more specific
        // message.
        if (endReason.startsWith("falha_") || "arquivo_invalido".equals(endReason)) {
            throw new IOException("A captura apresentou falha. Os arquivos locais foram preservados para conferência.");
        }
        // Audio is combined before the video is hashed and sized, so the manifest describes the
        // final original.mp4.
        if (playbackAudio != null) {
            CaptureAudioMuxer.combine(video, playbackAudio.file(),
                    playbackAudio.startOffsetUs());
        }
        // Only a user stop or the time limit counts as completed; the recorder limit, a system
        // stop, a resize failure or a service shutdown gives "interrupted".
        final String status = "usuario".equals(endReason) || "limite_de_tempo".equals(endReason)
                ? "completed"
                : "interrupted";
        // Example: start at 5,000,000,000 ns and end at 65,500,000,000 ns gives 60,500 ms.
        final long duration = Math.max(0L, (endedElapsedNs - startedElapsedNs) / 1_000_000L);
        final JSONArray screenshots;
        if (imagesOnly) {
            screenshots = new JSONArray();
            for (final JSONObject image : imageRecords) screenshots.put(image);
        } else {
            // Each returned entry carries the path and bytes used below for the size sum and the
            // zip entries.
            screenshots = ScreenshotRenderer.renderVideoFrames(video, screenshotMarkers);
        }
        final JSONObject manifest = new JSONObject()
                .put("format", "torrafen-mobile-bundle/1")
                .put("modality", modality)
                .put("sessionId", sessionId)
                .put("status", status)
                .put("durationMs", duration)
                .put("clockSource", "device_clock_unverified")
                .put("startedAtDeviceTime", startedAt)
                .put("endedAtDeviceTime", endedAt)
                .put("endReason", endReason)
                .put("mediaMode", imagesOnly ? "images" : "video")
                .put("maxDurationMs", maxDurationMs)
                .put("maxScreenshots", maxScreenshots)
                .put("audio", audioDescription)
                .put("screenshots", screenshots)
                .put("canvasWidth", canvasWidth)
                .put("canvasHeight", canvasHeight)
                .put("claim", "The app received OS-authorized screen pixels. Hashes cover saved bytes; visible content and device time are not independently authenticated.")
                .put("screenshotsClaim", imagesOnly
                        ? "Images are captured from the latest OS-provided screen frame after the visible countdown."
                        : "Images are extracted after recording from the unchanged video using the closest decoded frame to each requested position; offsetMs is the requested position.");
        if (attemptTrackedCapture) manifest.put("attemptProtocol", "attempt-v1");
        // The declaration is added whenever either target was given. A value over its length cap
        // (8,192 characters for the URL, 256 for the app) is left out, while navigationVerified
        // stays false.
        if (targetUrl != null || targetApp != null) {
            final JSONObject declaration = new JSONObject()
                    .put("source", "user_provided")
                    .put("navigationVerified", false);
            if (targetUrl != null && targetUrl.length() <= 8_192) {
                declaration.put("url", targetUrl);
            }
            if (targetApp != null && targetApp.length() <= 256) {
                declaration.put("appPackage", targetApp);
            }
            manifest.put("targetDeclaration", declaration);
        }
        if (!imagesOnly) {
            manifest.put("video", new JSONObject()
                            .put("path", "original.mp4")
                            .put("sha256", ScreenshotRenderer.sha256(video))
                            .put("bytes", video.length()))
                    .put("videoBitrate", videoBitrate);
        } else {
            manifest.put("video", JSONObject.NULL);
        }
        if (includeInternalAudio) {
            manifest.put("videoAssembly", "OS screen video and authorized internal AAC playback were multiplexed without re-encoding the video; audio timestamps use the session monotonic clock.");
        }
        // Events run in order: start, each resize, then end with reason and status. Resizes are
        // copied through toString so adding "type" leaves resizeEvents unchanged.
        final JSONArray events = new JSONArray()
                .put(new JSONObject().put("type", "capture_started").put("deviceTime", startedAt));
        for (final JSONObject resize : resizeEvents) {
            events.put(new JSONObject(resize.toString()).put("type", "capture_resized"));
        }
        events.put(new JSONObject().put("type", "capture_ended")
                .put("deviceTime", endedAt).put("reason", endReason).put("status", status));
        manifest.put("events", events);

        // The manifest is written into the session directory first so its length counts toward the
        // limit and it can be zipped as a file.
        final File metadata = new File(sessionDirectory, "manifest.json");
        writeJson(metadata, manifest);
        // Example: a 2 KiB manifest, a 900 MiB video and 40 images of 2 MiB each come to about 980
        // MiB, which passes the check.
        long originalBytes = metadata.length() + (video == null ? 0L : video.length());
        for (int i = 0; i < screenshots.length(); i++) {
            originalBytes += screenshots.getJSONObject(i).getLong("bytes");
        }
        // MAX_SESSION_BYTES limits the whole session, not only the video. The extra 1 MiB is
        // headroom for zip framing. The limit is 1,073,741,824 bytes, so originalBytes may reach
        // at most 1,072,693,248.
        if (originalBytes + 1024L * 1024L > MAX_SESSION_BYTES) {
            throw new IOException("A sessão excedeu 1 GiB. Os originais foram preservados no aparelho; o envio não foi iniciado.");
        }
        // AtomicFile writes to a temporary file and replaces the artifact only in finishWrite; on
        // failure failWrite discards the partial zip and the exception propagates.
        final AtomicFile atomicFile = new AtomicFile(artifact);
        FileOutputStream opened = null;
        try {
            opened = atomicFile.startWrite();
            // FilterOutputStream's default bulk write sends one byte at a time; the override hands
            // each buffer straight to the file stream.
            try (ZipOutputStream zip = new ZipOutputStream(new FilterOutputStream(opened) {
                @Override
                public void write(final byte[] buffer, final int offset, final int count)
                        throws IOException {
                    out.write(buffer, offset, count);
                }

                // Leaves the atomic file stream open so finishWrite can complete it.
                @Override
                public void close() throws IOException {
                    flush();
                }
            })) {
                // Level 0 stores the MP4 and PNG bytes without trying to compress them.
                zip.setLevel(Deflater.NO_COMPRESSION);
                // Entry order: manifest.json, then original.mp4 when present, then each screenshot
                // under its relative path.
                addZipEntry(zip, metadata, "manifest.json");
                if (video != null) addZipEntry(zip, video, "original.mp4");
                for (int i = 0; i < screenshots.length(); i++) {
                    final String path = screenshots.getJSONObject(i).getString("path");
                    addZipEntry(zip, new File(sessionDirectory, path), path);
                }
                zip.finish();
            }
            atomicFile.finishWrite(opened);
        } catch (final Exception exception) {
            if (opened != null) atomicFile.failWrite(opened);
            throw exception;
        }
        // The sidecar copies the manifest, switches the format, adds the zip's size and SHA-256,
        // and is saved beside it as session-<id>.zip.json. The original and artifact fields carry
        // identical values.
        final String originalSha256 = ScreenshotRenderer.sha256(artifact);
        final JSONObject originalManifest = new JSONObject(manifest.toString())
                .put("format", "torrafen-mobile/0.2")
                .put("durationMonotonicMs", duration)
                .put("originalFile", artifact.getName())
                .put("originalBytes", artifact.length())
                .put("originalSHA256", originalSha256)
                .put("artifactFile", artifact.getName())
                .put("artifactBytes", artifact.length())
                .put("artifactSHA256", originalSha256)
                .put("screenshotCount", screenshots.length());
        writeJson(new File(artifact.getParentFile(), artifact.getName() + ".json"), originalManifest);
        publishState(status, "completed".equals(status)
                ? "Arquivos originais prontos."
                : "Captura interrompida. Confira os arquivos antes de enviar.");
        // Result code 2 carries the final status, completed or interrupted, along with the end
        // reason.
        notifyResult(2, status, endReason);
        showGenerationNotification("completed".equals(status)
                        ? "Arquivos originais prontos. Acompanhe a geração do relatório."
                        : "Captura interrompida. Abra o app para conferir.",
                false);
        // A "silent" audio status still counts as success; the user is only warned through a Toast
        // on the main thread.
        if (audioDescription != null && "silent".equals(audioDescription.optString("status"))) {
            handler.post(() -> Toast.makeText(this,
                    "Vídeo concluído, mas o áudio interno recebido estava em silêncio. O outro aplicativo pode impedir a gravação do som.",
                    Toast.LENGTH_LONG).show());
        }
    }

    /**
     * The entry time is fixed at 0 so the zip's bytes do not depend on when the bundle was built.
     * Files are streamed through a 1 MiB buffer.
     */
    private void addZipEntry(final ZipOutputStream zip, final File file, final String name)
            throws Exception {
        final ZipEntry entry = new ZipEntry(name);
        entry.setTime(0L);
        zip.putNextEntry(entry);
        try (FileInputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
        }
        zip.closeEntry();
    }

    /**
     * Pretty-prints with an indent of 2 and writes UTF-8 through AtomicFile, so readers see either
     * the old file or the complete new one.
     */
    private void writeJson(final File file, final JSONObject json) throws Exception {
        final AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream opened = null;
        try {
            opened = atomicFile.startWrite();
            opened.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(opened);
        } catch (final Exception exception) {
            if (opened != null) atomicFile.failWrite(opened);
            throw exception;
        }
    }

    /**
     * Returns false for a missing or empty file, or when the retriever fails to parse it;
     * otherwise it reports whether METADATA_KEY_HAS_VIDEO is set.
     */
    private boolean hasVideoTrack(final File file) {
        if (file == null || !file.isFile() || file.length() == 0L) return false;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null;
        } catch (final Exception error) {
            logError(error);
            return false;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one. sessionId is attached once begin has assigned it.
     */
    private Intent generationIntent(final String action) {
        final Intent intent = new Intent(this, MainActivity.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sessionId != null) intent.putExtra("sessionId", sessionId);
        return intent;
    }

    /**
     * Runs at most once; it is skipped when the activity itself ended the session. If the system
     * refuses the launch, the warning is logged and the generation notification remains the way
     * back.
     */
    private void returnToGeneration() {
        if (activityReturning) return;
        activityReturning = true;
        try {
            startActivity(generationIntent(ACTION_SHOW_GENERATION));
        } catch (final Exception error) {
            Log.w("TorrafenMobile", "Open the capture notification to continue generation", error);
        }
    }

    /**
     * Reuses id 1, replacing the capture notification; because finish detaches rather than removes
     * it, the message stays after the service stops. Only the final message can be dismissed by
     * tapping.
     */
    private void showGenerationNotification(final String text, final boolean ongoing) {
        final Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(ongoing
                        ? "TORRAFEN Mobile: gerando arquivos"
                        : "TORRAFEN Mobile: resultado da captura")
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        generationIntent(ACTION_SHOW_GENERATION),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build();
        getSystemService(NotificationManager.class).notify(1, notification);
    }

    /**
     * Persists the handoff state with a synchronous commit so a reader sees it even after this
     * service stops. "state" and "status" hold the same value, and the writer's process id is
     * recorded. A failed commit is logged, not thrown, so publishing never aborts the session.
     */
    private void publishState(final String status, final String message) {
        try {
            final JSONObject snapshot = new JSONObject()
                    .put("state", status)
                    .put("status", status)
                    .put("updatedAtMs", System.currentTimeMillis())
                    .put("ownerPid", android.os.Process.myPid())
                    .put("mediaMode", imagesOnly ? "images" : "video")
                    .put("modality", modality)
                    .put("screenshotCount", screenshotCount())
                    .put("maxScreenshots", maxScreenshots)
                    .put("maxDurationMs", maxDurationMs)
                    .put("startedElapsedMs", startedElapsedNs / 1_000_000L)
                    .put("internalAudioRequested", includeInternalAudio);
            if (attemptTrackedCapture) snapshot.put("attemptTracked", true);
            if (sessionId != null) snapshot.put("sessionId", sessionId);
            if (orderId != null) snapshot.put("orderId", orderId);
            if (endpoint != null) snapshot.put("endpoint", endpoint);
            if (artifact != null) snapshot.put("artifactFile", artifact.getName());
            if (endReason != null) snapshot.put("reason", endReason);
            if (message != null) snapshot.put("message", message);
            if (endedElapsedNs > 0L) {
                snapshot.put("durationMs",
                        Math.max(0L, (endedElapsedNs - startedElapsedNs) / 1_000_000L));
            }
            if (audioDescription != null) {
                snapshot.put("audioStatus", audioDescription.optString("status"));
            }
            if (!getSharedPreferences(LIFECYCLE_PREFS, MODE_PRIVATE)
                    .edit().putString(LIFECYCLE_SNAPSHOT, snapshot.toString()).commit()) {
                throw new IOException("Capture handoff could not be persisted");
            }
        } catch (final Exception error) {
            logError(error);
        }
    }

    /**
     * Codes in use: 0 (RESULT_CANCELED) for failures, 1 for ready, 2 for finished, 3 for snapshot
     * scheduled or saved, 4 for snapshot rejected or failed, 5 for overlay unavailable and 6 for
     * finishing. It does nothing without a receiver.
     */
    private void notifyResult(final int code, final String status, final String message) {
        if (resultReceiver == null) return;
        final Bundle result = new Bundle();
        result.putString("status", status);
        result.putString("mediaMode", imagesOnly ? "images" : "video");
        result.putInt("screenshotCount", screenshotCount());
        result.putInt("maxScreenshots", maxScreenshots);
        result.putBoolean("snapshotPending", snapshotPending);
        result.putLong("snapshotDelayMs", SNAPSHOT_DELAY_MS);
        result.putBoolean("internalAudioRequested", includeInternalAudio);
        if (audioDescription != null) {
            result.putString("audioStatus", audioDescription.optString("status"));
        }
        if (message != null) result.putString("reason", message);
        if (sessionId != null) result.putString("sessionId", sessionId);
        if (orderId != null) result.putString("orderId", orderId);
        if (endpoint != null) result.putString("endpoint", endpoint);
        // Three keys carry the same zip file name.
        if (artifact != null) {
            result.putString("originalFile", artifact.getName());
            result.putString("artifactFile", artifact.getName());
            result.putString("videoFile", artifact.getName());
        }
        resultReceiver.send(code, result);
    }

    private void logError(final Exception error) {
        Log.e("TorrafenMobile", "Capture failed", error);
    }

    /**
     * If the system destroys the service mid-session, finish runs with servico_encerrado.
     * activeService is cleared only when it still refers to this instance.
     */
    @Override
    public void onDestroy() {
        if (!stopping) {
            finish("servico_encerrado");
        }
        if (floatingControls != null) {
            floatingControls.close();
            floatingControls = null;
        }
        if (activeService == this) activeService = null;
        super.onDestroy();
    }

    /**
     * Clients control the service only through Intents; binding is not supported.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
