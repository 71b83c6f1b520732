/*
 * Reacts to the app's own update broadcast by reading autoconnect_desired and sub_json from the
 * SecurePrefs store. These are the same keys that MainActivity's early autoconnect reads. It then
 * passes the cached subscription to NorvovoVpnService in a START_SUB intent tagged
 * package_replaced.
 */
package app.norvovo.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.norvovo.debug.MergedSharedPreferences;
import app.norvovo.debug.SecurePrefs;

import java.util.Objects;

/**
 * Restarts NorvovoVpnService with the cached subscription after the app has been
 * updated in place. Requires autoconnect to be on, a cached sub to exist and the
 * VPN permission to be granted already; every outcome is logged.
 */
public final class PackageReplacedReceiver extends BroadcastReceiver {
    
    public PackageReplacedReceiver() {
        super();
    }
    
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // subJson starts empty, so a null from getString is treated like an absent sub.
        String subJson = "";
        if (!Objects.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }
        try {
            MergedSharedPreferences prefs = SecurePrefs.INSTANCE.getStore(ctx);
            if (!prefs.getBoolean("autoconnect_desired", false)) {
                Log.w("NorvovoVPN", "package_replaced: not reconnecting \u2014 autoconnect is off");
                return;
            }
            String cachedSub = prefs.getString("sub_json", "");
            if (cachedSub != null) {
                subJson = cachedSub;
            }
            if (subJson.length() == 0) {
                Log.w("NorvovoVPN", "package_replaced: not reconnecting \u2014 no cached sub");
                return;
            }
            // prepare returns a consent Intent when permission is missing. A receiver cannot show
            // that Intent, so the start is skipped.
            if (VpnService.prepare(ctx) != null) {
                Log.w("NorvovoVPN", "package_replaced: not reconnecting \u2014 VPN permission not granted");
                return;
            }
            Intent startIntent = new Intent(ctx, NorvovoVpnService.class).setAction("app.norvovo.vpn.START_SUB")
                    .putExtra("sub_json", subJson).putExtra("start_source", "package_replaced");
            // A foreground-service start is used because no activity is visible here. Android then
            // requires the service to promote itself to the foreground.
            ContextCompat.startForegroundService(ctx, startIntent);
            Log.w("NorvovoVPN", "package_replaced: reconnect dispatched");
        } catch (Exception e) {
            // Exceptions, including one from the start call, are logged so they do not propagate
            // out of onReceive.
            Log.w("NorvovoVPN", "package_replaced: reconnect failed: " + e.getMessage());
        }
    }
}
