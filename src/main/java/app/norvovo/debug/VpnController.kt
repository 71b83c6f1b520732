/*
 * Connects the Flutter host activity to the VPN service. On construction it stores the version and
 * debug flags in Core, runs a one-time reset keyed to the build, and restores a missing refresh
 * URL from a cached bundle. It then registers a non-exported status receiver and attaches the
 * method-channel and event-stream handlers. Connect, start, stop and upload requests reach
 * NorvovoVpnService as intents, and link connects run on new threads through ConnectTask or
 * ResolveAndConnectTask, each given this controller and the Flutter result. The device-context
 * helpers read ConnectivityManager and TelephonyManager and fall back to empty strings on any
 * failure.
 */
package app.norvovo.debug

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import app.norvovo.core.core.Core
import app.norvovo.vpn.NorvovoVpnService
import app.norvovo.vpn.MainActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

import androidx.core.content.ContextCompat

/**
 * Native side of the Flutter bridge: core init, channel wiring, and the
 * connect/start/stop and device-context helpers.
 */
class VpnController(@JvmField val activity: MainActivity, flutterEngine: FlutterEngine) {
    @JvmField var eventSink: EventChannel.EventSink? = null
    @JvmField var pendingResult: MethodChannel.Result? = null
    @JvmField var pendingConfig: String? = null
    /**
     * Starts as the string "permission"; nothing in this class changes it, so any other value is
     * set by the code that holds this instance.
     */
    @JvmField var permissionState: String = "permission"
    /**
     * Encrypted-or-not store from SecurePrefs; holds the build marker read by
     * migrateProvisionedBuild and the autoconnect flag set by startSubscriptionVpn.
     */
    @JvmField val prefs = SecurePrefs.getStore(activity)

    @JvmField var pendingLink: String? = null
    /**
     * Built with this controller and registered for the status action in init.
     */
    @JvmField val statusReceiver = StatusReceiver(this)

    /**
     * Each startup step has its own try, so a failing Core call, reset or heal never prevents the
     * receiver and channels below from being registered.
     */
    init {
        try { Core.setAppVersionCode(95) } catch (_: Exception) {}
        // Adopt the build marker, or reset runtime state after an update (see migrateProvisionedBuild).
        try { migrateProvisionedBuild() } catch (e: Exception) { Log.w("NorvovoVPN", "fresh-install check failed: ${e.message}") }
        try { Core.setDebugMode(true) } catch (_: Exception) {}
        // A cached client bundle without a refresh URL: re-derive the refresh URL from the bundle.
        try {
            val b = SecurePrefs.getStore(activity)
            // Runs only when a bundle is cached and sub_url is empty; a bundle with a stored
            // sub_url is left alone.
            if ((b.getString("clientconfig_bundle", "") ?: "").isNotEmpty()
                && (b.getString("sub_url", "") ?: "").isEmpty()) {
                val derived = Core.oobRefreshURL(b.getString("clientconfig_bundle", "") ?: "")
                // An empty result writes nothing, so the same derivation is retried on the next
                // launch.
                if (derived.isNotEmpty()) {
                    // commit() writes synchronously, so sub_url is already stored when the channel
                    // handlers below start taking calls.
                    b.edit().putString("sub_url", derived).commit()
                    // Only the part before "/api/" is logged; if the URL has no "/api/",
                    // substringBefore returns the whole string.
                    Log.w("NorvovoVPN", "OOB heal: refresh armed from cached bundle (${derived.substringBefore("/api/")}/…)")
                }
            }
        } catch (_: Exception) {}

        // Not exported, so only broadcasts from this app's own processes reach statusReceiver.
        ContextCompat.registerReceiver(activity, statusReceiver, IntentFilter("app.norvovo.vpn.STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app.norvovo.vpn/control")
            .setMethodCallHandler(VpnMethodHandler(this))

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "app.norvovo.vpn/status")
            .setStreamHandler(StatusStreamHandler(this))
    }

