/*
 * Starts WebView initialization through WebViewCompat.startUpWebView, with background work on one
 * shared executor. preload builds its config with UI-thread startup tasks turned off, discards
 * success and only logs failures, synchronous ones included. finishStartup runs startup with the
 * default config and passes the outcome to the caller's receiver, which is how CheckoutActivity
 * knows when it may create its WebView.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewOutcomeReceiver;
import androidx.webkit.WebViewStartUpConfig;
import androidx.webkit.WebViewStartUpResult;
import androidx.webkit.WebViewStartupException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CheckoutWebViewStartup {
    /**
     * One daemon thread: it does not keep the process alive, and queued startup work runs one task
     * at a time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(command -> {
        Thread thread = new Thread(command, "torrafen-payment-browser-startup");
        thread.setDaemon(true);
        return thread;
    });

    static void preload(Context context) {
        try {
            WebViewCompat.startUpWebView(context.getApplicationContext(),
                    new WebViewStartUpConfig.Builder(EXECUTOR)
                            .setShouldRunUiThreadStartUpTasks(false).build(),
                    new WebViewOutcomeReceiver<WebViewStartUpResult,
                            WebViewStartupException>() {
                        @Override public void onResult(WebViewStartUpResult result) { }

                        @Override public void onError(WebViewStartupException error) {
                            Log.w("TorrafenMobile",
                                    "Payment browser preload was unavailable");
                        }
                    });
        } catch (RuntimeException ignored) {
            Log.w("TorrafenMobile", "Payment browser preload was unavailable");
        }
    }

    /**
     * Unlike preload, this does not catch RuntimeException; the caller must handle it.
     */
    static void finishStartup(Context context,
            WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> receiver) {
        WebViewCompat.startUpWebView(context.getApplicationContext(),
                new WebViewStartUpConfig.Builder(EXECUTOR).build(), receiver);
    }

    private CheckoutWebViewStartup() { }
}
