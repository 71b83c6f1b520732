/*
 * Runs the VPN tunnel as an Android VpnService. Start intents become a tun interface built on the
 * main thread, whose file descriptor and config are handed to the Go core, while the core start
 * itself is posted to a single worker thread. Once a core runs, onServiceEvent records it on the
 * main thread, takes traffic baselines, schedules the per-second stats, bundle refresh and Xray
 * liveness timers, and starts following the underlying network. The status lives in one static
 * field and is broadcast to the app on every change. Static methods take the service as an
 * argument so the task classes can reach its private state, and release() undoes every step before
 * each new start and on teardown.
 */
package app.norvovo.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.norvovo.core.core.Core;
import app.norvovo.core.core.Service;
import app.norvovo.debug.ApiCompat;
import app.norvovo.debug.AwgProvisionRetry;
import app.norvovo.debug.ConfigAction;
import app.norvovo.debug.DeferredTask;
import app.norvovo.debug.MergedSharedPreferences;
import app.norvovo.debug.NetworkChangeCallback;
import app.norvovo.debug.ProtectorAdapter;
import app.norvovo.debug.SecurePrefs;
import app.norvovo.debug.ServiceCallTask;
import app.norvovo.debug.ServiceRelayTask;
import app.norvovo.debug.ServiceStringTask;
import app.norvovo.debug.ServiceTask;
import app.norvovo.debug.StateTask;
import app.norvovo.debug.StopCommandReceiver;
import app.norvovo.debug.SurfaceCompat;
import app.norvovo.debug.TrafficStatsTask;
import app.norvovo.debug.UiTask;
import app.norvovo.debug.UserInitiatedSourceFilter;
import app.norvovo.debug.ValueRedactor;
import app.norvovo.debug.VpnTimerTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import util.DeviceIds;

/**
 * The tunnel: brings the VPN interface up from an AWG config (START) or a subscription (START_SUB)
 * through the Go core, reports its status to the app and takes the tunnel down again.
 */
public final class NorvovoVpnService extends VpnService {
    private static final String TAG = "NorvovoVPN";
    /** Stop sources that mean the user wants the tunnel off, so autoconnect is cleared. */
    public static final Set<String> USER_INITIATED_SOURCES =
            new HashSet<>(Arrays.asList("dart_disconnect", "switch_identity", "notification"));
    /**
     * Registered as a not-exported receiver in onCreate and fired by the notification's Disconnect
     * action, so only broadcasts from this app reach it.
     */
    static final String ACTION_DISCONNECT = "app.norvovo.vpn.DISCONNECT";
    /** The panel endpoint that AwgProvisionRetry names; the setting norvovo.awg.url points it elsewhere. */
    private static final String AWG_PROVISION_URL = "https://panel.vpn.example/api/v1/request/awg/";
    /**
     * Subscription tunnels get a /30, which spans .0 to .3, so SUB_TUN_DNS sits inside the
     * interface's own subnet.
     */
    private static final String SUB_TUN_ADDRESS = "172.19.0.1";
    private static final String SUB_TUN_DNS = "172.19.0.2";
    /**
     * Used as both the first delay and the period of the Xray liveness check, so the sidecar is
     * checked every three seconds while it is up.
     */
    private static final long XRAY_CHECK_MS = 3000L;
    /**
     * Static, so the last reported status outlives a single service instance within the process,
     * and a status query to a newly created instance still answers with it; resetState puts it
     * back to disconnected.
     */
    private static volatile String status = "disconnected";

