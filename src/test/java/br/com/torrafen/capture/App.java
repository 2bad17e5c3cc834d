package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.CheckoutService;
import standin.Device;

/** The app as a person opens and drives it: MainActivity from the launcher, on this device. */
final class App {
    final Context context = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final View screen;

    App() throws Exception {
        Device.setUp();
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        screen = controller.get().getWindow().getDecorView();
        Device.waitFor(screen, "Instagram");
    }

    void tap(String label, String answer) throws Exception {
        Device.click(screen, label);
        Device.waitFor(screen, answer);
    }

    /** Where the app keeps its sessions, reports and deliveries. */
    File sessions() {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "sessions");
    }

    File sessionZip() {
        for (File file : sessions().listFiles()) if (file.getName().matches("session-.*\\.zip")) return file;
        throw new AssertionError("No session zip");
    }

    Intent nextStarted() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Picks a modality and buys it; gives the payment address that the browser was handed. */
    String buy(String modality) throws Exception {
        Device.click(screen, modality);
        tap("Comprar no site oficial", "Conclua o pagamento no site oficial");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** The page at address, fetched as the browser would; gives the address its link leads to. */
    static String follow(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            return link.group(1);
        }
    }

    static CheckoutService.Order order(String link) {
        Matcher id = Pattern.compile("(QCK-[0-9A-F]{14})").matcher(link);
        assertTrue(link, id.find());
        return CheckoutService.ORDERS.get(id.group(1));
    }

    /** The return link as the system hands it on: it must resolve to MainActivity. */
    Intent returnIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    /** Taps Iniciar captura, consents to the screen capture and runs the service it starts. */
    ServiceController<CaptureService> startCapture() {
        Device.click(screen, "Iniciar captura");
        Intent consent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals(CaptureService.START, start.getAction());
        return Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
    }

    /** The floating controls, once the service shows them. */
    static View floatingControls(ServiceController<CaptureService> service) throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(WindowManager.class));
        View[] panel = new View[1];
        Device.waitFor(() -> {
            for (View view : windows.getViews())
                if ("Controles de captura TORRAFEN".contentEquals(String.valueOf(view.getContentDescription()))) panel[0] = view;
            return panel[0] != null;
        });
        return panel[0];
    }

    /** A paid lite capture of an address, running, with one image. */
    ServiceController<CaptureService> recordLite() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        paid("lite", "Captura Lite", 0);
        Device.type(screen, "Endereço a capturar", "example.com");
        ServiceController<CaptureService> service = startCapture();
        Device.click(floatingControls(service), "Capturar");
        Device.waitFor(screen, "imagens 1/10");
        return service;
    }

    /** The lite capture of recordLite, finished from the floating controls. Gives its order. */
    CheckoutService.Order captureLite() throws Exception {
        ServiceController<CaptureService> service = recordLite();
        CheckoutService.Order order = CheckoutService.ORDERS.get(service.getIntent().getStringExtra(CaptureService.EXTRA_ORDER_ID));
        Device.click(floatingControls(service), "Finalizar");
        Device.waitFor(screen, "Captura: completed");
        // The system ends a service that stopped itself.
        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return order;
    }

    /** The finished capture brings MainActivity back to show the generation. */
    void returnFromCapture() {
        for (Intent started; (started = nextStarted()) != null;)
            if (CaptureService.ACTION_SHOW_GENERATION.equals(started.getAction())) {
                controller.newIntent(started);
                return;
            }
        throw new AssertionError("The capture did not return to MainActivity");
    }

    /** A website order of this modality, paid, with attemptsUsed spent, recovered by its link. */
    CheckoutService.Order paid(String modality, String label, int attemptsUsed) throws Exception {
        String link = follow("https://checkout-capture.example/pagamento?modalidade=" + modality);
        CheckoutService.Order order = order(link);
        order.status = "paid";
        order.attemptsUsed = attemptsUsed;
        Device.click(screen, label);
        Device.type(screen, "Pedido QCK", link);
        tap("Recuperar compra do site", "Compra do site recuperada: pedido " + order.id + ".");
        return order;
    }
}
