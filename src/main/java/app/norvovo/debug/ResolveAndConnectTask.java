/*
 * Runs one of two jobs, chosen by which constructor built the task. Kind 1 turns user input into a
 * config JSON in one of three ways: it imports an out-of-band bundle, reuses or fetches a
 * clientconfig bundle through Core, or falls back to the cached JSON. It stores the results in the
 * merged preferences and refuses an expired subscription. On success it posts a kind 0 task to the
 * UI thread with the JSON, its key and the same Flutter result. Kind 0 asks Android for VPN
 * consent, then either starts the VPN at once or parks the request on the controller while the
 * consent screen runs.
 */
package app.norvovo.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import app.norvovo.core.core.Core;

import util.DeviceIds;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ResolveAndConnectTask implements Runnable {
    /**
     * Selects the branch in run: 0 means consent and start, and any other value means resolve. The
     * constructors only ever set 0 or 1.
     */
    public final int kind;
    public final VpnController controller;
    /**
     * For kind 0 this is the config JSON. For kind 1 it is the raw user input, which splitPipePair
     * divides into a link and an optional api key.
     */
    public final String input;
    public final MethodChannel.Result result;
    /**
     * For kind 0 this is the permission state handed to startSubscriptionVpn. For kind 1 it is the
     * chain value, passed on unchanged as the permission state of the kind 0 task posted at the
     * end.
     */
    public final String key;

    /**
     * The two constructors differ only in argument order: (String, String, Result) here versus
     * (String, Result, String) below. Swapping the arguments silently selects the other kind.
     */
    public ResolveAndConnectTask(VpnController controller, String configJson, String permissionState, MethodChannel.Result pendingResult) {
        this.kind = 0;
        this.controller = controller;
        this.input = configJson;
        this.key = permissionState;
        this.result = pendingResult;
    }

    public ResolveAndConnectTask(VpnController controller, String input, MethodChannel.Result result, String chain) {
        this.kind = 1;
        this.controller = controller;
        this.input = input;
        this.result = result;
        this.key = chain;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Activity activity = controller.activity;
                // VpnService.prepare returns null when the app already holds VPN consent, so the
                // VPN is started and Flutter is answered immediately.
                Intent prepareIntent = VpnService.prepare(activity);
                if (prepareIntent == null) {
                    controller.startSubscriptionVpn(input, key);
                    result.success(null);
                    return;
                }
                // The config, permission state and pending result stay on the controller while the
                // consent activity, started with request code 1002, is open. No reply is sent on
                // this path.
                controller.pendingConfig = input;
                controller.permissionState = key;
                controller.pendingResult = result;
                try {
                    activity.startActivityForResult(prepareIntent, 1002);
                    return;
                } catch (ActivityNotFoundException e) {
                    Log.w("NorvovoVPN", "no VPN consent activity on this device: " + e.getClass().getSimpleName());
                    controller.pendingConfig = null;
                    controller.permissionState = "permission";
                    controller.pendingResult = null;
                    result.error("PERMISSION_DENIED", "VPN consent screen is not available on this device", null);
                    return;
                }
            }
            default: {
                VpnController vpnController = controller;
                String input = this.input;
                MethodChannel.Result result = this.result;
                MergedSharedPreferences mergedSharedPreferences = vpnController.prefs;
                Activity activity = vpnController.activity;
                String json;
                try {
                    // The link decides the route. apiKey is null when the input carries none, and
                    // in that case a stored key may be used further down.
                    Pair pair = VpnController.splitPipePair(input);
                    String link = (String) pair.getFirst();
                    String apiKey = (String) pair.getSecond();
                    String extractConfigUrl = VpnController.extractConfigUrl(link);
                    // isOobLink tests the whole input, not the extracted URL, so an out-of-band
                    // payload is recognized before any URL handling.
                    boolean isOobLink = VpnController.isOobLink(input);
                    if (!isOobLink) {
                        // Handles URLs without "/clientconfig/". An https URL is refused with an
                        // exception that the outer catch reports. Any other input falls back to
                        // the cached JSON.
                        if (!StringsKt.contains(extractConfigUrl, "/clientconfig/", false)) {
                            if (StringsKt.startsWith(extractConfigUrl, "https://", false)) {
                                Log.w("NorvovoVPN", "refusing legacy readable /sub URL (sealed-only APK) — направляю на свежую ссылку из бота");
                                throw new IllegalArgumentException("Ссылка устарела — получите свежую ссылку / QR / файл в боте");
                            }
                            // Both branches fall back to the cached sing-box config.
                            String cachedUrl;
                            String cachedBundle;
                            if (input.length() == 0
                                    && StringsKt.contains((cachedUrl = mergedSharedPreferences.getString("sub_url", "")) == null ? "" : cachedUrl, "/clientconfig/", false)
                                    && ((cachedBundle = mergedSharedPreferences.getString("clientconfig_bundle", "")) == null ? "" : cachedBundle).length() > 0) {
                                json = mergedSharedPreferences.getString("sub_json", "");
                            } else {
                                json = mergedSharedPreferences.getString("sub_json", "");
                            }
                            // Null becomes empty so the empty-config check after the try replies
                            // through CommandTask instead of failing.
                            if (json == null) {
                                json = "";
                            }
                        } else {
                            // StateTask 0 is posted to the UI thread before any network work
                            // starts.
                            activity.runOnUiThread(new StateTask(0, vpnController));
                            String cachedUrl = mergedSharedPreferences.getString("sub_url", "");
                            if (cachedUrl == null) {
                                cachedUrl = "";
                            }
                            // A non-empty cached URL that differs marks a new token. For example,
                            // cached ".../clientconfig/A" against new ".../clientconfig/B" gives
                            // true, so the stored api_key and ETag are not sent. An empty cache
                            // gives false.
                            boolean tokenChanged = cachedUrl.length() > 0 && !cachedUrl.equals(extractConfigUrl);
                            if (tokenChanged) {
                                Log.w("NorvovoVPN", "new clientconfig token differs from the cached one — dropping the previous account's api_key and ETag for this fetch");
                            }
                            // A key found in the input always wins. Otherwise the stored api_key
                            // is used, or an empty key if the token changed.
                            if (apiKey == null) {
                                if (!tokenChanged) {
                                    apiKey = mergedSharedPreferences.getString("api_key", "");
                                    if (apiKey == null) {
                                        apiKey = "";
                                    }
                                } else {
                                    apiKey = "";
                                }
                            }
                            String clientId = DeviceIds.deviceId(activity, mergedSharedPreferences);
                            String bundle = mergedSharedPreferences.getString("clientconfig_bundle", "");
                            if (bundle == null) {
                                bundle = "";
                            }
                            json = mergedSharedPreferences.getString("sub_json", "");
                            if (json == null) {
                                json = "";
                            }
                            String storedUrl = mergedSharedPreferences.getString("sub_url", "");
                            if (storedUrl == null) {
                                storedUrl = "";
                            }
                            long fetchedAt = mergedSharedPreferences.getLong("clientconfig_fetched_at", 0L);
                            long bundleRefreshAfterSeconds;
                            try {
                                // A bundle that cannot be parsed yields 0 instead of failing the
                                // connect.
                                bundleRefreshAfterSeconds = bundle.length() > 0 ? Core.bundleRefreshAfterSeconds(bundle) : 0L;
                            } catch (Exception e) {
                                bundleRefreshAfterSeconds = 0L;
                            }
                            long ageSeconds = (System.currentTimeMillis() - fetchedAt) / 1000L;
                            // Reuse needs all four conditions: the same URL, a non-empty bundle,
                            // non-empty JSON and a recorded fetch time. When they hold, json keeps
                            // the cached value and no request is made.
                            if (storedUrl.equals(extractConfigUrl) && bundle.length() > 0 && json.length() > 0 && fetchedAt > 0L) {
                                // The cached config for the same URL is used as is.
                                if (bundleRefreshAfterSeconds > 0L) {
                                    int staleness = Long.compare(ageSeconds, bundleRefreshAfterSeconds);
                                }
                            } else {
                                String etag;
                                // The cached ETag is sent only for the same token. A changed token
                                // fetches unconditionally.
                                if (!tokenChanged) {
                                    etag = mergedSharedPreferences.getString("clientconfig_etag", "");
                                    if (etag == null) {
                                        etag = "";
                                    }
                                } else {
                                    etag = "";
                                }
                                // The mirror list comes from the cached bundle. With no bundle, or
                                // a parse error, it stays empty.
                                String mirrors = "";
                                try {
                                    mirrors = bundle.length() > 0 ? Core.bundleConfigMirrors(bundle) : "";
                                } catch (Exception e) {
                                }
                                vpnController.pushCountryContext();
                                String cc = vpnController.getCountryCode();
                                // With no cached bundle, the no-cache flag is set for this fetch.
                                // It is reset to false after the first attempt whether that
                                // attempt succeeds or throws, so the retry below and later fetches
                                // run with it off.
                                boolean noCache = bundle.length() == 0;
                                try {
                                    Core.setClientconfigNoCache(noCache);
                                } catch (Throwable th) {
                                }
                                if (noCache) {
                                    Log.w("NorvovoVPN", "no cached bundle — requesting the issue in ranged chunks");
                                }
                                StringsKt.take(clientId, 8);
                                for (int i2 = 0; i2 < mirrors.length(); i2++) {
                                    mirrors.charAt(i2);
                                }
                                String fetched = null;
                                boolean keepCached = false;
                                try {
                                    fetched = Core.fetchClientConfigWithMirrors(extractConfigUrl, apiKey, clientId, etag, mirrors, cc, vpnController.getCellularOperator());
                                    try {
                                        Core.setClientconfigNoCache(false);
                                    } catch (Throwable th) {
                                    }
                                } catch (Exception fetchError) {
                                    try {
                                        Core.setClientconfigNoCache(false);
                                    } catch (Throwable th) {
                                    }
                                    String message = fetchError.getMessage();
                                    // A not_modified error with a cached bundle counts as success.
                                    // Only the fetch time is refreshed, and the cached JSON read
                                    // above is kept.
                                    if (message != null && StringsKt.contains(message, "not_modified", false) && bundle.length() > 0) {
                                        DeferredPrefsEditor touchEditor = (DeferredPrefsEditor) mergedSharedPreferences.edit();
                                        touchEditor.putLong("clientconfig_fetched_at", System.currentTimeMillis());
                                        touchEditor.apply();
                                        keepCached = true;
                                    } else if (message != null && StringsKt.contains(message, "not_modified", false) && etag.length() > 0) {
                                        Log.w("NorvovoVPN", "fetchClientConfig 304 but no cached bundle — clearing stale etag and retrying");
                                        DeferredPrefsEditor etagEditor = (DeferredPrefsEditor) mergedSharedPreferences.edit();
                                        etagEditor.remove("clientconfig_etag");
                                        etagEditor.apply();
                                        fetched = Core.fetchClientConfigWithMirrors(extractConfigUrl, apiKey, clientId, "", mirrors, cc, vpnController.getCellularOperator());
                                    } else {
                                        // The lite fallback runs only when nothing is cached and
                                        // the error is not rate_limited, device_limit or
                                        // not_modified. A timeout with an empty bundle tries
                                        // fetchLiteConfig, while the same timeout with a cached
                                        // bundle rethrows. If the lite fetch also fails, the
                                        // original error is rethrown.
                                        String reason = message == null ? "" : message;
                                        if (!StringsKt.contains(reason, "rate_limited", false)
                                                && !StringsKt.contains(reason, "device_limit", false)
                                                && !StringsKt.contains(reason, "not_modified", false)
                                                && bundle.length() == 0) {
                                            Log.w("NorvovoVPN", "full clientconfig failed (" + reason + ") — trying C5 lite bootstrap …");
                                            try {
                                                fetched = Core.fetchLiteConfig(extractConfigUrl, apiKey, clientId, mirrors, cc, vpnController.getCellularOperator());
                                                String liteHost = "";
                                                try {
                                                    liteHost = Core.lastFetchHost();
                                                } catch (Exception e) {
                                                }
                                                Log.w("NorvovoVPN", "C5 lite bootstrap OK: host=" + liteHost + " bytes=" + fetched.length());
                                            } catch (Exception liteError) {
                                                Log.e("NorvovoVPN", "C5 lite bootstrap also failed: " + liteError.getMessage() + " — surfacing original");
                                                throw fetchError;
                                            }
                                        } else {
                                            throw fetchError;
                                        }
                                    }
                                }
                                // Runs whenever fresh bundle text came from the full, retried or
                                // lite fetch. This code saves it together with the JSON extracted
                                // from it.
                                if (!keepCached) {
                                    String host = "";
                                    try {
                                        host = Core.lastFetchHost();
                                    } catch (Exception e) {
                                    }
                                    boolean tunnel = false;
                                    try {
                                        tunnel = Core.debugProxyActive();
                                    } catch (Exception e) {
                                    }
                                    boolean direct = !tunnel;
                                    Object wireBytes;
                                    // A failure of lastFetchNetBytes becomes a Result.Failure and
                                    // is logged as -1 instead of aborting the connect.
                                    try {
                                        wireBytes = Core.lastFetchNetBytes();
                                    } catch (Throwable th) {
                                        wireBytes = ResultKt.createFailure(th);
                                    }
                                    if (wireBytes instanceof Result.Failure) {
                                        wireBytes = -1L;
                                    }
                                    int length = fetched.length();
                                    String country = cc.length() == 0 ? "?" : cc;
                                    Log.w("NorvovoVPN", "config_fetch OK: host=" + host + " tunnel=" + tunnel + " direct=" + direct + " wire_bytes=" + wireBytes + " decoded_bytes=" + length + " country=" + country);
                                    // If extraction or the telemetry key read throws, control
                                    // jumps to the outer catch before any preference in this edit
                                    // is written.
                                    json = Core.extractSingboxFromBundle(fetched);
                                    String telemetryKey = Core.bundleTelemetryApiKey(fetched);
                                    DeferredPrefsEditor mergedPrefsEditor2 = (DeferredPrefsEditor) mergedSharedPreferences.edit();
                                    mergedPrefsEditor2.putString("sub_url", extractConfigUrl);
                                    mergedPrefsEditor2.putString("sub_json", json);
                                    mergedPrefsEditor2.putString("clientconfig_bundle", fetched);
                                    mergedPrefsEditor2.putLong("clientconfig_fetched_at", System.currentTimeMillis());
                                    // The build marker is stored alongside each freshly fetched
                                    // bundle.
                                    mergedPrefsEditor2.putString("last_app_build", "bb364aac1");
                                    try {
                                        mergedPrefsEditor2.putString("bundle_version", Core.bundleVersion(fetched));
                                    } catch (Exception e) {
                                    }
                                    // The bundle's telemetry key wins over the key used for the
                                    // request. With neither, the stored api_key is left as it is.
                                    if (telemetryKey.length() > 0) {
                                        mergedPrefsEditor2.putString("api_key", telemetryKey);
                                    } else if (apiKey.length() > 0) {
                                        mergedPrefsEditor2.putString("api_key", apiKey);
                                    }
                                    String newEtag = "";
                                    try {
                                        newEtag = Core.lastClientConfigETag();
                                    } catch (Exception e) {
                                    }
                                    // An empty new ETag leaves the previously stored one in place.
                                    if (newEtag.length() > 0) {
                                        mergedPrefsEditor2.putString("clientconfig_etag", newEtag);
                                    }
                                    // commit writes the URL, JSON, bundle, time and ETag together.
                                    // The expiry check after the try reads clientconfig_bundle
                                    // back from these preferences.
                                    mergedPrefsEditor2.commit();
                                }
                            }
                        }
                    } else {
                        activity.runOnUiThread(new StateTask(0, vpnController));
                        // The trimmed input is imported as a bundle. An import or extraction
                        // failure goes to the catch, where a message containing "OOB" in any case
                        // maps to error: oob_import_failed.
                        String bundle = Core.importOOBBundle(StringsKt.trim(input).toString());
                        json = Core.extractSingboxFromBundle(bundle);
                        String telemetryKey = "";
                        try {
                            telemetryKey = Core.bundleTelemetryApiKey(bundle);
                        } catch (Exception e) {
                        }
                        DeferredPrefsEditor mergedPrefsEditor = (DeferredPrefsEditor) mergedSharedPreferences.edit();
                        mergedPrefsEditor.putString("sub_json", json);
                        mergedPrefsEditor.putString("clientconfig_bundle", bundle);
                        mergedPrefsEditor.putLong("clientconfig_fetched_at", System.currentTimeMillis());
                        if (telemetryKey.length() > 0) {
                            mergedPrefsEditor.putString("api_key", telemetryKey);
                        }
                        try {
                            mergedPrefsEditor.putString("bundle_version", Core.bundleVersion(bundle));
                        } catch (Exception e2) {
                        }
                        try {
                            // sub_url is set only when the bundle names a refresh URL. The log
                            // prints just the part before "/api/", or the whole URL when that part
                            // is missing.
                            String oobRefreshURL = Core.oobRefreshURL(bundle);
                            if (oobRefreshURL.length() > 0) {
                                mergedPrefsEditor.putString("sub_url", oobRefreshURL);
                                Log.w("NorvovoVPN", "OOB import: refresh armed (" + StringsKt.substringBefore(oobRefreshURL, "/api/", oobRefreshURL) + "/…)");
                            } else {
                                Log.w("NorvovoVPN", "OOB import: bundle carries no refresh URL — periodic refresh stays disabled");
                            }
                        } catch (Exception e3) {
                        }
                        mergedPrefsEditor.commit();
                    }
                } catch (Exception exc) {
                    // Every exception from the resolve steps ends here. The message is stored as
                    // last_error ("unknown" when null), and the reply goes through ErrorReportTask
                    // on the UI thread.
                    Log.e("NorvovoVPN", "resolveAndConnectSub FAILED: " + exc.getMessage(), exc);
                    DeferredPrefsEditor errorEditor = (DeferredPrefsEditor) mergedSharedPreferences.edit();
                    String message = exc.getMessage();
                    errorEditor.putString("last_error", message == null ? "unknown" : message);
                    errorEditor.apply();
                    boolean deviceLimit = message != null && StringsKt.contains(message, "device_limit", false);
                    // The OOB match ignores case, while device_limit and "expired at" must match
                    // exactly.
                    boolean oobFailed = message != null && StringsKt.contains(message, "OOB", true);
                    boolean expired = message != null && StringsKt.contains(message, "expired at", false);
                    String messageOrEmpty = exc.getMessage();
                    if (messageOrEmpty == null) {
                        messageOrEmpty = "";
                    }
                    boolean noSettings = false;
                    // no_settings needs an empty stored bundle and JSON, plus a message without
                    // rate_limited, subscription or not_modified. For example, a plain network
                    // error on a fresh install gives "error: no_settings".
                    if (!deviceLimit && !expired && !oobFailed) {
                        String storedBundle = mergedSharedPreferences.getString("clientconfig_bundle", "");
                        if (storedBundle == null || storedBundle.length() == 0) {
                            String storedJson = mergedSharedPreferences.getString("sub_json", "");
                            if ((storedJson == null || storedJson.length() == 0)
                                    && !StringsKt.contains(messageOrEmpty, "rate_limited", false)
                                    && !StringsKt.contains(messageOrEmpty, "subscription", false)
                                    && !StringsKt.contains(messageOrEmpty, "not_modified", false)) {
                                noSettings = true;
                            }
                        }
                    }
                    // Order settles overlaps: a message containing both device_limit and "expired
                    // at" yields error: device_limit. Anything unmatched keeps its raw message
                    // after "error: ".
                    String status = deviceLimit ? "error: device_limit" : expired ? "error: config_expired" : oobFailed ? "error: oob_import_failed" : noSettings ? "error: no_settings" : "error: " + exc.getMessage();
                    vpnController.activity.runOnUiThread(new ErrorReportTask(vpnController, status, result, deviceLimit, expired, oobFailed, exc));
                    return;
                }
                // An empty config, for example a non-clientconfig input with nothing cached, gets
                // CommandTask 0 and no connect.
                if (json.length() == 0) {
                    activity.runOnUiThread(new CommandTask(vpnController, result, 0));
                    return;
                }
                // The expiry check reads the stored bundle, so after an import or fetch it sees
                // the bundle just committed. With no stored bundle, the connect goes ahead
                // unchecked.
                String storedBundle = mergedSharedPreferences.getString("clientconfig_bundle", "");
                if (storedBundle == null) {
                    storedBundle = "";
                }
                if (storedBundle.length() > 0) {
                    String state = "";
                    try {
                        // A failing status call or unparsable JSON leaves state empty, and the
                        // connect then proceeds.
                        state = new JSONObject(Core.subscriptionStatus(storedBundle, vpnController.getAppVersionName())).optString("state");
                    } catch (Exception e) {
                    }
                    // An expired subscription replies with CommandTask 1 and never reaches the VPN
                    // start.
                    if ("expired".equals(state)) {
                        Log.w("NorvovoVPN", "subscription expired — refusing connect");
                        DeferredPrefsEditor errorEditor = (DeferredPrefsEditor) mergedSharedPreferences.edit();
                        errorEditor.putString("last_error", "subscription_expired");
                        errorEditor.apply();
                        activity.runOnUiThread(new CommandTask(vpnController, result, 1));
                        return;
                    }
                }
                // The argument order (controller, String, String, result) picks the kind 0
                // constructor, so the resolved JSON goes through the consent step on the UI
                // thread.
                activity.runOnUiThread(new ResolveAndConnectTask(vpnController, json, this.key, result));
                return;
            }
        }
    }
}