    public volatile long lastPingMs = -1L;
    /**
     * Wall-clock time of the last fresh connect, set only when the core reports code 0.
     */
    public long connectTime;
    /** Byte counters from the core; negative while the core gives none. */
    public volatile long clashBytesIn = -1L;
    public volatile long clashBytesOut = -1L;
    /**
     * The app uid's TrafficStats receive and send totals, taken at the same fresh connect.
     */
    public long startBytesIn;
    public long startBytesOut;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while a bundle refresh is queued or running; doBundleRefresh sets it with compareAndSet
     * and runGuarded posts its release, so refreshes never overlap.
     */
    private final AtomicBoolean refreshGuard = new AtomicBoolean(false);
    private HandlerThread workerThread;
    /**
     * Backed by one looper thread, so core starts, key provisioning and bundle refreshes run one
     * at a time in the order they were posted.
     */
    private Handler worker;
    private MergedSharedPreferences prefs;
    private StopCommandReceiver stopReceiver;
    private ParcelFileDescriptor tun;
    /**
     * Written on the main thread in onServiceEvent and release and read on the worker in
     * applyConfig, hence volatile.
     */
    private volatile Service core;
    /**
     * Set only after a core started with it, so a failed start leaves the last working config for
     * restartTunnel and tcpPing.
     */
    private volatile String config;
    /**
     * Remembered per start so release knows whether the selector was started and must be stopped.
     */
    private boolean subscription;
    private Timer timer;
    private NetworkChangeCallback networkCallback;
    /**
     * The last non-null network chosen; updateUnderlying compares against it to tell a real switch
     * from the first pick or a return after a loss.
     */
    private Network underlying;
    /**
     * Greater than zero only while a sidecar was started; release and checkXrayAlive take zero to
     * mean none.
     */
    private int xrayPort;
    private String xrayConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = SecurePrefs.INSTANCE.getStore(this);
        workerThread = new HandlerThread("NorvovoVPN-worker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        stopReceiver = new StopCommandReceiver(this);
        // Paired with unregisterReceiver in onDestroy; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(ACTION_DISCONNECT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            // Restarted by the system after the process died.
            new ServiceTask(5, this).run();
            return START_STICKY;
        }
        switch (action) {
            case "app.norvovo.vpn.START":
                // AWG links pass a ready config in conf and always log the source awg_link.
                startTunnel(intent.getStringExtra("conf"), false, "awg_link");
                return START_STICKY;
            case "app.norvovo.vpn.START_SUB":
                startTunnel(intent.getStringExtra("sub_json"), true, intent.getStringExtra("start_source"));
                return START_STICKY;
            case "app.norvovo.vpn.STOP":
                // The only action that returns START_NOT_STICKY, so an explicit stop is not
                // followed by a system restart.
                stopFromCommand("intent", intent.getStringExtra("stop_source"));
                return START_NOT_STICKY;
            case "app.norvovo.vpn.QUERY_STATUS":
                new ServiceTask(2, this).run();
                break;
            case "app.norvovo.vpn.PROBE_NOW":
                // This and the next two actions only forward settings to the core's selector and
                // telemetry, and need no running tunnel.
                Core.selectorProbeNow();
                break;
            case "app.norvovo.vpn.SET_NODE":
                Core.selectorSetPreferredNode(intent.getStringExtra("node"));
                break;
            case "app.norvovo.vpn.SET_TELEMETRY":
                Core.telemetrySetEnabled(intent.getBooleanExtra("telemetry_enabled", true));
                break;
            case "app.norvovo.vpn.UPLOAD_DEBUG_ZIP":
                uploadDebugZip(intent);
                break;
            default:
                Log.w(TAG, "unknown service action: " + action);
        }
        // A command that found no tunnel leaves no service running behind it.
        if (tun == null) {
            // stopSelf(startId) stops only when this is the newest start request, so a start that
            // arrived after this one keeps the service alive.
            stopSelf(startId);
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the system revokes the VPN, for example when another VPN app is turned on.
        new ServiceTask(0, this).run();
    }

    @Override
    public void onDestroy() {
        // Only while a tunnel is still up, so a stop that already released it does not run this
        // task a second time.
        if (tun != null) {
            new ServiceTask(4, this).run();
        }
        unregisterReceiver(stopReceiver);
        // quitSafely lets messages already due on the worker finish and drops delayed ones.
        workerThread.quitSafely();
        super.onDestroy();
    }

