/*
 * Shows the payment page for a stored order in an in-app WebView and returns RESULT_OK with the
 * order id only after the server reports it paid. onCreate validates the stored purchase and
 * builds the layout, then beginBrowserStartup waits for CheckoutWebViewStartup before
 * createBrowser configures the WebView and loads the page. Every navigation passes through
 * intercept, which sends return URLs to verification, reloads this order's own page with its token
 * header, lets provider pages load and blocks everything else. verifyPayment queries the server on
 * a worker thread, both on demand and every six seconds while resumed. The checking and finished
 * flags are written only on the main thread.
 */
package br.com.torrafen.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewOutcomeReceiver;
import androidx.webkit.WebViewStartUpResult;
import androidx.webkit.WebViewStartupException;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CheckoutActivity extends Activity {
    /**
     * Tied to the main looper, so poll and its reschedules run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MobileCheckoutClient client; private MobileCheckoutClient.Purchase purchase;
    /**
     * browserState holds the saved instance Bundle until createBrowser tries to restore it.
     * startPending blocks a second startup request while one is outstanding.
     */
    private FrameLayout browser; private TextView loading; private TextView message; private ProgressBar progress; private WebView web; private Bundle browserState; private boolean startPending;
    /**
     * active is true between onResume and onPause. checking is true while a status request is in
     * flight. finished is set once payment is confirmed and stops both polling and further checks.
     */
    private boolean active, checking, finished;
    /**
     * Reschedules itself only while active and unfinished, so pausing or a confirmed payment ends
     * the chain.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (active && !finished) { verifyPayment(); handler.postDelayed(this, 6000); }
    }};
    @Override public void onCreate(Bundle state) {
        // FLAG_SECURE keeps the payment screen out of screenshots and non-secure displays.
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        client = new MobileCheckoutClient(this);
        try {
            // A failed load, a missing token, or a checkout URL that is neither a provider page
            // nor this order's page cancels before any UI is built. The return then skips the rest
            // of onCreate.
            purchase = client.loadByOrder(getIntent().getStringExtra("orderId"));
            if (purchase == null || purchase.checkoutToken == null || (!allowedProvider(purchase.checkoutUrl)
                    && !allowedSitePage(purchase.checkoutUrl, purchase.base, purchase.orderId)))
                throw new Exception();
        } catch (Exception ignored) { setResult(RESULT_CANCELED); finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding uses the larger of the navigation bar and the keyboard. For
            // example, bars.bottom 48 and ime 800 gives 800, which keeps the buttons above the
            // keyboard.
            view.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, ime.bottom));
            return insets;
        });
        TextView title = new TextView(this); title.setText("Pagamento · TORRAFEN");
        title.setTextColor(0xff102748); title.setTextSize(20); title.setPadding(dp(20), dp(16), dp(20), dp(8));
        root.addView(title);
        message = new TextView(this); message.setTextColor(0xff526785); message.setTextSize(14);
        message.setPadding(dp(20), 0, dp(20), dp(12)); root.addView(message);
        String sandbox = "sandbox".equals(purchase.environment) ? "TESTE · sem cobrança real\n" : "";
        message.setText(sandbox + "Pagamento seguro pelo PagBank. A captura será liberada após confirmação pelo servidor.");
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // Height 0 with weight 1 lets the browser area take all height left after the title,
        // message, bar and buttons.
        browser = new FrameLayout(this); root.addView(browser, new LinearLayout.LayoutParams(-1, 0, 1));
        loading = new TextView(this);
        loading.setText("Preparando o pagamento seguro…");
        loading.setTextColor(0xff526785);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(dp(20), dp(20), dp(20), dp(20));
        browser.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout buttons = new LinearLayout(this); buttons.setPadding(dp(12), dp(8), dp(12), dp(8));
        Button back = new Button(this); back.setText("Voltar"); back.setAllCaps(false);
        back.setOnClickListener(x -> askClose()); buttons.addView(back, new LinearLayout.LayoutParams(0, dp(52), 1));
        Button reload = new Button(this); reload.setText("Recarregar"); reload.setAllCaps(false);
        // After a failed startup there is no WebView, so Reload retries the startup instead.
        reload.setOnClickListener(x -> {
            if (web != null) loadCheckoutPage();
            else beginBrowserStartup();
        });
        buttons.addView(reload, new LinearLayout.LayoutParams(0, dp(52), 1));
        Button verify = new Button(this); verify.setText("Já paguei"); verify.setAllCaps(false);
        verify.setOnClickListener(x -> verifyPayment()); buttons.addView(verify, new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(buttons); setContentView(root);
        ViewCompat.requestApplyInsets(root);
        // This is null on a fresh launch; it is kept until a WebView exists to restore into.
        browserState = state;
        // Posted so startup begins after the content view is attached.
        browser.post(this::beginBrowserStartup);
    }
    private void beginBrowserStartup() {
        // Ignores repeat requests, such as Reload tapped while startup is pending, and requests
        // after the browser exists or the activity is ending.
        if (startPending || web != null || isFinishing() || isDestroyed()) return;
        startPending = true; progress.setVisibility(View.VISIBLE); loading.setText("Preparando o pagamento seguro…");
        try {
            CheckoutWebViewStartup.finishStartup(getApplicationContext(),
                new WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException>() {
                    @Override public void onResult(WebViewStartUpResult result) {
                        startPending = false;
                        // The outcome may arrive after the activity finished, so no views are
                        // touched then.
                        if (isFinishing() || isDestroyed()) return;
                        try { createBrowser(); } catch (RuntimeException ignored) { browserStartupFailed(); }
                    }
                    @Override public void onError(WebViewStartupException error) {
                        startPending = false;
                        if (!isFinishing() && !isDestroyed()) browserStartupFailed();
                    }
                });
        } catch (RuntimeException ignored) { startPending = false; browserStartupFailed(); }
    }
    /**
     * Removes and destroys any half-built WebView and puts the loading text back, since
     * createBrowser removed it from the container.
     */
    private void browserStartupFailed() {
        progress.setVisibility(View.GONE);
        if (web != null) { browser.removeView(web); web.destroy(); web = null; }
        loading.setText("Não foi possível abrir o pagamento. Atualize o Android System WebView ou o Chrome pela loja do aparelho e tente novamente.");
        if (loading.getParent() == null) browser.addView(loading, new FrameLayout.LayoutParams(-1, -1));
    }
    private void createBrowser() {
        // removeAllViews also takes out the loading text.
        web = new WebView(this); browser.removeAllViews();
        browser.addView(web, new FrameLayout.LayoutParams(-1, -1));
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // No file or content URLs and no http resources inside https pages. Pop-ups and extra
        // windows are disabled, so navigation stays in this WebView and passes through the client
        // below.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setSaveFormData(false);
        s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            // Both overloads route to intercept; true cancels the navigation and false lets the
            // WebView load it.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return intercept(request.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return intercept(url); }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { progress.setVisibility(View.VISIBLE); }
            @Override public void onPageFinished(WebView view, String url) {
                // A finished load of a return URL also triggers a check. A duplicate call is
                // dropped while another check is running.
                progress.setVisibility(View.GONE); if (isReturn(url)) verifyPayment();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
                // Cancelling refuses the certificate, so the page does not load and only the
                // message changes.
                sslHandler.cancel();
                message.setText("A conexão segura não pôde ser confirmada. O pagamento foi interrompido. Tente novamente mais tarde.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a failed main page changes the status
                // text.
                if (request.isForMainFrame()) {
                    progress.setVisibility(View.GONE);
                    message.setText("Não foi possível carregar o pagamento. Confira sua conexão e toque Recarregar.");
                }
            }
        });
        // restoreState returns null when nothing usable is saved, which leads to a fresh load.
        // Clearing browserState keeps a later retry from restoring stale history.
        if (browserState == null || web.restoreState(browserState) == null) loadCheckoutPage();
        browserState = null;
    }
    private void loadCheckoutPage() {
        if (web == null) return;
        // The order token header goes only to this order's own page on the base host. Provider
        // pages load without it.
        if (allowedSitePage(purchase.checkoutUrl, purchase.base, purchase.orderId)) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Order-Token", purchase.checkoutToken);
            web.loadUrl(purchase.checkoutUrl, headers);
        } else {
            web.loadUrl(purchase.checkoutUrl);
        }
    }
    static boolean allowedSitePage(String candidate, String base, String orderId) {
        try {
            URI page = new URI(candidate);
            URI site = new URI(base);
            return "https".equalsIgnoreCase(page.getScheme()) && page.getRawUserInfo() == null
                    && page.getPort() == site.getPort()
                    && site.getHost().equalsIgnoreCase(page.getHost())
                    && "/mobile/pagamento".equals(page.getPath()) && orderId != null
                    && orderId.equals(Uri.parse(candidate).getQueryParameter("orderId"));
        } catch (Exception ignored) {
            return false;
        }
    }
    /**
     * Requires https, no user info, and a default or 443 port. The host must equal a listed domain
     * or end in "." plus one, so "xpagbank.com.br" fails.
     */
    static boolean allowedProvider(String candidate) {
        if (candidate == null) return false;
        try {
            URI uri = new URI(candidate);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
                    || host == null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
            host = host.toLowerCase(Locale.ROOT);
            String[] trusted = {"pagbank.com.br", "pagseguro.com.br", "pagseguro.uol.com.br"};
            for (String domain : trusted) if (host.equals(domain) || host.endsWith("." + domain)) return true;
        } catch (Exception ignored) { }
        return false;
    }
    /**
     * The orderId query must match first. After that, either the app scheme URL checkout/return or
     * an https URL on the base host and port with path /v1/mobile/checkout/return counts. A null
     * order id or parse failure returns false.
     */
    private boolean isReturn(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (!purchase.orderId.equals(uri.getQueryParameter("orderId"))) return false;
            if ("torrafen-mobile".equals(uri.getScheme()))
                return "checkout".equals(uri.getHost()) && "/return".equals(uri.getPath());
            Uri base = Uri.parse(purchase.base);
            return "https".equals(uri.getScheme()) && base.getHost().equals(uri.getHost())
                    && uri.getPort() == base.getPort() && "/v1/mobile/checkout/return".equals(uri.getPath());
        } catch (Exception ignored) { return false; }
    }
    /**
     * Order matters: return URLs are checked first. This order's page is cancelled and reloaded
     * through loadCheckoutPage so the token header is attached. Provider pages proceed, and
     * everything else is cancelled with an explanation.
     */
    private boolean intercept(String url) {
        if (isReturn(url)) { verifyPayment(); return true; }
        if (allowedSitePage(url, purchase.base, purchase.orderId)) {
            loadCheckoutPage(); return true;
        }
        if (allowedProvider(url)) return false;
        message.setText("Esta etapa exige uma página externa ao checkout. O pagamento não foi confirmado. Tente outra forma de pagamento ou entre em contato com o suporte.");
        return true;
    }
    private void verifyPayment() {
        // Only one request runs at a time, and none once payment is finished.
        if (checking || finished || purchase == null) return;
        checking = true;
        // The network call runs off the main thread; results are posted back, so flags and views
        // change only on the UI thread.
        new Thread(() -> {
            try {
                final MobileCheckoutClient.Purchase current =
                        client.checkStatus(purchase.base, purchase.orderId, purchase.checkoutToken);
                // The paid purchase is saved before the activity returns its result.
                if (current.isPaid()) client.saveVerified(current);
                runOnUiThread(() -> {
                    checking = false;
                    if (isFinishing() || isDestroyed()) return;
                    if (current.isPaid()) {
                        finished = true;
                        setResult(RESULT_OK, new Intent().putExtra("orderId", current.orderId));
                        finish();
                    } else if ("refunded".equals(current.status)) {
                        message.setText("Este pagamento foi reembolsado. A captura não foi liberada.");
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    checking = false;
                    if (!isFinishing()) message.setText("Ainda não foi possível confirmar o pagamento com o servidor. A verificação será repetida.");
                });
            }
        }, "torrafen-checkout-confirmation").start();
    }
    /**
     * Leaving sets no result, so the caller gets the activity default, RESULT_CANCELED.
     */
    private void askClose() { new AlertDialog.Builder(this).setTitle("Sair do pagamento?")
        .setMessage("Seu pedido será mantido. Você poderá continuar ou conferir o pagamento ao voltar ao aplicativo.")
        .setNegativeButton("Continuar pagamento", null)
        .setPositiveButton("Voltar ao app", (d, w) -> finish()).show(); }
    /**
     * For example, density 2.75 turns dp(52) into 143 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Back steps through the WebView history before offering to leave.
     */
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else askClose(); }
    /**
     * Removing first keeps resume from starting a second chain; the first check runs right away.
     */
    @Override protected void onResume() { super.onResume(); active = true; handler.removeCallbacks(poll); handler.post(poll); }
    /**
     * A check already in flight still completes and posts its result.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(poll); super.onPause(); }
    /**
     * The WebView history saved here is what createBrowser tries to restore.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); if (web != null) web.saveState(state); }
    /**
     * Stops polling and destroys the WebView so it is not kept after the activity.
     */
    @Override protected void onDestroy() { active = false; handler.removeCallbacks(poll); if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
