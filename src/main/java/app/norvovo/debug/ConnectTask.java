package app.norvovo.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import app.norvovo.core.core.Core;

import io.flutter.plugin.common.MethodChannel;

import kotlin.text.StringsKt;

/** Resolves a link and connects, fetches the weather, or starts the VPN, chosen by kind. */
public final class ConnectTask implements Runnable {
    /**
     * For kind 2 this holds the config text rather than a link, because kind 0 passes the resolved
     * config here.
     */
    public final String link;
    public final VpnController plugin;
    public final MethodChannel.Result result;
    public final int kind;

    /**
     * Always kind 2. Kind 0 uses it to start the VPN on the UI thread with the resolved config.
     */
    public ConnectTask(VpnController plugin, String link, MethodChannel.Result result) {
        this.kind = 2;
        this.plugin = plugin;
        this.link = link;
        this.result = result;
    }

    public ConnectTask(String str, VpnController plugin, MethodChannel.Result result, int i) {
        this.kind = i;
        this.link = str;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String link = this.link;

                VpnController controller = this.plugin;

                MethodChannel.Result result = this.result;
                String vpn = "vpn://";
                String mode = "";
                try {
                    if (StringsKt.startsWith(link, vpn, false)) {
                        // Posts "connecting" to the stream before the blocking fetch.
                        StateTask task = new StateTask(0, controller);
                        Activity activity = controller.activity;
                        activity.runOnUiThread(task);
                        mode = Core.fetchAwgConf(link);
                        // The editor is cast to DeferredPrefsEditor, so prefs must hand out that
                        // type or this throws ClassCastException.
                        DeferredPrefsEditor editor = (DeferredPrefsEditor) controller.prefs.edit();
                        editor.putString("awg_conf", mode);
                        editor.putString("vpn_link", link);
                        String apiKey = Core.lastApiKey();
                        String apiKeyOrNull = apiKey;
                        // An empty key from Core becomes null and is not stored, so an earlier
                        // saved api_key is kept.
                        if (apiKeyOrNull.length() <= 0) {
                            apiKeyOrNull = null;
                        }
                        if (apiKeyOrNull != null) {
                            editor.putString("api_key", apiKeyOrNull);
                        }

                        String subUrl = Core.lastSubscriptionURL();
                        String subUrlOrNull = subUrl;
                        // Same rule as the key: an empty subscription URL keeps the stored
                        // sub_url.
                        if (subUrlOrNull.length() <= 0) {
                            subUrlOrNull = null;
                        }
                        if (subUrlOrNull != null) {
                            editor.putString("sub_url", subUrlOrNull);
                        }
                        // All four values are written in one apply, and only after every Core call
                        // succeeded; a throw before this point saves nothing.
                        editor.apply();
                    } else {
                        String string = controller.prefs.getString("awg_conf", "");
                        mode = string != null ? string : "";
                    }
                } catch (Exception cause) {
                    android.util.Log.e("NorvovoVPN", "resolveAndConnect FAILED: " + cause.getMessage(), cause);
                    String msg = cause.getMessage();
                    
                    // A null message is stored as "unknown", so last_error never holds null.
                    String storedMessage = (msg != null) ? msg : "unknown";
                    DeferredPrefsEditor errorEditor = (DeferredPrefsEditor) controller.prefs.edit();
                    errorEditor.putString("last_error", storedMessage);
                    errorEditor.apply();
                    // UiTask kind 2 sends "error: " plus the message to the stream and fails the
                    // call with RESOLVE_FAILED.
                    UiTask task = new UiTask(controller, cause, result);
                    Activity activity = controller.activity;
                    
                    activity.runOnUiThread(task);
                    return;
                }
                // An empty config fails the call as NO_CONFIG through CommandTask's default
                // branch.
                if (mode.length() == 0) {
                    android.util.Log.e("NorvovoVPN", "no config available (empty after resolve)");
                    controller.activity.runOnUiThread(new CommandTask(controller, result, 4));
                } else {
                    controller.activity.runOnUiThread(new ConnectTask(controller, mode, result));
                }
                return;
            }
            case 1: {

                String link = this.link;
                // Any failure leaves the output as "", so the call still succeeds with an empty
                // string.
                String output = "";
                try {
                         output = Core.fetchWeather(link);

                } catch (Exception ignored) {
                }

                this.plugin.activity.runOnUiThread(new ResultReplier(this.result, output, 0));
                return;
            }
            default:
                VpnController plugin = this.plugin;
                Activity activity = plugin.activity;
                // prepare returns null when the app already holds VPN consent; otherwise it
                // returns the consent Intent to launch.
                Intent intent = VpnService.prepare(activity);
                String link = this.link;
                MethodChannel.Result result = this.result;
                if (intent == null) {

                    DeferredPrefsEditor p = (DeferredPrefsEditor) plugin.prefs.edit();
                    // Marks autoconnect as wanted, then asks the service to start with the config.
                    // The call succeeds without waiting for the tunnel to come up.
                    p.putBoolean("autoconnect_desired", true);
                    p.apply();
                    plugin.dispatchServiceAction("app.norvovo.vpn.START", link, null);
                    result.success(null);
                    return;
                }
                // Parked on the controller so the reply can be given once the consent activity
                // returns with request code 1001.
                plugin.pendingLink = link;
                plugin.pendingResult = result;
                try {
                    activity.startActivityForResult(intent, 1001);
                } catch (ActivityNotFoundException e) {
                    Log.w("NorvovoVPN", "no VPN consent activity on this device: " + e.getClass().getSimpleName());
                    // Cleared because this call is failed right here, and a Flutter result must
                    // not be answered twice.
                    plugin.pendingLink = null;
                    plugin.pendingResult = null;
                    result.error("PERMISSION_DENIED", "VPN consent screen is not available on this device", null);
                }
        }
    }
}
