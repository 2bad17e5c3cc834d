/*
 * Turns a typed address into a checked http or https URL, optionally limited to YouTube hosts, and
 * builds Android intents that open a URL or launch an installed app by package. webUrl turns every
 * rejection into an IllegalArgumentException with a user-facing message. The one exception is the
 * YouTube-host message, which passes through unchanged. whatsAppChoices collects launch intents
 * for the two WhatsApp packages into a read-only list, business first. The class holds no mutable
 * state.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.IDN;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class CaptureTarget {
    static final String CHROME = "com.android.chrome";
    static final String WHATSAPP = "com.whatsapp";
    static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";
    static final String YOUTUBE = "com.google.android.youtube";

    static String webUrl(String value, boolean requireYouTube) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty()) throw new IllegalArgumentException("Informe o endereço do site que deseja capturar.");
        // Only input without any colon gets the prefix. For example, "example.com:8080" has a
        // colon, so nothing is added, "example.com" parses as its scheme and the scheme test below
        // rejects it.
        if (!url.contains(":")) url = "https://" + url;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            // Rejects other schemes, input with no parsed host, embedded user info, and text over
            // 4096 characters.
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) || host == null
                    || uri.getRawUserInfo() != null || uri.getPort() > 65535 || uri.getPort() < -1 || url.length() > 4096) {
                // An exception with no message falls to the first catch and is replaced by the
                // generic address message.
                throw new IllegalArgumentException();
            }
            // The host is converted to ASCII and lowercased with the root locale, so the suffix
            // test compares the same form on any device locale. Invalid labels make IDN throw,
            // which also ends in the generic message.
            host = IDN.toASCII(host).toLowerCase(Locale.ROOT);
            // Accepts youtube.com and any subdomain such as m.youtube.com, and youtu.be only
            // exactly. "notyoutube.com" fails because the suffix test needs the leading dot.
            if (requireYouTube && !host.equals("youtube.com") && !host.endsWith(".youtube.com")
                    && !host.equals("youtu.be")) {
                throw new IllegalArgumentException(
                        "Para abrir no YouTube, informe um link de youtube.com ou youtu.be.");
            }
            // Returns the URI as parsed; the lowercased host was used only for the check above.
            return uri.toASCIIString();
        } catch (IllegalArgumentException ex) {
            // This prefix test is the only thing that lets the YouTube message survive the catch,
            // so changing that message text breaks it.
            if (ex.getMessage() != null && ex.getMessage().startsWith("Para abrir")) throw ex;
            throw new IllegalArgumentException("Informe um endereço válido, como https://www.youtube.com.");
        } catch (Exception ex) {
            throw new IllegalArgumentException("Informe um endereço válido, começando com https:// ou http://.");
        }
    }

    /**
     * The intent is limited to browsable handlers. A non-null package pins it to that app; null
     * leaves the choice to the system.
     */
    static Intent site(String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (packageName != null) intent.setPackage(packageName);
        return intent;
    }

    /**
     * Any lookup failure, including an unknown package, is reported as not installed.
     */
    static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The package manager returns null when the package has no launchable activity, and
     * whatsAppChoices treats null as absent.
     */
    static Intent app(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    static final class AppChoice {
        final String packageName;
        final String label;
        final Intent launchIntent;

        AppChoice(String packageName, String label, Intent launchIntent) {
            this.packageName = packageName;
            this.label = label;
            this.launchIntent = launchIntent;
        }
    }

    static List<AppChoice> whatsAppChoices(Context context) {
        return whatsAppChoices(
                app(context, WHATSAPP_BUSINESS), app(context, WHATSAPP));
    }

    /**
     * The list holds zero to two entries, business before personal, and is empty when both intents
     * are null.
     */
    static List<AppChoice> whatsAppChoices(Intent business, Intent personal) {
        List<AppChoice> choices = new ArrayList<>(2);
        if (business != null) {
            choices.add(new AppChoice(
                    WHATSAPP_BUSINESS, "WhatsApp Business", business));
        }
        if (personal != null) {
            choices.add(new AppChoice(WHATSAPP, "WhatsApp", personal));
        }
        return Collections.unmodifiableList(choices);
    }

    private CaptureTarget() {}
}