    companion object {
        /**
         * Volatile so a timestamp written on one thread is seen by readers on another; neither
         * field is written in this class.
         */
        @JvmField @Volatile
        var lastStatusMillis: Long = 0L
        @JvmField @Volatile
        var lastSyncMillis: Long = 0L

        /** True for norvovo-oob: and oob: links. */
        @JvmStatic
        fun isOobLink(link: String): Boolean {
            // Trimmed and lowercased first, so " OOB:abc" and "Norvovo-OOB:x" both count.
            val lower = link.trim().lowercase()
            return lower.startsWith("norvovo-oob:") || lower.startsWith("oob:")
        }

        /** Extract config token/URL from a QR code or deep-link string */
        @JvmStatic
        fun extractConfigUrl(link: String): String {
            val trimmed = link.trim()
            var token: String? = null
            try {
                when {
                    trimmed.startsWith("norvovo://setup", ignoreCase = true) ->
                        token = Uri.parse(trimmed).getQueryParameter("t")
                    trimmed.startsWith("https://", ignoreCase = true) -> {
                        val uri = Uri.parse(trimmed)
                        if (uri.host in MainActivity.APP_LINK_HOSTS &&
                            uri.path?.startsWith("/app/") == true) {
                            val seg = uri.lastPathSegment
                            if (seg != null && seg != "connect" && seg != "open" && seg != "app")
                                token = seg
                        }
                    }
                }
            } catch (_: Exception) {}
            // With no usable token, or if parsing threw, the trimmed input is returned unchanged.
            return if (token != null && !token.isBlank())
                Core.bundleClientConfigURL(token) else trimmed
        }

        /** a|b split: subURL / fallback URL */
        @JvmStatic
        fun splitPipePair(v: String): Pair<String, String?> {
            // Splits at the first pipe only: "a | b" gives ("a","b"), "a|b|c" gives ("a","b|c"),
            // "a|" gives ("a", null). With no pipe, v is returned untrimmed.
            val i = v.indexOf('|')
            if (i < 0) return Pair(v, null)
            val a = v.substring(0, i).trim()
            val b = v.substring(i + 1).trim()
            return Pair(a, b.ifEmpty { null })
        }
    }

    fun dispatchServiceAction(action: String, conf: String? = null, stopSource: String? = null) {
        val intent = Intent(activity, NorvovoVpnService::class.java).setAction(action)
        // Extras are added only when non-null, so the service sees a missing extra rather than a
        // null value.
        if (conf != null) intent.putExtra("conf", conf)
        if (stopSource != null) intent.putExtra("stop_source", stopSource)
        // Uses a plain startService and swallows failures, so the caller gets no signal when the
        // intent could not be delivered.
        try { activity.startService(intent) } catch (_: Exception) {}
    }

