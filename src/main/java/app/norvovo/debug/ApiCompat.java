/*
 * Wraps single platform calls in static methods: a notification builder and a low-importance
 * channel for the VPN service, a parsed locale range, and autofill flags for a Flutter view and
 * its structure. The builder and the channel use the same id, so notifications built here post to
 * that channel.
 */
package app.norvovo.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewStructure;

import app.norvovo.vpn.NorvovoVpnService;

import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

/**
 * Thin wrappers around platform calls for notifications, locale ranges and
 * autofill.
 */
public abstract class ApiCompat {
    public static void noop() {
    }

    public static Notification.Builder createNotificationBuilder(NorvovoVpnService service) {
        return new Notification.Builder(service, "norvovo_vpn");
    }

    public static NotificationChannel createNotificationChannel() {
        // The id "norvovo_vpn" is shared with createNotificationBuilder. "VPN" is the channel's
        // display name.
        return new NotificationChannel("norvovo_vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Locale.LanguageRange throws IllegalArgumentException for a malformed tag and
     * NullPointerException for a null one.
     */
    public static Locale.LanguageRange languageRange(String tag) {
        return new Locale.LanguageRange(tag);
    }

    public static void noopCompat() {
    }

    public static void setViewImportantForAutofill(FlutterView view) {
        // IMPORTANT_FOR_AUTOFILL_YES makes the autofill framework include this view when it builds
        // its structure.
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void setViewAutofillType(ViewStructure structure) {
        structure.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    }
}