    /** Tunnel up: interface from the config, then the core started on the worker thread. */
    private void startTunnel(String payload, boolean sub, String source) {
        // A second start replaces the tunnel instead of stacking: the old core, interface, timers
        // and sidecar are released first.
        if (tun != null) {
            release();
        }
        new ServiceStringTask(this, "connecting", 1).run();
        // Goes foreground before any config work, since a service started in the foreground must
        // promote itself within a short system deadline.
        SurfaceCompat.startForegroundCompat(this, buildNotification("Connecting…"));
        subscription = sub;
        try {
            // An empty payload takes the same path as any other start error.
            if (payload == null || payload.length() == 0) {
                throw new IllegalArgumentException("no config");
            }
            Builder builder = new Builder().setSession("Norvovo VPN");
            // Insertion-ordered so the start log lists its keys in a fixed order; it is used only
            // for that log line.
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("source", source);
            String cfg = payload;
            if (sub) {
                // May be empty; buildSubConfig, startXray and disallowedApps each treat an empty
                // bundle as having nothing to add.
                String bundle = prefs.getString("clientconfig_bundle", "");
                // Built before the core start is posted below, so any provisioning request it
                // queues on the worker runs first, as the handler runs posts in order.
                cfg = buildSubConfig(payload, bundle);
                // Started before the interface exists, so the core already knows the sidecar's
                // port when it starts.
                startXray(bundle);
                builder.addAddress(SUB_TUN_ADDRESS, 30).setMtu(1500).addDnsServer(SUB_TUN_DNS);
                List<String> disallowed = disallowedApps(bundle);
                for (String pkg : disallowed) {
                    // addDisallowedApplication throws for packages that are not installed; each
                    // such package is skipped alone so one stale entry does not fail the start.
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (Exception e) {
                        Log.w(TAG, "disallowed app skipped: " + pkg);
                    }
                }
                String domains = prefs.getString("user_direct_domains", "[]");
                String node = prefs.getString("preferred_node", "");
                boolean telemetry = prefs.getBoolean("telemetry_enabled", true);
                Core.setUserDirectDomains(domains);
                Core.selectorStateFile(new File(getFilesDir(), "selector_state.json").getPath());
                Core.selectorSetPreferredNode(node);
                Core.telemetrySetEnabled(telemetry);
                settings.put("disallowed_apps", disallowed.size());
                settings.put("direct_domains", domains);
                settings.put("preferred_node", node);
                settings.put("telemetry", telemetry);
            } else {
                String[] address = Core.subTunAddress(payload).split("/");
                // A non-positive MTU from the config falls back to 1280.
                long mtu = Core.subTunMTU(payload);
                builder.addAddress(address[0], address.length > 1 ? Integer.parseInt(address[1]) : 32)
                        .setMtu(mtu > 0 ? (int) mtu : 1280);
                for (String dns : Core.parseDNS(payload).split(",")) {
                    if (dns.trim().length() > 0) builder.addDnsServer(dns.trim());
                }
            }
            // Routes all IPv4 traffic into the tunnel in both modes.
            builder.addRoute("0.0.0.0", 0);
            // establish returns null when the app has no VPN consent; that is turned into an
            // exception so the catch below runs.
            tun = builder.establish();
            if (tun == null) {
                throw new IllegalStateException("VPN interface not established (consent missing)");
            }
            // The fd and protector are given to the core before the start is posted, so the core
            // has both when it starts on the worker.
            Core.setTunFd(tun.getFd());
            Core.setProtector(new ProtectorAdapter(0, this));
            Log.w(TAG, "tunnel start: " + CollectionsKt.joinToString(settings.entrySet(), ", ", "", "", -1, "",
                    new ValueRedactor(1)));
            // Posted rather than run, so this method returns while the core starts; the status
            // stays connecting until the core reports in.
            worker.post(new ServiceStringTask(this, cfg, 0));
        } catch (Exception e) {
            // Any failing step broadcasts "error: " plus the message, then runs the same task
            // onDestroy runs for a live tunnel.
            Log.e(TAG, "tunnel start failed: " + e.getMessage(), e);
            new ServiceStringTask(this, "error: " + e.getMessage(), 1).run();
            new ServiceTask(4, this).run();
        }
    }

    /**
     * The subscription's sing-box config with the bundle's AWG outbounds spliced in. A device key
     * pair is made once; while its public key is not provisioned, a provisioning request is queued
     * on the worker ahead of the core start.
     */
    private String buildSubConfig(String subJson, String bundle) throws Exception {
        String cfg = Core.prepareSubConfig(subJson);
        // With no bundle or no AWG part, the sing-box config is returned unchanged and no key pair
        // is made.
        String awg = bundle.length() == 0 ? "" : Core.bundleAwg(bundle);
        if (awg.length() == 0) {
            return cfg;
        }
        String priv = prefs.getString("wg_priv", "");
        String pub = prefs.getString("wg_pub", "");
        // commit writes synchronously, so the new pair is stored before its public key can be sent
        // for provisioning.
        if (priv == null || priv.length() == 0) {
            JSONObject pair = new JSONObject(Core.generateWgKeypair());
            priv = pair.getString("private_key");
            pub = pair.getString("public_key");
            prefs.edit().putString("wg_priv", priv).putString("wg_pub", pub).commit();
        }
        // The public key is sent on every start until a provisioning success stores it as
        // wg_provisioned_pub; a newly generated pair never matches, so it is always sent.
        if (!pub.equals(prefs.getString("wg_provisioned_pub", ""))) {
            // versionName may be null and is then sent as "".
            String appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            AwgProvisionRetry request = new AwgProvisionRetry(prefs.getString("api_key", ""), pub,
                    Build.VERSION.RELEASE, appVer == null ? "" : appVer);
            // Queued on the worker ahead of the core start that startTunnel posts afterwards.
            worker.post(new UiTask(request, this, prefs, 3));
        }
        // The AWG outbounds are built with the device private key and merged into the subscription
        // config.
        return Core.spliceAwgOutbounds(cfg, Core.buildAwgOutbounds(awg, priv));
    }

