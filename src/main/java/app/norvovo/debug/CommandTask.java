/*
 * Runs one of five steps picked by kind. Kinds 0 and 1 and the default report a missing
 * subscription, an expired subscription or a missing config. Each sends an error event to the Dart
 * status sink when one is listening, then fails the pending method call. Kind 2 builds a debug
 * zip, tries to upload it and then replies. Kind 3 lists launchable apps and replies. Kinds 2 and
 * 3 post their replies through the activity's runOnUiThread, while the error kinds call the result
 * directly.
 */
package app.norvovo.debug;

import android.app.Activity;
import android.util.Log;

import app.norvovo.core.core.Core;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * Error replies and background steps of the plugin (debug export, app
 * listing), chosen by kind.
 */
public final class CommandTask implements Runnable {
    /**
     * Selects the branch in run: 0 is no subscription, 1 is an expired subscription, 2 is the
     * debug export and 3 is the app listing. Any other value means no config; ConnectTask posts 4
     * for that.
     */
    public final int kind;
    public final VpnController plugin;
    public final MethodChannel.Result result;

    public CommandTask(VpnController plugin, MethodChannel.Result result, int kind) {

        this.kind = kind;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        VpnController plugin = this.plugin;
        MethodChannel.Result result = this.result;
        switch (this.kind) {
            case 0:
                EventChannel.EventSink sink = plugin.eventSink;
                if (sink != null) {
                    sink.success("error: no subscription — paste the /sub/<token> URL");
                } 
                // The event goes to the stream and the error goes to the call, so both a listener
                // and the waiting caller learn of it; a null sink only skips the event.
                result.error("NO_SUB", "No saved subscription — paste the URL first.", null);
                return;
            case 1:
                EventChannel.EventSink expiredSink = plugin.eventSink;
                if (expiredSink != null) {
                    expiredSink.success("error: subscription_expired");
                }
                result.error("SUB_EXPIRED", "Subscription expired — renew to continue.", null);
                return;
            case 2:
                try {
                    // If building the zip throws, the upload is skipped and the outer handler
                    // replies export_failed.
                    File zip = DebugExporter.buildDebugZip(plugin.activity);
                    MergedSharedPreferences prefs = plugin.prefs;
                    // An empty via means nothing was uploaded. Every upload failure below leaves
                    // it empty, so the zip goes to the share path.
                    String via = "";
                    try {
                        String bundle = prefs.getString("clientconfig_bundle", "");
                        if (bundle == null) bundle = "";
                        // A missing bundle leaves debugURL and rawMirrors empty without calling
                        // Core, and an empty debugURL then skips the upload entirely.
                        String debugURL = bundle.length() == 0 ? "" : Core.bundleDebugUploadURL(bundle);

                        // A missing api_key or client_id becomes an empty string and is passed to
                        // the upload unchanged.
                        String apiKey = prefs.getString("api_key", "");
                        if (apiKey == null) apiKey = "";

                        String clientId = prefs.getString("client_id", "");
                        if (clientId == null) clientId = "";

                        String rawMirrors = bundle.length() == 0 ? "" : Core.bundleConfigMirrors(bundle);

                        if (debugURL.length() != 0) {
                            if (plugin.isVpnServiceRunning()) {
                                // Upload through the VPN service first; upload directly if that yields nothing.
                                String zipPath = zip.getAbsolutePath();
                                String viaService = plugin.uploadDebugZip(zipPath, debugURL, apiKey, clientId, rawMirrors);
                                if (viaService.length() == 0) {
                                    via = Core.uploadDebugZip(zip.getAbsolutePath(), debugURL, apiKey, clientId, rawMirrors);
                                } else {
                                    via = viaService;
                                }
                            } else {
                                // When the service is not running, only the direct Core upload is
                                // tried.
                                via = Core.uploadDebugZip(zip.getAbsolutePath(), debugURL, apiKey, clientId, rawMirrors);
                            }
                        }
                    } catch (Exception e) {
                        // An exception from prefs, Core or either upload is thrown before via is
                        // assigned, so via stays empty and the zip goes to the share path.
                        android.util.Log.w("NorvovoVPN", "debug upload failed, falling back to share: " + e.getMessage());
                    }
                    // Example: via "x" with a 2048-byte zip logs "debug log auto-sent via x (2048
                    // bytes)" and replies through UiTask kind 0. An empty via takes the share path
                    // instead.
                    boolean ok = via.length() > 0;
                    final String sentMessage = ok ? "debug log auto-sent via " + via + " (" + zip.length() + " bytes)" : null;
                    final Activity activity = plugin.activity;
                    if (ok) {
                        android.util.Log.w("NorvovoVPN", sentMessage);
                        // UiTask kind 0 replies with the map bytes, sent true and via.
                        activity.runOnUiThread(new UiTask(result, zip, via, 0));
                        return;
                    }
                    // UiTask kind 1 opens the share sheet for the zip and replies with sent false,
                    // or with share_failed if starting the share throws.
                    activity.runOnUiThread(new UiTask(plugin, zip, result));
                    return;
                } catch (Exception e2) {
                    // DeferredTask kind 0 fails the call with export_failed and the exception
                    // message.
                    plugin.activity.runOnUiThread(new DeferredTask(result, 0, e2));
                    return;
                }
            case 3:
                // Stays "[]" if the listing throws, so the call still succeeds with an empty
                // listing instead of failing.
                String listing = "[]";
                try {
                    listing = plugin.listLaunchableApps();
                } catch (Exception unused) {
                }
                plugin.activity.runOnUiThread(new ResultReplier(result, listing, 1));
                return;
            // Any kind other than 0 to 3 takes this branch, and ConnectTask uses 4 for an empty
            // config.
            default: {
                EventChannel.EventSink noConfigSink = plugin.eventSink;
                if (noConfigSink != null) {
                    noConfigSink.success("error: no config — open the vpn:// link from the bot");
                }
                result.error("NO_CONFIG", "No saved config — open the vpn:// link from the bot first.", null);
                return;
            }
        }
    }
}
