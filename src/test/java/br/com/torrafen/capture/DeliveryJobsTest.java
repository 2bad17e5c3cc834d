/*
 * Covers what happens after a capture ends. MainActivity, brought back by returnFromCapture, moves
 * the session through upload and report generation, then lets the user open the PDF or share a
 * combined delivery zip. Orders and report failures are set directly on CheckoutService objects,
 * and session files are changed in place to check that an altered original is refused for both
 * preview and upload. Files handed to other apps are reached through FileProvider content URIs,
 * which file() maps back to the sessions directory.
 */
package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CheckoutService;
import standin.Device;

/** Deliver, look at the capture, open the report, share the complete delivery. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryJobsTest {
    /**
     * A fresh App for each test, built in setUp.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
    }


    /** The file that a content URI of the app's FileProvider stands for. */
    private File file(Uri uri) {
        // Only content URIs of this app's FileProvider are accepted. The last path segment is
        // taken as a file name inside the sessions directory.
        assertEquals("content", uri.getScheme());
        assertEquals(BuildConfig.APPLICATION_ID + ".fileprovider", uri.getAuthority());
        return new File(app.sessions(), uri.getLastPathSegment());
    }

    @Test
    public void deliversTheCaptureAndArchivesTheOrder() throws Exception {
        CheckoutService.Order order = app.captureLite();
        app.returnFromCapture();
        // The screen text is sampled on every check. The LinkedHashSet keeps each phase once, in
        // the order it was first seen, so the exact list [uploading, processing, ready] also shows
        // the order the phases ran in.
        Set<String> phases = new LinkedHashSet<>();
        Device.waitFor(() -> {
            Matcher phase = Pattern.compile("Envio: (\\w+) ·").matcher(Device.text(app.screen));
            if (phase.find()) phases.add(phase.group(1));
            return phases.contains("ready");
        });
        assertEquals("[uploading, processing, ready]", phases.toString());
        assertTrue(Device.text(app.screen).contains("Arquivos e relatório prontos para abrir."));
        File pdf = new File(app.sessions(), "report-" + order.id + ".pdf");
        // The report comes with a .sha256 file that holds its hex hash followed by a newline.
        assertEquals(CaptureArtifact.sha256(pdf) + "\n", new String(Files.readAllBytes(new File(pdf + ".sha256").toPath()), StandardCharsets.US_ASCII));
        // The server receipt, located by MobileUploadClient.serverReceipt for this zip, must carry
        // the zip's own hash under original.sha256.
        JSONObject receipt = CaptureArtifact.readJson(MobileUploadClient.serverReceipt(app.sessionZip()), 1 << 20);
        assertEquals(CaptureArtifact.sha256(app.sessionZip()), receipt.getJSONObject("original").getString("sha256"));
        // A delivered order is archived: no purchase is left, and the same modality can be bought
        // again.
        assertTrue(Device.text(app.screen).contains("Nenhuma compra neste aparelho."));
        assertTrue(app.buy("Site").contains("modalidade=site"));
    }

    @Test
    public void retriesAfterTheReportFailed() throws Exception {
        CheckoutService.Order order = app.captureLite();
        // Set before returnFromCapture, which starts the delivery, so that the first report
        // generation is the one that fails.
        order.reportFailures = 1;
        app.returnFromCapture();
        Device.waitFor(app.screen, "O servidor não concluiu a geração do relatório (REPORT_GENERATION_FAILED).");
        app.tap("Tentar novamente", "Envio: ready");
    }

    @Test
    public void sendsAnInterruptedCaptureOnlyWhenAskedAfterLookingAtIt() throws Exception {
        // Destroying the service while it records leaves an interrupted capture. It is not sent on
        // its own, and Enviar esta captura appears only after Ver a captura.
        app.recordLite().destroy();
        Device.waitFor(app.screen, "Captura: interrupted");
        app.returnFromCapture();
        Device.waitFor(app.screen, "Nenhum envio em andamento.");
        assertFalse(Device.text(app.screen).contains("Enviar esta captura"));
        app.tap("Ver a captura", "Captura com 1 imagens.");
        app.tap("Enviar esta captura", "Envio: ready");
    }

    @Test
    public void previewsTheFirstImageAndRefusesAChangedCapture() throws Exception {
        app.captureLite();
        app.tap("Ver a captura", "Captura com 1 imagens.");
        // The first image is shown from the zip as screenshots/0001.png, and an ImageView with a
        // drawable must be on screen.
        app.tap("Imagem 1", "Imagem screenshots/0001.png.");
        assertNotNull(shownImage(app.screen));

        // After one byte of the zip changes, the same tap is refused because the original no
        // longer matches.
        change(app.sessionZip());
        app.tap("Imagem 1", "O original mudou após a captura. Visualização bloqueada.");
    }

    /** One byte of the file's middle changed, its size kept. */
    private static void change(File file) throws Exception {
        // Reads the middle byte and writes back its complement (value ^ 0xff), so the byte always
        // differs while the length stays the same. For example, in a 1000-byte file, byte 500 is
        // flipped. The second seek is needed because read moved the position on by one.
        try (RandomAccessFile changed = new RandomAccessFile(file, "rw")) {
            changed.seek(changed.length() / 2);
            int value = changed.read();
            changed.seek(changed.length() / 2);
            changed.write(value ^ 0xff);
        }
    }

    @Test
    public void refusesToSendACaptureChangedAfterItsReceipt() throws Exception {
        app.captureLite();
        change(app.sessionZip());
        app.returnFromCapture();
        Device.waitFor(app.screen, "Envio: error · Não foi possível concluir: A captura não corresponde ao comprovante do aparelho.");
    }

    /**
     * Depth-first search of the view tree for the first ImageView that holds a drawable; returns
     * null when none is found. The loop condition checks for ViewGroup on every pass, so leaf
     * views skip the loop.
     */
    private static ImageView shownImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = shownImage(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void opensTheReportInAViewer() throws Exception {
        CheckoutService.Order order = app.captureLite();
        app.returnFromCapture();
        Device.waitFor(app.screen, "Envio: ready");
        Device.click(app.screen, "Abrir o relatório");
        Intent viewer = app.nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("report-" + order.id + ".pdf", file(viewer.getData()).getName());
    }

    @Test
    public void sharesTheCompleteDelivery() throws Exception {
        app.captureLite();
        app.returnFromCapture();
        Device.waitFor(app.screen, "Envio: ready");
        app.tap("Compartilhar a entrega completa", "Entrega completa pronta");
        Intent send = app.nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File complete = file(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        try (ZipFile zip = new ZipFile(complete)) {
            assertEquals(3, zip.size());
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().matches("registro_MOB-.*\\.pdf")));
            ZipEntry metadata = zip.stream().filter(entry -> entry.getName().matches("metadata_MOB-.*\\.zip")).findFirst().get();
            Set<String> names = new LinkedHashSet<>();
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(metadata))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null;) names.add(entry.getName());
            }
            assertTrue(names.toString(), names.containsAll(Arrays.asList("device-receipt.json",
                    "upload-server-receipt.json", "server-receipt.json", "checksums.sha256", "manifest.json")));
        }
    }
}
