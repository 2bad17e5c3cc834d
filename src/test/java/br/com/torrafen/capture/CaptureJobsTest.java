/*
 * Runs capture sessions from start to finish through the App helper. Each test first recovers a
 * paid website order, then starts CaptureService with the screen-capture consent, and checks what
 * the screen, the notification, the floating controls and the session zip show. setUp builds a
 * fresh App and grants overlay drawing and notification posting before any test body runs. Results
 * are checked by opening the session zip and comparing its manifest with the files and hashes
 * inside it, and with the receipt written next to it.
 */
package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import standin.CheckoutService;
import standin.Device;

/** Start a capture and run the session. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /**
     * Rebuilt by setUp before each test, so every test starts from its own freshly set-up
     * MainActivity.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
        // Granted up front so the service can show the floating controls that App.floatingControls
        // looks for and the notification that action() reads.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Looks up an action by title on the notification posted with id 1, and fails the test if none
     * matches. contentEquals compares against the action's CharSequence title, which need not be a
     * String.
     */
    private Notification.Action action(String title) {
        Notification notification = shadowOf(app.context.getSystemService(NotificationManager.class)).getNotification(1);
        for (Notification.Action action : notification.actions) if (title.contentEquals(action.title)) return action;
        throw new AssertionError("No notification action " + title);
    }


    /**
     * Reads one named entry of the bundle whole into memory, closing the entry's stream
     * afterwards.
     */
    private static byte[] read(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    /**
     * A lite capture: two taps on Capturar give two of the ten images the lite plan allows, and
     * Finalizar then completes the session.
     */
    @Test
    public void capturesImagesOfAnAddressAndFinishesFromTheFloatingControls() throws Exception {
        CheckoutService.Order order = app.paid("lite", "Captura Lite", 0);
        Device.type(app.screen, "Endereço a capturar", "example.com");
        ServiceController<CaptureService> service = app.startCapture();
        Device.waitFor(app.screen, "Captura: capturing_images");
        assertEquals("https://example.com", app.nextStarted().getDataString());
        Device.click(App.floatingControls(service), "Capturar");
        Device.waitFor(app.screen, "imagens 1/10");
        Device.click(App.floatingControls(service), "Capturar");
        Device.waitFor(app.screen, "imagens 2/10");
        Device.click(App.floatingControls(service), "Finalizar");
        Device.waitFor(app.screen, "Captura: completed");

        // The finished session zip must hold a manifest that lists each screenshot with its path
        // and SHA-256, and every listed file must be in the zip.
        File zip = app.sessionZip();
        try (ZipFile bundle = new ZipFile(zip)) {
            JSONObject manifest = new JSONObject(new String(read(bundle, "manifest.json"), StandardCharsets.UTF_8));
            JSONArray shots = manifest.getJSONArray("screenshots");
            assertEquals(2, shots.length());
            for (int i = 0; i < shots.length(); i++) {
                byte[] png = read(bundle, shots.getJSONObject(i).getString("path"));
                // In the PNG signature, bytes 1 to 3 are the ASCII letters PNG, after the leading
                // 0x89 byte.
                assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
                // Each recorded hash is recomputed from the stored image, so a manifest that does
                // not match its files fails here.
                assertEquals(shots.getJSONObject(i).getString("sha256"), CaptureArtifact.sha256(png));
            }
        }
        // The device receipt sits beside the zip as <zip name>.json. It is read with a cap of 1 <<
        // 20 = 1048576 bytes, and it must name, size and hash the zip exactly.
        JSONObject receipt = CaptureArtifact.readJson(new File(zip.getPath() + ".json"), 1 << 20);
        assertEquals(zip.getName(), receipt.getString("originalFile"));
        assertEquals(zip.length(), receipt.getLong("originalBytes"));
        assertEquals(CaptureArtifact.sha256(zip), receipt.getString("originalSHA256"));
        // One finished session spends one attempt of an order that was recovered with none used.
        assertEquals(1, order.attemptsUsed);
    }

    /**
     * Site modality with internal audio: because internal audio is chosen, Iniciar captura asks
     * for RECORD_AUDIO before the screen-capture consent.
     */
    @Test
    public void recordsASiteWithInternalAudioAndFinishesFromTheNotification() throws Exception {
        app.paid("site", "Site", 0);
        Device.type(app.screen, "Endereço a capturar", "https://example.com/page");
        Device.click(app.screen, "Gravar o áudio interno");
        Device.click(app.screen, "Iniciar captura");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is reported to the activity by hand with request code 3; only after that does
        // the consent request appear.
        app.controller.get().onRequestPermissionsResult(3, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent consent = shadowOf(app.controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(app.controller.get()).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf((Application) app.context).getNextStartedService();
        // The start intent must carry the internal-audio choice to the service.
        assertTrue(start.getBooleanExtra(CaptureService.INCLUDE_INTERNAL_AUDIO, false));
        ServiceController<CaptureService> service =
                Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
        Device.waitFor(app.screen, "Captura: recording");

        // A notification tap is simulated by taking the intent that the action's PendingIntent
        // wraps. Capturar tela goes to the service as a second start command (startId 2).
        // Finalizar goes to MainActivity as a new intent.
        service.withIntent(shadowOf(action("Capturar tela").actionIntent).getSavedIntent()).startCommand(0, 2);
        // The site plan allows 50 images, so one shot reads imagens 1/50.
        Device.waitFor(app.screen, "imagens 1/50");
        app.controller.newIntent(shadowOf(action("Finalizar").actionIntent).getSavedIntent());
        Device.waitFor(app.screen, "Captura: completed");

        // A site bundle must report its audio as recorded, number its screenshots from 0001 and
        // hold an original.mp4.
        try (ZipFile bundle = new ZipFile(app.sessionZip())) {
            JSONObject manifest = new JSONObject(new String(read(bundle, "manifest.json"), StandardCharsets.UTF_8));
            assertEquals("recorded", manifest.getJSONObject("audio").getString("status"));
            assertEquals("screenshots/0001.png", manifest.getJSONArray("screenshots").getJSONObject(0).getString("path"));
            // MediaExtractor is given a file path, so the video is first copied out of the zip
            // into the cache directory.
            File video = new File(app.context.getCacheDir(), "original.mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write(read(bundle, "original.mp4"));
            }
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(video.getPath());
            // Two tracks, the second of them audio, show that the recorded video carries the
            // internal audio.
            assertEquals(2, extractor.getTrackCount());
            assertTrue(extractor.getTrackFormat(1).getString(MediaFormat.KEY_MIME).startsWith("audio/"));
        }
    }

    /**
     * WhatsApp modality with the Business app chosen. The package manager is given a launcher
     * activity for that package, so the capture has an app to open.
     */
    @Test
    public void capturesTheChosenWhatsApp() throws Exception {
        // WhatsApp Business is installed, with its launcher activity.
        ComponentName launcher = new ComponentName(CaptureTarget.WHATSAPP_BUSINESS, CaptureTarget.WHATSAPP_BUSINESS + ".Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        app.paid("whatsapp", "WhatsApp", 0);
        // Internal audio is not offered for this modality.
        assertFalse(Device.text(app.screen).contains("Gravar o áudio interno"));
        app.tap("WhatsApp Business", "Alvo: WhatsApp Business.");
        ServiceController<CaptureService> service = app.startCapture();
        // The chosen package reaches the service as the TARGET_APP extra. Once recording starts,
        // that app's launcher component is the next activity started.
        assertEquals(CaptureTarget.WHATSAPP_BUSINESS, service.getIntent().getStringExtra(CaptureService.TARGET_APP));
        Device.waitFor(app.screen, "Captura: recording");
        assertEquals(launcher, app.nextStarted().getComponent());
    }

    /**
     * An ftp address is refused before any consent is asked: no screen-capture request is started
     * for a result.
     */
    @Test
    public void refusesAnInvalidAddress() throws Exception {
        app.paid("lite", "Captura Lite", 0);
        Device.type(app.screen, "Endereço a capturar", "ftp://example.com");
        app.tap("Iniciar captura", "Informe um endereço válido");
        assertNull(shadowOf(app.controller.get()).getNextStartedActivityForResult());
    }

    /**
     * Cancelar is tapped from the notification while the service is still preparing. MainActivity
     * must report that the capture never began, the order must record the attempt as cancelled,
     * and no session directory may be left behind.
     */
    @Test
    public void cancelsWhileBeingPreparedAndTellsTheService() throws Exception {
        CheckoutService.Order order = app.paid("lite", "Captura Lite", 0);
        Device.type(app.screen, "Endereço a capturar", "example.com");
        Device.click(app.screen, "Iniciar captura");
        Intent consent = shadowOf(app.controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(app.controller.get()).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf((Application) app.context).getNextStartedService();
        String session = start.getStringExtra(CaptureService.EXTRA_LOCAL_SESSION_ID);
        Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
        app.controller.newIntent(shadowOf(action("Cancelar").actionIntent).getSavedIntent());
        Device.waitFor(app.screen, "A captura não começou.");
        // The order's attempts are keyed by the local session id from the start intent.
        // String.valueOf turns a missing entry into "null", so the wait keeps going until the
        // service has reported a value starting with cancelled:.
        Device.waitFor(() -> String.valueOf(order.attempts.get(session)).startsWith("cancelled:"));
        assertFalse(new File(app.sessions(), "session-" + session).exists());
    }

    /**
     * An order recovered with three attempts used shows zero remaining and offers no Iniciar
     * captura.
     */
    @Test
    public void aPurchaseWithoutAttemptsCannotStartOne() throws Exception {
        app.paid("lite", "Captura Lite", 3);
        assertTrue(Device.text(app.screen).contains("· 0 tentativas restantes"));
        assertFalse(Device.text(app.screen).contains("Iniciar captura"));
    }
}
