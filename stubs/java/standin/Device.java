package standin;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up this machine as the app's device: the Android keystore stand-in, the service stand-in,
 * and internal audio: a tone that plays while the app records it through Robolectric's
 * AudioRecord, and an AAC encoder stand-in that passes its samples through. Reads the screen as a
 * person would, through the texts that show. Its Results shadow is installed by
 * src/test/resources/robolectric.properties.
 */
public final class Device {
    public static void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // A new device for each test: FileProvider keeps its roots for the life of the process.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        CheckoutService.start();
        CheckoutService.down = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            /** 440 Hz stereo PCM 16-bit at 48 kHz, paced to the real time it lasts. */
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int frames = size / 4;
                for (int i = 0; i < frames; i++, frame++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 48_000.0));
                    for (int channel = 0; channel < 2; channel++) {
                        data[offset + i * 4 + channel * 2] = (byte) sample;
                        data[offset + i * 4 + channel * 2 + 1] = (byte) (sample >> 8);
                    }
                }
                try {
                    Thread.sleep(frames * 1000L / 48_000);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                return frames * 4;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /**
     * A local ResultReceiver answers on its handler's thread, as on a device; Robolectric's own
     * shadow answers on the sender's thread.
     */
    @Implements(ResultReceiver.class)
    public static class Results {
        @RealObject private ResultReceiver receiver;

        @Implementation
        protected void send(int code, Bundle data) {
            Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
            Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(Bundle.class, data));
            if (handler == null) deliver.run();
            else handler.post(deliver);
        }
    }

    /**
     * Runs the main looper, the device clock going on a tenth of a second a step, until the
     * condition holds, for at most 20 seconds.
     */
    public static void waitFor(View screen, String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (text(screen).contains(text)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("The screen does not show \"" + text + "\":\n" + text(screen));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting on the screen.");
    }

    /** Taps the visible view whose text starts with label, or the control that holds it. */
    public static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("No \"" + label + "\" on the screen:\n" + text(root));
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View)
            view = (View) view.getParent();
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
