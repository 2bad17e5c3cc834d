package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CheckoutService;
import standin.Device;

/** Jobs 2 to 6: buy on the site, come back, recover a site purchase, check and pay. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private View screen;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        screen = controller.get().getWindow().getDecorView();
        Device.waitFor(screen, "Instagram");
    }

    private void tap(String label, String answer) throws Exception {
        Device.click(screen, label);
        Device.waitFor(screen, answer);
    }

    /** Picks a modality and buys it; gives the payment address that the browser was handed. */
    private String buy(String modality) throws Exception {
        Device.click(screen, modality);
        tap("Comprar no site oficial", "Conclua o pagamento no site oficial");
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** The page at address, fetched as the browser would; gives the address its link leads to. */
    private static String follow(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            return link.group(1);
        }
    }

    private static CheckoutService.Order order(String link) {
        Matcher id = Pattern.compile("(QCK-[0-9A-F]{14})").matcher(link);
        assertTrue(link, id.find());
        return CheckoutService.ORDERS.get(id.group(1));
    }

    /** The return link as the system hands it on: it must resolve to MainActivity. */
    private Intent returnIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void buysOnTheOfficialSiteAndRestartsForAnotherModality() throws Exception {
        String payment = buy("Site");
        assertTrue(payment, payment.startsWith("https://checkout-capture.example/pagamento?app=android&modalidade=site&challenge="));
        Device.click(screen, "Instagram");
        tap("Comprar no site oficial", "Há uma compra desta modalidade em andamento.");
        tap("Reiniciar compra", "Conclua o pagamento no site oficial");
        String restarted = shadowOf(controller.get()).getNextStartedActivity().getDataString();
        assertTrue(restarted, restarted.contains("modalidade=instagram"));
        assertTrue(Device.text(screen).contains("Compra no site em andamento · modalidade instagram"));
    }

    @Test
    public void comesBackFromTheSiteUnpaidThenPaid() throws Exception {
        String link = follow(buy("Site"));
        assertTrue(link, link.startsWith("torrafen-mobile://checkout/return?orderId=QCK-"));
        View back = Robolectric.buildActivity(MainActivity.class, returnIntent(link)).setup().get().getWindow().getDecorView();
        Device.waitFor(back, "Não foi possível conferir a compra (HTTP 409, ORDER_NOT_PAID).");
        String id = order(link).id;
        assertTrue(Device.text(back).contains("Compra no site em andamento · modalidade site · pedido " + id));

        order(link).status = "paid";
        controller.newIntent(returnIntent(link));
        Device.waitFor(screen, "Pagamento confirmado: pedido " + id + ".");
        assertTrue(Device.text(screen).contains("Pedido " + id + " · pago · 3 tentativas restantes"));
    }

    @Test
    public void recoversAWebsitePurchaseByItsLink() throws Exception {
        String link = follow("https://checkout-capture.example/pagamento?modalidade=whatsapp");
        order(link).status = "paid";
        Device.click(screen, "WhatsApp");
        Device.type(screen, "Pedido QCK", link.replace("checkout-capture.example", "other.example"));
        tap("Recuperar compra do site", "Use o link individual da página oficial de pagamento.");
        Device.type(screen, "Pedido QCK", link);
        tap("Recuperar compra do site", "Compra do site recuperada: pedido " + order(link).id + ".");
        assertTrue(Device.text(screen).contains("Pedido " + order(link).id + " · pago · 3 tentativas restantes"));
    }

    @Test
    public void recoversAWebsitePurchaseByOrderAndCode() throws Exception {
        String link = follow("https://checkout-capture.example/pagamento?modalidade=lite");
        CheckoutService.Order order = order(link);
        order.status = "paid";
        Device.click(screen, "Captura Lite");
        Device.type(screen, "Pedido QCK", order.id);
        Device.type(screen, "Código privado", Uri.parse(link).getQueryParameter("access"));
        tap("Recuperar compra do site", "Compra do site recuperada: pedido " + order.id + ".");
    }

    @Test
    public void checksThePaymentThenParksTheExhaustedOrder() throws Exception {
        String link = follow(buy("Site"));
        controller.newIntent(returnIntent(link));
        Device.waitFor(screen, "ORDER_NOT_PAID");
        order(link).status = "paid";
        tap("Já paguei", "Pagamento confirmado: pedido " + order(link).id + ".");

        order(link).attemptsUsed = 3;
        tap("Já paguei", "não tem mais tentativas e foi arquivado");
        assertTrue(Device.text(screen).contains("Nenhuma compra neste aparelho."));
        assertTrue(buy("Site").contains("modalidade=site"));
    }

    @Test
    public void paysInTheAppThroughTheCheckoutPage() throws Exception {
        CheckoutService.Order order = order(follow("https://checkout-capture.example/pagamento?modalidade=site"));
        order.token = "checkout-token-" + UUID.randomUUID();
        // A pending purchase with its checkout page, as saved by an earlier version of the app.
        Method save = MobileCheckoutClient.class.getDeclaredMethod("save", MobileCheckoutClient.Purchase.class);
        save.setAccessible(true);
        save.invoke(new MobileCheckoutClient(context), new MobileCheckoutClient.Purchase(BuildConfig.MOBILE_BASE_URL,
                order.id, order.token, BuildConfig.MOBILE_BASE_URL + "/mobile/pagamento?orderId=" + order.id,
                "pending", "production", "BRL", 4990, UUID.randomUUID().toString(), "site", 1800, 50, true, true));

        tap("Já paguei", "Conclua o pagamento do pedido " + order.id + ".");
        Intent checkout = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        Activity paying = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
        order.status = "paid";
        Device.waitFor(() -> {
            if (!paying.isFinishing()) Device.click(paying.getWindow().getDecorView(), "Já paguei");
            return paying.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(paying).getResultCode());
        shadowOf(controller.get()).receiveResult(checkout, Activity.RESULT_OK, shadowOf(paying).getResultIntent());
        Device.waitFor(screen, "Pedido " + order.id + " · pago · 3 tentativas restantes");
    }
}
