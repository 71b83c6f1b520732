/*
 * Routes Flutter MethodChannel calls by method name to a controller: reading and writing its
 * SharedPreferences, sending action intents to NorvovoVpnService, or passing stored subscription
 * and bundle strings to Core helpers. String arguments are trimmed, and null or non-string
 * arguments become empty strings before use. Most cases reply at once on the calling thread. The
 * connect-style cases hand the Result to the controller, and the log export, installed-app and
 * fetchWeather cases hand it to a task on a new thread, so those replies come later. A null or
 * unknown method name gets notImplemented.
 */
package app.norvovo.debug;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.norvovo.core.core.Core;
import app.norvovo.vpn.NorvovoVpnService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * The target is the VpnController that method calls act on. Any other type fails the cast.
 */
public final class VpnMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * Cast to VpnController at the start of every call, before the method name is checked, so even
     * a call that would get notImplemented throws ClassCastException when the target is another
     * type.
     */
    public final Object target;

    public VpnMethodHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        VpnController controller = (VpnController) target;
        String method = call.method;
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "connect": {
                String arg = call.arguments instanceof String ? (String) call.arguments : null;
                String url = arg == null ? "" : arg.trim();
                controller.connectWithUrl(url, "dart_connect", result);
                break;
            }
            // Parsed the same way as connect; only the source tag passed to connectWithUrl
            // differs.
            case "handleVpnLink": {
                String arg = call.arguments instanceof String ? (String) call.arguments : null;
                String url = arg == null ? "" : arg.trim();
                controller.connectWithUrl(url, "dart_vpnlink", result);
                break;
            }
            // Accepts either a map with url and an optional source, or a bare string URL. Source
            // defaults to "dart", and a blank source such as "  " keeps that default.
            case "connectSub": {
                String url = "";
                String session = "dart";
                if (call.arguments instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) call.arguments;
                    String u = map.get("url") instanceof String ? (String) map.get("url") : null;
                    url = u == null ? "" : u.trim();
                    String s = map.get("source") instanceof String ? (String) map.get("source") : null;
                    if (s != null && !s.isBlank()) session = s;
                } else {
                    String u = call.arguments instanceof String ? (String) call.arguments : null;
                    url = u == null ? "" : u.trim();
                }
                // Unlike connect, this goes through connectInBackground, and the Result is handed
                // over to be answered there.
                controller.connectInBackground(url, session, result);
                break;
            }
            // The probe is only dispatched, and the null reply carries no probe outcome.
            case "probeNow":
                controller.dispatchServiceAction("app.norvovo.vpn.PROBE_NOW", null, null);
                result.success(null);
                break;
            case "getPreferredNode": {
                String node = controller.prefs.getString("preferred_node", "");
                // A null from getString is mapped to the empty string, so Dart always receives a
                // String.
                result.success(node != null ? node : "");
                break;
            }
            case "setPreferredNode": {
                String arg = call.arguments instanceof String ? (String) call.arguments : null;
                // Lowercased with Locale.ROOT so the result does not depend on the device locale;
                // " Frankfurt " becomes "frankfurt", and an empty name is stored as is.
                String nameInput = (arg == null) ? "" : arg.trim().toLowerCase(Locale.ROOT);
                // Saved to prefs first, then sent to the service as the node extra. Because apply
                // writes in memory at once, a following getPreferredNode already sees it.
                SharedPreferences.Editor editor = controller.prefs.edit();
                editor.putString("preferred_node", nameInput);
                editor.apply();
                Intent intent = new Intent(controller.activity, NorvovoVpnService.class)
                    .setAction("app.norvovo.vpn.SET_NODE")
                    .putExtra("node", nameInput);
                // A failed startService, such as one refused while the app is in the background,
                // is ignored. The preference stays saved and the call still succeeds.
                try {
                    controller.activity.startService(intent);
                } catch (Exception ignored) {}
                result.success(null);
                break;
            }
            case "listNodes": {
                // The stored subscription goes through Core.prepareSubConfig and then
                // Core.listNodes. If nothing is stored or either call throws, the reply is the
                // literal "[]".
                String sub = controller.prefs.getString("sub_json", "");
                if (sub == null) sub = "";
                String nodes = "[]";
                if (sub.length() != 0) {
                    try {
                        String configToPass = Core.prepareSubConfig(sub);
                        nodes = Core.listNodes(configToPass);
                    } catch (Exception e) {}
                }
                result.success(nodes);
                break;
            }
            // This case and getInstalledApps start a new unpooled thread per call, handing the
            // Result to CommandTask. This handler returns without replying, and repeated calls can
            // run at the same time.
            case "exportDebugLogs":
                new Thread(new CommandTask(controller, result, 2)).start();
                break;
            case "getInstalledApps":
                new Thread(new CommandTask(controller, result, 3)).start();
                break;
            case "setDisallowedApps": {
                String arg = call.arguments instanceof String ? (String) call.arguments : null;
                String csvInput = (arg == null) ? "" : arg.trim();
                // Empty input becomes "[]"; any other text is stored as trimmed without a JSON
                // check, so "a,b" is saved as "a,b".
                String csv = csvInput.length() == 0 ? "[]" : csvInput;
                SharedPreferences.Editor editor = controller.prefs.edit();
                editor.putString("user_disallowed_apps", csv);
                editor.apply();
                result.success(null);
                break;
            }
            case "getDisallowedApps": {
                String apps = controller.prefs.getString("user_disallowed_apps", "[]");
                if (apps == null) apps = "";
                // Null and empty stored values are both answered as "[]", matching the setter's
                // normalisation.
                result.success(apps.length() == 0 ? "[]" : apps);
                break;
            }
            case "setUserDirectDomains": {
                String arg = call.arguments instanceof String ? (String) call.arguments : null;
                String csvInput = (arg == null) ? "" : arg.trim();
                // Same normalisation as setDisallowedApps, stored under user_direct_domains.
                String csv = csvInput.length() == 0 ? "[]" : csvInput;
                SharedPreferences.Editor editor = controller.prefs.edit();
                editor.putString("user_direct_domains", csv);
                editor.apply();
                result.success(null);
                break;
            }
            case "getUserDirectDomains": {
                String domains = controller.prefs.getString("user_direct_domains", "[]");
                if (domains == null) domains = "";
                result.success(domains.length() == 0 ? "[]" : domains);
                break;
            }
            case "setTelemetryEnabled": {
                // A missing or non-boolean argument turns telemetry on, matching the getter's
                // default of true.
                boolean flag = call.arguments instanceof Boolean ? (Boolean) call.arguments : true;
                SharedPreferences.Editor editor = controller.prefs.edit();
                editor.putBoolean("telemetry_enabled", flag);
                editor.apply();
                Intent intent = new Intent(controller.activity, NorvovoVpnService.class)
                    .setAction("app.norvovo.vpn.SET_TELEMETRY")
                    .putExtra("telemetry_enabled", flag);
                // As with setPreferredNode, a refused service start is ignored once the pref is
                // saved.
                try {
                    controller.activity.startService(intent);
                } catch (Exception ignored) {}
                result.success(null);
                break;
            }
            case "getTelemetryEnabled":
                result.success(controller.prefs.getBoolean("telemetry_enabled", true));
                break;
            case "shouldAutoReconnect": {
                String sub;
                // Every term must hold: auto-connect is wanted, a non-empty sub_json is stored, at
                // least 10000 ms have passed since both lastStatusMillis and lastSyncMillis, and
                // the service is not running. Because of short-circuiting, the service check runs
                // only when the others pass. A status update 4000 ms ago gives 4000 < 10000, so
                // the answer is false.
                boolean reconnect = controller.prefs.getBoolean("autoconnect_desired", false)
                        && (sub = controller.prefs.getString("sub_json", "")) != null && sub.length() != 0
                        && System.currentTimeMillis() - VpnController.lastStatusMillis >= 10000L
                        && System.currentTimeMillis() - VpnController.lastSyncMillis >= 10000L
                        && !controller.isVpnServiceRunning();
                result.success(reconnect);
                break;
            }
            case "refreshSubscription": {
                // With no stored sub_url the reply is false and nothing starts. Otherwise the
                // refresh gets NoOpResult.INSTANCE, and true is sent here whatever the refresh
                // outcome.
                String refreshUrl = controller.prefs.getString("sub_url", "");
                if (refreshUrl == null) refreshUrl = "";
                if (refreshUrl.length() == 0) {
                    result.success(false);
                } else {
                    controller.connectInBackground(refreshUrl, "refresh_sub", NoOpResult.INSTANCE);
                    result.success(true);
                }
                break;
            }
            case "queryStatus":
                controller.dispatchServiceAction("app.norvovo.vpn.QUERY_STATUS", null, null);
                result.success(null);
                break;
            case "disconnect": {
                // autoconnect_desired is cleared before the stop is sent, so a later
                // shouldAutoReconnect returns false.
                SharedPreferences.Editor editor = controller.prefs.edit();
                editor.putBoolean("autoconnect_desired", false);
                editor.apply();

                controller.dispatchServiceAction("app.norvovo.vpn.STOP", null, "dart_disconnect");
                result.success(null);
                break;
            }
            case "clearSavedConfig": {
                // The service is stopped first, then the saved config, subscription, key and
                // bundle entries are removed in one apply. preferred_node, the app and domain
                // lists and telemetry_enabled are kept.
                controller.dispatchServiceAction("app.norvovo.vpn.STOP", null, "switch_identity");
                SharedPreferences.Editor eClear = controller.prefs.edit();
                eClear.remove("awg_conf");
                eClear.remove("vpn_link");
                eClear.remove("sub_url");
                eClear.remove("sub_json");
                eClear.remove("api_key");
                eClear.remove("clientconfig_bundle");
                eClear.remove("clientconfig_fetched_at");
                eClear.remove("clientconfig_etag");
                eClear.remove("last_error");
                eClear.remove("autoconnect_desired");
                eClear.apply();
                result.success(null);
                break;
            }
            case "hasSavedConfig": {
                // awg_conf is checked first, and sub_json only when awg_conf is null or empty;
                // either one being non-empty gives true.
                String savedConf = controller.prefs.getString("awg_conf", "");
                boolean hasConf = savedConf != null && savedConf.length() != 0;
                if (!hasConf) {
                    savedConf = controller.prefs.getString("sub_json", "");
                    hasConf = savedConf != null && savedConf.length() != 0;
                }
                result.success(hasConf);
                break;
            }
            case "hasSavedSub": {
                String savedSub = controller.prefs.getString("sub_json", "");
                result.success(savedSub != null && savedSub.length() != 0);
                break;
            }
            case "getSelectorState": {
                String selState = "{}";
                // Read from the activity's files directory; a missing file or a read error leaves
                // the reply as "{}".
                File stateFile = new File(controller.activity.getFilesDir(), "selector_state.json");
                try {
                    if (stateFile.exists()) selState = FilesKt.readText(stateFile, Charsets.UTF_8);
                } catch (Exception ignored) {}
                result.success(selState);
                break;
            }
            case "fetchWeather": {
                // The trimmed URL is passed unchecked to a ConnectTask with kind 1 on a new
                // thread, which receives the Result and replies from there.
                String geoUrl = call.arguments instanceof String ? (String) call.arguments : null;
                String sourceUrl = (geoUrl == null) ? "" : geoUrl.trim();
                new Thread(new ConnectTask(sourceUrl, controller, result, 1)).start();
                break;
            }
            case "getSubscriptionStatus": {
                // Reads the bundle from prefs, not from BundleStore. An empty or missing bundle,
                // or any Core exception, leaves the reply as "{}".
                String subValue = controller.prefs.getString("clientconfig_bundle", "");
                if (subValue == null) subValue = "";
                String subStatus = "{}";
                if (subValue.length() != 0) {
                    try {
                        subStatus = Core.subscriptionStatus(subValue, controller.getAppVersionName());
                    } catch (Exception ignored) {}
                }
                result.success(subStatus);
                break;
            }
            case "getDiagnostics": {
                // Same fallback as getSubscriptionStatus, but only the bundle is passed to Core.
                String diagValue = controller.prefs.getString("clientconfig_bundle", "");
                if (diagValue == null) diagValue = "";
                String diag = "{}";
                if (diagValue.length() != 0) {
                    try {
                        diag = Core.bundleDiagnostics(diagValue);
                    } catch (Exception ignored) {}
                }
                result.success(diag);
                break;
            }
            case "openUrl": {
                String u = call.arguments instanceof String ? (String) call.arguments : null;
                u = (u == null) ? "" : u.trim();
                // only https and market links are opened
                if (u.startsWith("https://") || u.startsWith("market://")) {
                    try {
                        controller.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ignored) {}
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }
}
