/*
 * Launches MainActivity through the package's launcher intent and reads the text of its window.
 * setUp calls Device.setUp before each test, ahead of building any activity. One test checks that
 * the catalog shows each modality's price and limits, with no purchase or capture saved. The other
 * sets CheckoutService.down and expects the error text to carry the HTTP status and error code.
 */
package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CheckoutService;
import standin.Device;

/** The launcher opens MainActivity with the service's catalog. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /**
     * Fails unless the launcher intent names MainActivity, then builds and sets up that activity
     * and returns its decor view for text checks.
     */
    private View launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get().getWindow().getDecorView();
    }

    @Test
    public void listsTheCatalogAndNoPurchase() throws Exception {
        View screen = launch();
        Device.waitFor(screen, "Instagram");
        String text = Device.text(screen);
        assertTrue(text, text.contains("Captura Lite · R$ 19,90\naté 15 min · 10 imagens · só imagens"));
        assertTrue(text, text.contains("Site · R$ 49,90\naté 30 min · 50 imagens · vídeo · áudio interno"));
        assertTrue(text, text.contains("Nenhuma compra neste aparelho."));
        assertTrue(text, text.contains("Nenhuma captura neste aparelho."));
    }

    @Test
    public void showsTheClientsMessageWhenTheServiceFails() throws Exception {
        // Set before launch, so the service is already failing when MainActivity first loads.
        CheckoutService.down = true;
        View screen = launch();
        Device.waitFor(screen, "HTTP 503");
        assertTrue(Device.text(screen).contains("Não foi possível conferir a compra (HTTP 503, SERVICE_UNAVAILABLE)."));
    }
}
