/*
 * Covers how a paid order gets onto the device: buying through the browser and coming back by the
 * app's return link, recovering an order by its link or by order id and private code, checking
 * payment again with Já paguei, and paying inside CheckoutActivity. Between steps, tests change
 * order state directly on CheckoutService's orders, make the app check again, and read the result
 * from the screen text.
 */
package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CheckoutService;
import standin.Device;

/** Buy on the site, come back, recover a site purchase, check and pay. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
    }

    @Test
    public void buysOnTheOfficialSiteAndRestartsForAnotherModality() throws Exception {
        // The payment address carries the app, the modality and a challenge. While a site purchase
        // is in progress, buying again asks to restart, and restarting opens a payment address for
        // the modality picked last.
        String payment = app.buy("Site");
        assertTrue(payment, payment.startsWith("https://checkout-capture.example/pagamento?app=android&modalidade=site&challenge="));
        Device.click(app.screen, "Instagram");
        app.tap("Comprar no site oficial", "Há uma compra desta modalidade em andamento.");
        app.tap("Reiniciar compra", "Conclua o pagamento no site oficial");
        String restarted = app.nextStarted().getDataString();
        assertTrue(restarted, restarted.contains("modalidade=instagram"));
        assertTrue(Device.text(app.screen).contains("Compra no site em andamento · modalidade instagram"));
    }

    @Test
    public void comesBackFromTheSiteUnpaidThenPaid() throws Exception {
        // The payment page links back through the app's torrafen-mobile return address with the
        // order id, and returnIntent checks that it resolves to MainActivity.
        String link = App.follow(app.buy("Site"));
        assertTrue(link, link.startsWith("torrafen-mobile://checkout/return?orderId=QCK-"));
        // A separate MainActivity is built for the unpaid return. Later, newIntent delivers the
        // paid return to the activity already running.
        View back = Robolectric.buildActivity(MainActivity.class, app.returnIntent(link)).setup().get().getWindow().getDecorView();
        Device.waitFor(back, "Não foi possível conferir a compra (HTTP 409, ORDER_NOT_PAID).");
        String id = App.order(link).id;
        assertTrue(Device.text(back).contains("Compra no site em andamento · modalidade site · pedido " + id));

        App.order(link).status = "paid";
        app.controller.newIntent(app.returnIntent(link));
        Device.waitFor(app.screen, "Pagamento confirmado: pedido " + id + ".");
        assertTrue(Device.text(app.screen).contains("Pedido " + id + " · pago · 3 tentativas restantes"));
    }

    @Test
    public void recoversAWebsitePurchaseByItsLinkOnTheOfficialHostOnly() throws Exception {
        String link = App.follow("https://checkout-capture.example/pagamento?modalidade=whatsapp");
        Device.click(app.screen, "WhatsApp");
        Device.type(app.screen, "Pedido QCK", link.replace("checkout-capture.example", "other.example"));
        app.tap("Recuperar compra do site", "Use o link individual da página oficial de pagamento.");
        CheckoutService.Order order = app.paid("whatsapp", "WhatsApp", 0);
        assertTrue(Device.text(app.screen).contains("Pedido " + order.id + " · pago · 3 tentativas restantes"));
    }

    @Test
    public void recoversAWebsitePurchaseByOrderAndCode() throws Exception {
        // A refunded purchase saved on the device gives way to the recovered one.
        app.paid("site", "Site", 0).status = "refunded";
        // Já paguei on the refunded order does not confirm it, and it shows as reembolsado.
        // Recovering another order by its id, with the link's access query parameter typed as the
        // private code, then replaces it.
        app.tap("Já paguei", "Pagamento ainda não confirmado.");
        assertTrue(Device.text(app.screen).contains("reembolsado"));
        String link = App.follow("https://checkout-capture.example/pagamento?modalidade=lite");
        CheckoutService.Order order = App.order(link);
        order.status = "paid";
        Device.click(app.screen, "Captura Lite");
        Device.type(app.screen, "Pedido QCK", order.id);
        Device.type(app.screen, "Código privado", Uri.parse(link).getQueryParameter("access"));
        app.tap("Recuperar compra do site", "Compra do site recuperada: pedido " + order.id + ".");
    }

    @Test
    public void checksThePaymentThenParksTheExhaustedOrder() throws Exception {
        String link = App.follow(app.buy("Site"));
        app.controller.newIntent(app.returnIntent(link));
        Device.waitFor(app.screen, "ORDER_NOT_PAID");
        App.order(link).status = "paid";
        app.tap("Já paguei", "Pagamento confirmado: pedido " + App.order(link).id + ".");

        App.order(link).attemptsUsed = 3;
        app.tap("Já paguei", "não tem mais tentativas e foi arquivado");
        assertTrue(Device.text(app.screen).contains("Nenhuma compra neste aparelho."));
        assertTrue(app.buy("Site").contains("modalidade=site"));
    }

    @Test
    public void paysInTheAppThroughTheCheckoutPage() throws Exception {
        CheckoutService.Order order = App.order(App.follow("https://checkout-capture.example/pagamento?modalidade=site"));
        order.token = "checkout-token-" + UUID.randomUUID();
        // A pending purchase with its checkout page, as saved by an earlier version of the app.
        Method save = MobileCheckoutClient.class.getDeclaredMethod("save", MobileCheckoutClient.Purchase.class);
        // The private save is reached by reflection to write a pending purchase with a checkout
        // page under MOBILE_BASE_URL and the order's token. The values 4990, 1800 and 50 agree
        // with the Site catalog entry: R$ 49,90, 30 minutes as 1800 seconds, and 50 images.
        save.setAccessible(true);
        save.invoke(new MobileCheckoutClient(app.context), new MobileCheckoutClient.Purchase(BuildConfig.MOBILE_BASE_URL,
                order.id, order.token, BuildConfig.MOBILE_BASE_URL + "/mobile/pagamento?orderId=" + order.id,
                "pending", "production", "BRL", 4990, UUID.randomUUID().toString(), "site", 1800, 50, true, true));

        app.tap("Já paguei", "Conclua o pagamento do pedido " + order.id + ".");
        // With that checkout page saved, Já paguei starts CheckoutActivity for a result.
        Intent checkout = shadowOf(app.controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        Activity paying = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
        order.status = "paid";
        // The order is marked paid only after CheckoutActivity is built. Já paguei inside it is
        // tapped on each check until the activity finishes, and never once it is finishing.
        Device.waitFor(() -> {
            if (!paying.isFinishing()) Device.click(paying.getWindow().getDecorView(), "Já paguei");
            return paying.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(paying).getResultCode());
        // The checkout result is handed back to MainActivity by hand, and the order must then show
        // as paid with three attempts left.
        shadowOf(app.controller.get()).receiveResult(checkout, Activity.RESULT_OK, shadowOf(paying).getResultIntent());
        Device.waitFor(app.screen, "Pedido " + order.id + " · pago · 3 tentativas restantes");
    }
}
