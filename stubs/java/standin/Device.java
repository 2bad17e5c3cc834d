package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Sets up this machine as the app's device: the Android keystore stand-in and the service
 * stand-in. Reads the screen as a person would, through the texts that show.
 */
public final class Device {
    public static void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        CheckoutService.start();
        CheckoutService.down = false;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(View screen, String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text(screen).contains(text)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("The screen does not show \"" + text + "\":\n" + text(screen));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting on the screen.");
    }

    /** Taps the visible view whose text starts with label. */
    public static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("No \"" + label + "\" on the screen:\n" + text(root));
        view.performClick();
    }

    /** Types value into the field whose hint starts with hint. */
    public static void type(View root, String hint, String value) {
        View view = find(root, hint);
        if (!(view instanceof EditText)) throw new AssertionError("No field \"" + hint + "\" on the screen.");
        ((EditText) view).setText(value);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.toString().startsWith(label)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of the visible views under root, one a line. */
    public static String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private Device() {
    }
}