    /** PackageInfo.versionName, or "" when unavailable. */
    fun getAppVersionName(): String =
        try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }

    /**
     * Current network operator, only when internet-capable cellular data is in use
     * without wifi/ethernet (VPN networks ignored). "" otherwise.
     */
    fun getCellularOperator(): String {
        return try {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return ""
            var usableCell = false
            // Order does not matter: any internet-capable non-VPN wifi or ethernet network returns
            // "" at once, even if a cellular network was already seen.
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ""
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) usableCell = true
            }
            // For example, when only VPN and cellular networks carry internet, usableCell is true
            // and the operator is read.
            if (!usableCell) return ""
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE)
                as? TelephonyManager ?: return ""
            tm.networkOperator?.trim() ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Device ISO country code from TelephonyManager: network country preferred,
     * SIM as fallback, lowercase. "" when the TelephonyManager is unavailable.
     */
    fun getCountryCode(): String {
        // Unlike getCellularOperator and pushCountryContext, this reads the country without
        // checking the active network. For example, an empty network ISO and a SIM ISO of "DE "
        // give "de".
        return try {
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return ""
            val net = tm.networkCountryIso?.trim().orEmpty().lowercase()
            if (net.isNotEmpty()) net else tm.simCountryIso?.trim().orEmpty().lowercase()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Build-keyed clean slate. A first run only adopts the build marker; when the
     * marker names another build, runtime state files are deleted once (prefs and
     * config are kept) and the marker is updated.
     */
    private fun migrateProvisionedBuild() {
        val cur = "bb364aac1"
        val last = prefs.getString("provisioned_build", "") ?: ""
        // A matching marker returns without writing anything, so this runs at most once per build
        // change.
        if (last == cur) return
        // An empty marker means nothing was recorded yet, so the build is only adopted and no
        // files are deleted.
        if (last.isEmpty()) {
            prefs.edit().putString("provisioned_build", cur).apply()
            Log.i("NorvovoVPN", "provisioned build adopted: $cur (no reset — first run of this rule)")
            return
        }
        // Paths are relative to filesDir; the xray entries sit in a subdirectory.
        val runtime = listOf(
            "cache.db", "prepared.json", "prepared_final.json", "selector_state.json",
            "telemetry_ring.json", "box.log", "box.log.1", "vpn_starting.lock",
            "xray/last_config.json", "xray/xray.log")
        // Each delete has its own try, and a missing file simply is not deleted, so a partial set
        // of leftovers is fine.
        for (name in runtime) try { File(activity.filesDir, name).delete() } catch (_: Exception) {}
        // apply() saves asynchronously; the marker is written after the deletes, so a crash before
        // this point repeats the reset on the next start.
        prefs.edit().putString("provisioned_build", cur).apply()
        Log.w("NorvovoVPN", "app updated $last → $cur: runtime state reset (config kept)")
    }

    /** Launchable third-party (non-self) apps for the split-tunnel picker, as a JSON array. */
    fun listLaunchableApps(): String {
        val pm = activity.packageManager
        val main = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
        val infos = pm.queryIntentActivities(main, 0)
        val arr = JSONArray()
        val seen = HashSet<String>()
        for (info in infos) {
            val ai = info.activityInfo ?: continue
            val pkg = ai.packageName ?: continue
            // seen.add returns false for a repeat, so a package with several launcher activities
            // appears once, labelled by the first activity returned.
            if (pkg == activity.packageName || !seen.add(pkg)) continue
            arr.put(
                JSONObject()
                    .put("package", pkg)
                    .put("label", info.loadLabel(pm).toString())
            )
        }
        return arr.toString()
    }

    /** Check if the VPN service is actually running (survives process death) */
    fun isVpnServiceRunning(): Boolean {
        return try {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val svcName = NorvovoVpnService::class.java.name
            @Suppress("DEPRECATION")
            am.getRunningServices(Int.MAX_VALUE).any { it.service.className == svcName }
        } catch (e: Exception) {
            // On any failure this reports the service as running, so callers treat an unknown
            // state the same as a running one.
            Log.w("NorvovoVPN", "isVpnServiceRunning check failed (assuming running): ${e.message}")
            true  // assume running
        }
    }

    /**
     * Push device country context to the core. Uses the default data subscription
     * when there is one. Roaming, network country and SIM operator are read only
     * behind internet-capable cellular data without wifi/ethernet; a failed roaming
     * read counts as not roaming.
     */
    fun pushCountryContext() {
        try {
            var tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return
            try {
                // Binds the TelephonyManager to the default data SIM, so the roaming and operator
                // reads below describe the subscription carrying data.
                val dataSub = SubscriptionManager.getDefaultDataSubscriptionId()
                if (dataSub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    tm = tm.createForSubscriptionId(dataSub)
                }
            } catch (_: Exception) { /* keep the default tm */ }

            var cellUsable = false
            try {
                val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (cm != null) {
                    var cell = false
                    var other = false
                    for (net in cm.allNetworks) {
                        val caps = cm.getNetworkCapabilities(net) ?: continue
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) other = true
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) cell = true
                    }
                    // Stricter than getCellularOperator in how it is reached: wifi or ethernet is
                    // recorded rather than returned early, and any of them rules cellular out.
                    if (cell && !other) cellUsable = true
                }
            } catch (_: Exception) { /* treated as no usable cellular data */ }

            var roaming = false
            if (cellUsable) {
                roaming = try { tm.isNetworkRoaming } catch (_: Exception) { false }
            }

            // The SIM country is always sent; the network country is sent only while cellular data
            // is the active path.
            val sim = tm.simCountryIso?.trim()?.lowercase() ?: ""
            val net = if (cellUsable) tm.networkCountryIso?.trim()?.lowercase() ?: "" else ""
            var oper = ""
            if (roaming) oper = tm.simOperator?.trim() ?: "" // SIM operator, only while roaming
            // For example, on wifi with a French SIM the call is (false, "fr", "", ""). While
            // roaming on cellular it also carries the network ISO and the SIM operator.
            Core.setDeviceCountryContext2(roaming, sim, net, oper)
        } catch (e: Exception) {
            Log.w("NorvovoVPN", "country context unavailable: ${e.message}")
        }
    }

    /**
     * Connect using a link: OOB links go through [connectInBackground], anything
     * else is fetched on a background thread.
     */
    fun connectWithUrl(
        url: String, configBundle: String?,
        result: MethodChannel.Result
    ) {
        url.startsWith("vpn://")
        // configBundle is passed on only for OOB links; for other links ConnectTask is started
        // without it.
        if (isOobLink(url)) {
            connectInBackground(url, configBundle, result)
            return
        }
        Thread(ConnectTask(url, this, result, 0)).start()
    }

    /** Resolve and connect an OOB link on a background thread. */
    fun connectInBackground(
        url: String,
        configBundle: String?,
        result: MethodChannel.Result
    ) {
        // Each call starts a new thread; nothing here stops two calls from resolving at the same
        // time.
        Thread(ResolveAndConnectTask(this, url, result, configBundle)).start()
    }

    /** Start a subscription-based VPN connection in the service. */
    fun startSubscriptionVpn(subURL: String, startSource: String? = null) {
        // The autoconnect flag is stored before the start attempt and stays set even if the
        // service fails to start.
        prefs.edit().putBoolean("autoconnect_desired", true).apply()
        val startIntent = Intent(activity, NorvovoVpnService::class.java)
            .setAction("app.norvovo.vpn.START_SUB")
            .putExtra("sub_json", subURL)
            .putExtra("start_source", startSource)
        try {
            // A foreground start, unlike the plain startService used by dispatchServiceAction; the
            // subscription URL travels in the "sub_json" extra.
            ContextCompat.startForegroundService(activity, startIntent)
        } catch (e: Exception) {
            Log.e("NorvovoVPN", "startSubVpn: startForegroundService failed: ${e.message}", e)
        }
    }

    /**
     * Run the debug-zip upload in the :vpn process and wait for its JSON result
     * ("" on failure or timeout).
     */
    fun uploadDebugZip(
        path: String, url: String, apiKey: String,
        clientId: String, mirrorsJson: String
    ): String {
        // A fresh id lets UploadResultReceiver accept only the result broadcast for this request.
        val reqId = UUID.randomUUID().toString()
        val latch = CountDownLatch(1)
        val out = AtomicReference("")
        val receiver = UploadResultReceiver(reqId, out, latch)
        try {
            ContextCompat.registerReceiver(
                activity, receiver,
                IntentFilter("app.norvovo.vpn.DEBUG_UPLOAD_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The receiver is registered before the service is started, so a fast reply is not
            // missed.
            activity.startService(Intent(activity, NorvovoVpnService::class.java)
                .setAction("app.norvovo.vpn.UPLOAD_DEBUG_ZIP")
                .putExtra("upload_req_id", reqId)
                .putExtra("upload_path", path)
                .putExtra("upload_url", url)
                .putExtra("upload_api_key", apiKey)
                .putExtra("upload_client_id", clientId)
                .putExtra("upload_mirrors", mirrorsJson))
            // Blocks the calling thread for up to 200 seconds. On timeout, out still holds ""
            // unless the receiver already stored a result.
            if (!latch.await(200, TimeUnit.SECONDS)) {
                Log.w("NorvovoVPN", "debug upload via :vpn timed out — falling back to this process")
            }
            return out.get()
        } catch (e: Exception) {
            Log.w("NorvovoVPN", "debug upload dispatch to :vpn failed: ${e.message}")
            return ""
        } finally {
            // Runs on every path, including when registration itself threw; the unregister error
            // in that case is swallowed.
            try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }

}