    /** The user's disallowed apps, then the bundle's; a list that is not a JSON array is skipped. */
    private List<String> disallowedApps(String bundle) {
        List<String> apps = new ArrayList<>();
        // The user's list comes first and duplicates are dropped with order kept: user ["a"] and
        // bundle ["a","b"] give [a, b].
        String[] lists = {prefs.getString("user_disallowed_apps", "[]"),
                bundle.length() == 0 ? "[]" : Core.bundleDisallowedApps(bundle)};
        for (String list : lists) {
            try {
                JSONArray array = new JSONArray(list);
                ConfigAction item = new ConfigAction(0, array);
                for (int i = 0; i < array.length(); i++) {
                    String pkg = (String) item.invoke(i);
                    // Empty entries are skipped; an entry that throws ends that list, but the
                    // packages already added stay.
                    if (pkg.length() > 0 && !apps.contains(pkg)) apps.add(pkg);
                }
            } catch (Exception e) {
                Log.w(TAG, "disallowed apps list unreadable: " + e.getMessage());
            }
        }
        return apps;
    }

    /** Starts the Xray sidecar for the bundle's first Xray channel, if it has one. */
    private void startXray(String bundle) throws Exception {
        // Only the first channel is used; with no channel the method returns before picking a
        // port, so no liveness check is scheduled.
        JSONArray channels = new JSONArray(bundle.length() == 0 ? "[]" : Core.bundleXrayChannels(bundle));
        if (channels.length() == 0) {
            return;
        }
        JSONObject channel = channels.getJSONObject(0);
        // The port picked here goes into both the sidecar config and the core's ready notice, so
        // both name the same port.
        xrayPort = XrayBridge.INSTANCE.pickFreePort();
        xrayConfig = Core.buildXrayConfig(channel.toString(), channel.optString("id"), channel.optString("host"),
                xrayPort);
        sendXray(XrayService.ACTION_START, false);
        Core.setXraySidecarReady(true, xrayPort);
    }

    /**
     * Every intent carries the full config and data directory, so a forced restart from
     * checkXrayAlive starts the sidecar with the same settings as the first start.
     */
    private void sendXray(String action, boolean forceRestart) {
        startService(new Intent(this, XrayService.class).setAction(action)
                .putExtra(XrayService.EXTRA_CONFIG_JSON, xrayConfig)
                .putExtra(XrayService.EXTRA_DAT_DIR, new File(getFilesDir(), "xray").getPath())
                .putExtra(XrayService.EXTRA_FORCE_RESTART, forceRestart));
    }

    private Notification buildNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not make a second one, so this can run on
        // every rebuild.
        nm.createNotificationChannel(ApiCompat.createNotificationChannel());
        Intent disconnect = new Intent(ACTION_DISCONNECT).setPackage(getPackageName())
                .putExtra("stop_source", "notification");
        // FLAG_UPDATE_CURRENT keeps the stop_source extra current, and the explicit package
        // matches the not-exported receiver.
        PendingIntent stop = PendingIntent.getBroadcast(this, 0, disconnect,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return ApiCompat.createNotificationBuilder(this)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Norvovo VPN")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Disconnect", stop).build())
                .build();
    }

    private void uploadDebugZip(Intent intent) {
        // Extras are read on the calling thread before the upload thread starts.
        String reqId = intent.getStringExtra("upload_req_id");
        String path = intent.getStringExtra("upload_path");
        String url = intent.getStringExtra("upload_url");
        String apiKey = intent.getStringExtra("upload_api_key");
        String clientId = intent.getStringExtra("upload_client_id");
        String mirrors = intent.getStringExtra("upload_mirrors");
        // Runs on its own thread; the result is broadcast with upload_req_id so the app can match
        // it to its request, with upload_leg empty on failure and upload_error empty on success.
        new Thread(() -> {
            String leg = "";
            String error = "";
            try {
                leg = Core.uploadDebugZip(path, url, apiKey, clientId, mirrors);
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the error extra is never
                // empty after a failure.
                error = String.valueOf(e.getMessage());
            }
            sendBroadcast(new Intent("app.norvovo.vpn.DEBUG_UPLOAD_RESULT").setPackage(getPackageName())
                    .putExtra("upload_req_id", reqId).putExtra("upload_leg", leg).putExtra("upload_error", error));
        }, "NorvovoVPN-upload").start();
    }

    // ---- steps run through the task classes ----

    /** Tunnel down at the user's or the system's request. */
    public static void stopTunnel(NorvovoVpnService svc) {
        // Releases first, so disconnected is broadcast only after the core and interface are gone.
        tearDown(svc);
        reportStatus(svc, "disconnected");
    }

    /** Starts the core again with the current config, e.g. on a new underlying network. */
    public static void restartTunnel(NorvovoVpnService svc) {
        // Does nothing before the first successful core start; otherwise applyConfig stops the
        // running core and starts a new one with the same config, which reports code 1.
        if (svc.config != null) {
            applyConfig(svc, svc.config);
        }
    }

    /** Answers a status query with the current status. */
    public static void checkConnection(NorvovoVpnService svc) {
        // Reads the static status, so it answers even from a service instance created after the
        // last change.
        svc.broadcastStatus(status);
    }

    public static void updateNotification(NorvovoVpnService svc) {
        String node = Core.selectorActiveTag();
        // An active tag such as "de-1" gives "Connected · de-1"; an empty tag gives plain
        // "Connected".
        svc.getSystemService(NotificationManager.class).notify(1,
                svc.buildNotification(node.length() == 0 ? "Connected" : "Connected · " + node));
    }

    /** Releases the tunnel and stops the service. */
    public static void tearDown(NorvovoVpnService svc) {
        svc.release();
        new ServiceCallTask().run();
        // STOP_FOREGROUND_REMOVE also removes the notification.
        svc.stopForeground(STOP_FOREGROUND_REMOVE);
        svc.stopSelf();
    }

    /** Releases the core, the interface, timers, callbacks and the sidecar. */
    private void release() {
        // The timer goes first so no periodic task runs against a half-released service; each step
        // checks and clears its own field, so a second call finds nothing to do.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        // The field is cleared before stop, so readers on other threads see no core while it shuts
        // down.
        Service service = core;
        core = null;
        if (service != null) {
            service.stop();
        }
        // The selector only runs for subscriptions, started in onServiceEvent.
        if (subscription) {
            Core.selectorStop();
        }
        // The core is told the sidecar is gone and the port is cleared, so checkXrayAlive no
        // longer restarts it.
        if (xrayPort > 0) {
            sendXray(XrayService.ACTION_STOP, false);
            Core.setXraySidecarReady(false, 0);
            xrayPort = 0;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            // Cleared even when close threw.
            tun = null;
        }
    }

    /** After the system restarted the service: reconnect the cached subscription if wanted. */
    public static void keepAlive(NorvovoVpnService svc) {
        String sub = svc.prefs.getString("sub_json", "");
        // Reconnects only when autoconnect is wanted, a subscription is cached and
        // VpnService.prepare returns null, meaning VPN consent is still in place; otherwise the
        // restarted service stops itself.
        if (svc.prefs.getBoolean("autoconnect_desired", false) && sub != null && sub.length() > 0
                && VpnService.prepare(svc) == null) {
            svc.startTunnel(sub, true, "keepalive");
        } else {
            svc.stopSelf();
        }
    }

    /** The core started: code 0 for a new tunnel, any other for a config applied to a running one. */
    public static void onServiceEvent(int code, Service service, NorvovoVpnService svc) {
        // The tunnel was released while the core was starting on the worker, so the new core is
        // stopped instead of running without an interface.
        if (svc.tun == null) {
            service.stop();
            return;
        }
        svc.core = service;
        // The selector is started for both codes, with the config just applied.
        if (svc.subscription) {
            Core.selectorStart(svc.config);
        }
        // On a re-apply the timers, baselines and network callback from the first connect stay as
        // they are.
        if (code != 0) {
            Log.w(TAG, "config re-applied without reconnect");
            return;
        }
        int uid = Process.myUid();
        svc.connectTime = System.currentTimeMillis();
        svc.startBytesIn = TrafficStats.getUidRxBytes(uid);
        svc.startBytesOut = TrafficStats.getUidTxBytes(uid);
        reportStatus(svc, "connected");
        new ServiceTask(3, svc).run();
        // A daemon timer, so it never keeps the process alive; release cancels it.
        svc.timer = new Timer("NorvovoVPN-timer", true);
        // Traffic stats run every second, starting now.
        svc.timer.scheduleAtFixedRate(new TrafficStatsTask(uid, svc), 0L, 1000L);
        String bundle = svc.prefs.getString("clientconfig_bundle", "");
        // Only subscription tunnels with a bundle refresh: a value of 3600 schedules the first
        // refresh after 3,600,000 ms and then one every hour; zero or less schedules none.
        long refreshSeconds = svc.subscription && bundle.length() > 0 ? Core.bundleRefreshAfterSeconds(bundle) : 0L;
        if (refreshSeconds > 0) {
            svc.timer.schedule(new VpnTimerTask(0, svc), refreshSeconds * 1000L, refreshSeconds * 1000L);
        }
        if (svc.xrayPort > 0) {
            // Xray liveness checks run only when a sidecar was started.
            svc.timer.schedule(new VpnTimerTask(3, svc), XRAY_CHECK_MS, XRAY_CHECK_MS);
        }
        svc.networkCallback = new NetworkChangeCallback(svc);
        // Watches all internet-capable networks so updateUnderlying can follow switches.
        svc.getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                svc.networkCallback);
        // This first pick only records the network, as no previous one is known yet.
        svc.updateUnderlying("connect", null);
    }

    /** Starts the core with config on the worker thread and posts the outcome to the main thread. */
    public static void applyConfig(NorvovoVpnService svc, String value) {
        // The old core is stopped before the new one starts, so only one runs at a time.
        Service running = svc.core;
        try {
            if (running != null) {
                running.stop();
            }
            Service service = Core.newService(value);
            service.start();
            svc.config = value;
            // Code 0 when no core was running, a fresh connect; 1 when one was replaced.
            svc.main.post(new ServiceRelayTask(running == null ? 0 : 1, service, svc));
        } catch (Exception e) {
            Log.e(TAG, "core start failed: " + e.getMessage(), e);
            // Both the error status and the follow-up task go to the main thread, because this
            // runs on the worker.
            svc.main.post(new ServiceStringTask(svc, "error: " + e.getMessage(), 1));
            svc.main.post(new ServiceTask(4, svc));
        }
    }

    public static void reportStatus(NorvovoVpnService svc, String value) {
        // The static field is written before the broadcast, so a status query made in reply sees
        // the new value.
        status = value;
        svc.broadcastStatus(value);
    }

    public static void resetState() {
        status = "disconnected";
    }

    public static void resetGuard(AtomicBoolean guard) {
        guard.set(false);
    }

    /** One bundle refresh; the guard is released on the main thread when it ends. */
    public static void runGuarded(AtomicBoolean guard, NorvovoVpnService svc) {
        try {
            MergedSharedPreferences prefs = svc.prefs;
            String url = prefs.getString("sub_url", "");
            // Only clientconfig URLs are refreshed; any other returns at once, and the finally
            // block still releases the guard.
            if (url == null || !url.contains("/clientconfig/")) {
                return;
            }
            String bundle = prefs.getString("clientconfig_bundle", "");
            // Mirrors come from the bundle in use.
            String mirrors = bundle.length() > 0 ? Core.bundleConfigMirrors(bundle) : "";
            String fetched;
            try {
                // The stored ETag is sent; an error whose message contains not_modified means the
                // bundle is unchanged and only updates the fetch time.
                fetched = Core.fetchClientConfigWithMirrors(url, prefs.getString("api_key", ""),
                        DeviceIds.deviceId(svc, prefs), prefs.getString("clientconfig_etag", ""), mirrors,
                        svc.currentCountry(), svc.currentASN());
            } catch (Exception e) {
                if (String.valueOf(e.getMessage()).contains("not_modified")) {
                    prefs.edit().putLong("clientconfig_fetched_at", System.currentTimeMillis()).apply();
                    return;
                }
                // Other fetch errors reach the outer catch and are only logged; the running tunnel
                // stays as it is.
                throw e;
            }
            String json = Core.extractSingboxFromBundle(fetched);
            // The bundle is stored even when its sing-box part is unchanged, but the core is
            // restarted only when that part differs.
            boolean changed = !json.equals(prefs.getString("sub_json", ""));
            SharedPreferences.Editor editor = prefs.edit()
                    .putString("clientconfig_bundle", fetched)
                    .putString("sub_json", json)
                    .putString("bundle_version", Core.bundleVersion(fetched))
                    .putLong("clientconfig_fetched_at", System.currentTimeMillis());
            String etag = Core.lastClientConfigETag();
            // An empty ETag keeps the previous one.
            if (etag.length() > 0) {
                editor.putString("clientconfig_etag", etag);
            }
            // commit, so the new bundle is on disk before the rebuilt config is posted.
            editor.commit();
            if (changed) {
                Log.w(TAG, "bundle refresh: config changed — applying");
                // The rebuilt config includes the new bundle's AWG outbounds and may queue
                // provisioning ahead of itself.
                svc.worker.post(new ServiceStringTask(svc, svc.buildSubConfig(json, fetched), 0));
            }
        } catch (Exception e) {
            Log.w(TAG, "bundle refresh failed: " + e.getMessage());
        } finally {
            // Posted in every path, including the early return and failures.
            svc.main.post(new StateTask(1, guard));
        }
    }

    public static void deliverMessage(NorvovoVpnService svc, String message, String code) {
        Log.w(TAG, code + ": " + message);
        // Only the code is stored as last_error; the static status is not changed, so a later
        // status query still returns the last reported status.
        svc.prefs.edit().putString("last_error", code).apply();
        svc.broadcastStatus("error: " + message);
    }

    /** Provisions the device's WireGuard public key with the panel; runs on the worker thread. */
    public static void handleProvisionRequest(AwgProvisionRetry request, NorvovoVpnService svc,
            SharedPreferences prefs) {
        try {
            JSONObject body = new JSONObject().put("api_key", request.apiKey).put("pub", request.pub)
                    .put("os_ver", request.osVer).put("app_ver", request.appVer);
            // The system property norvovo.awg.url replaces the default endpoint when set.
            Core.provisionAwgPubkey(body.toString(), System.getProperty("norvovo.awg.url", AWG_PROVISION_URL), "",
                    svc.currentNetType(), svc.currentCountry());
            // A SHA-256 digest of apiKey and pub joined by a colon is stored beside the key as a
            // marker; the API key itself is not stored here.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((request.apiKey + ":" + request.pub).getBytes(StandardCharsets.UTF_8));
            // Both values are stored only after provisionAwgPubkey returns without an exception,
            // so a failed attempt is retried on the next subscription start.
            prefs.edit().putString("wg_provisioned_pub", request.pub)
                    .putString("wg_provisioned_marker", ArraysKt.joinToString(digest, "", "", "", -1, "",
                            new ValueRedactor(2)))
                    .commit();
        } catch (Exception e) {
            // Failures go to the main thread with the code awg_provision_failed.
            svc.main.post(new UiTask(svc, "awg key provisioning failed: " + e.getMessage(), "awg_provision_failed"));
        }
    }

    public static Object jsonArrayItem(JSONArray array, int index) {
        // optString gives "" for a missing index and the value is trimmed, so blank entries come
        // out empty.
        return array.optString(index).trim();
    }

    public static String formatEntry(Map.Entry entry) {
        // For example, key source and value awg_link give "source=awg_link".
        return entry.getKey() + "=" + entry.getValue();
    }

    public static String formatByte(Byte value) {
        // Two lowercase hex digits; for a Byte the formatter adds 256 to negatives, so 10 gives
        // "0a" and -1 gives "ff".
        return String.format(Locale.ROOT, "%02x", value);
    }

    // ---- instance members the task classes call ----

    /** TCP connect time in ms to the active node's server, or -1. */
    public long tcpPing() {
        try {
            String tag = Core.selectorActiveTag();
            // A null config throws here and lands in the catch, returning -1.
            JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject out = outbounds.getJSONObject(i);
                // Only the first outbound whose tag matches the selector's active tag and that has
                // a server is probed.
                if (tag.equals(out.optString("tag")) && out.has("server")) {
                    long start = System.nanoTime();
                    try (Socket socket = new Socket()) {
                        // protect keeps the probe socket off the tunnel, so it measures the
                        // underlying path to the server.
                        protect(socket);
                        // server_port defaults to 443; the connect gives up after 3000 ms.
                        socket.connect(new InetSocketAddress(out.getString("server"), out.optInt("server_port", 443)),
                                3000);
                    }
                    // The time covers socket setup and the connect: 42,300,000 ns gives 42 ms.
                    return (System.nanoTime() - start) / 1000000L;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "tcp ping failed: " + e.getMessage());
        }
        return -1L;
    }

    public void broadcastStatus(String value) {
        // Explicit package, so only this app receives status broadcasts.
        sendBroadcast(new Intent("app.norvovo.vpn.STATUS").setPackage(getPackageName()).putExtra("status", value));
    }

    /** wifi, ethernet, cellular or none: the type of the network the tunnel should use. */
    public String currentNetType() {
        return netTypeOf(usableNetwork(null));
    }

    /**
     * The internet network, not a VPN and not excluded, that the tunnel should use: wifi or
     * ethernet before cellular.
     */
    private Network usableNetwork(Network excluded) {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        Network best = null;
        // The first non-cellular network wins at once; otherwise the last cellular network seen is
        // kept: [cell, wifi] gives wifi, [cellA, cellB] gives cellB, and no candidate gives null.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (network.equals(excluded) || caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            best = network;
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) break;
        }
        return best;
    }

    private String netTypeOf(Network network) {
        NetworkCapabilities caps = network == null ? null
                : getSystemService(ConnectivityManager.class).getNetworkCapabilities(network);
        if (caps == null) return "none";
        // Wifi is checked before ethernet and cellular; a network with none of these transports,
        // or no capabilities, reports none.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "none";
    }

    /** The network operator (MCC+MNC) while on cellular data, "" otherwise. */
    public String currentASN() {
        String operator = getSystemService(TelephonyManager.class).getNetworkOperator();
        // Off cellular the operator is not sent, even with a SIM present.
        return "cellular".equals(currentNetType()) && operator != null ? operator.trim() : "";
    }

    /** Network country, SIM country as fallback, lowercase. */
    public String currentCountry() {
        TelephonyManager tm = getSystemService(TelephonyManager.class);
        String net = tm.getNetworkCountryIso();
        // A blank network country falls back to the SIM; "DE" becomes "de", and null from both
        // gives "".
        String country = net != null && net.trim().length() > 0 ? net : tm.getSimCountryIso();
        return country == null ? "" : country.trim().toLowerCase(Locale.ROOT);
    }

    /** The SIM's operator (MCC+MNC). */
    public String carrierAsn() {
        String operator = getSystemService(TelephonyManager.class).getSimOperator();
        return operator == null ? "" : operator.trim();
    }

    /** Points the tunnel at the network it should use, other than lostNetwork, and tells the core its type. */
    public void updateUnderlying(String reason, Network lostNetwork) {
        Network best = usableNetwork(lostNetwork);
        // Null hands the choice back to the system's default network.
        setUnderlyingNetworks(best == null ? null : new Network[] {best});
        String netType = netTypeOf(best);
        Core.selectorSetUnderlayPresent(best != null);
        Core.selectorSetNetType(netType);
        Core.telemetrySetNet(netType);
        Log.w(TAG, "underlying network (" + reason + "): " + netType);
        // A restart is posted only on a real switch: wifi to cellular restarts, while the first
        // pick and wifi to none and back to the same wifi do not, because underlying is kept while
        // no network is found.
        if (underlying != null && best != null && !best.equals(underlying)) {
            worker.post(new ServiceTask(1, this));
        }
        if (best != null) {
            underlying = best;
        }
    }

    /** A stop from an intent or the notification; a user's stop also clears autoconnect. */
    public void stopFromCommand(String path, String source) {
        Log.w(TAG, "stop via " + path + " (source " + source + ")");
        // A null or non-user source leaves autoconnect set, so the tunnel can come back after a
        // system restart.
        if (source != null && UserInitiatedSourceFilter.isUserInitiated(source)) {
            prefs.edit().putBoolean("autoconnect_desired", false).apply();
        }
        new ServiceTask(0, this).run();
    }

    /** Queues one bundle refresh unless one is already running. */
    public void doBundleRefresh() {
        // Does nothing without a tunnel; a second call while the guard is set fails compareAndSet
        // and is dropped.
        if (tun != null && refreshGuard.compareAndSet(false, true)) {
            worker.post(new DeferredTask(refreshGuard, 1, this));
        }
    }

    /** Restarts the Xray sidecar when it is found dead. */
    public void checkXrayAlive() {
        // xrayPort is read once so the check, the log line and the core notice use the same port.
        int port = xrayPort;
        if (port > 0 && !XrayBridge.INSTANCE.isRunning()) {
            Log.w(TAG, "xray sidecar down on port " + port + " — restarting");
            Core.noteXraySidecarDown(port);
            // forceRestart is true here, unlike the first start in startXray.
            sendXray(XrayService.ACTION_START, true);
        }
    }
}
