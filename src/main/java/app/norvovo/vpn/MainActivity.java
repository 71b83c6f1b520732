package app.norvovo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.norvovo.core.core.Core;

import app.norvovo.debug.DeferredPrefsEditor;
import app.norvovo.debug.NoOpResult;
import app.norvovo.debug.VpnController;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
    private static final String TAG = "NorvovoVPN";
    /**
     * This is a 512 KiB cap on an imported setup file; looksLikeSealedBlob also uses it as the
     * upper bound on blob length.
     */
    private static final int MAX_IMPORT_FILE_BYTES = 524288;
    private VpnController channel;
    /**
     * onNewIntent sets these only while channel is still null, and configureFlutterEngine fires
     * and clears them. There is one slot per kind, so a second early intent of the same kind
     * replaces the first.
     */
    private String pendingDeepLink;
    private String pendingSetupToken;
    private String pendingSetupFile;
    /**
     * These are the https hosts whose /app/ paths carry setup tokens. extractSetupToken checks
     * membership with the exact host string, so a null host never matches.
     */
    public static final Set<String> APP_LINK_HOSTS = new LinkedHashSet<>(Arrays.asList(
            "mirror1.service.example", "mirror2.service.example",
            "mirror3.service.example", "mirror4.service.example", "console.service.example", "backup.example",
            "console.backup.example", "mirror2.backup.example", "mirror3.backup.example"));
    /**
     * This is the dedup window for intents delivered to a running activity; a launch intent uses
     * the longer 60 s window below.
     */
    private static final long NEWINTENT_DEDUP_MS = 1500L;
    private static final long DEEPLINK_REFIRE_SUPPRESS_MS = 60000L;
    /**
     * The key is static, so a recreated activity that sees the same launch intent again finds the
     * key already stored and skips it.
     */
    private static String lastDeepLinkKey;
    private static long lastDeepLinkAtMs;
    
    public MainActivity() {
        super();
    }
    
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        this.channel = new VpnController(this, flutterEngine);
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            launchIntent.getAction();
        }
        Intent launchIntent1 = getIntent();
        Objects.toString(launchIntent1 != null ? launchIntent1.getData() : null);
        boolean handled = false;
        // Parked values are fired first with the short window. Because onNewIntent also calls
        // setIntent, the same link can come back from getIntent() below; that second fire uses the
        // same key and is suppressed by suppressReFire.
        String pendingDeepLink = this.pendingDeepLink;
        if (pendingDeepLink != null) {
            fireDeepLink(pendingDeepLink, true);
            this.pendingDeepLink = null;
            handled = true;
        }
        String pendingSetupToken = this.pendingSetupToken;
        if (pendingSetupToken != null) {
            fireSetupToken(pendingSetupToken, true);
            this.pendingSetupToken = null;
            handled = true;
        }
        String pendingSetupFile = this.pendingSetupFile;
        if (pendingSetupFile != null) {
            fireSetupFile(pendingSetupFile, true);
            this.pendingSetupFile = null;
            handled = true;
        }
        String vpnLink = extractVpnLink(getIntent());
        if (vpnLink != null) {
            fireDeepLink(vpnLink, false);
            handled = true;
        }
        String setupToken = extractSetupToken(getIntent());
        if (setupToken != null) {
            fireSetupToken(setupToken, false);
            handled = true;
        }
        String setupFile = extractSetupFile(getIntent());
        if (setupFile != null) {
            fireSetupFile(setupFile, false);
            handled = true;
        }
        // Autoconnect runs only when this start carried no link, token or file, so it never races
        // a connect just fired above.
        if (!handled) {
            // No link to handle: reconnect with the cached subscription before Dart starts.
            VpnController channel = this.channel;
            try {
                if (!channel.prefs.getBoolean("autoconnect_desired", false)) {
                    Log.w(TAG, "earlyAutoConnect: declined \u2014 autoconnect is off");
                } else {
                    String subJson = channel.prefs.getString("sub_json", "");
                    if (subJson != null && subJson.length() != 0) {
                        // lastStatusMillis is static and stamped by each fire method, so a link
                        // handled by an earlier activity instance within the last 10 s still
                        // blocks this start.
                        if (System.currentTimeMillis() - VpnController.lastStatusMillis < 10000L) {
                            Log.w(TAG,
                                    "earlyAutoConnect: declined \u2014 a deep link just connected (#39 double-start guard)");
                        } else if (channel.isVpnServiceRunning()) {
                            Log.w(TAG,
                                    "earlyAutoConnect: declined \u2014 service already running, leave the tunnel alone");
                        } else {
                            // Records the dispatch time in the shared static before the
                            // asynchronous connect begins.
                            VpnController.lastSyncMillis = System.currentTimeMillis();
                            Log.w(TAG, "earlyAutoConnect: dispatching cached-sub connect before Dart");
                            // The empty first argument and the NoOpResult mean no Dart caller
                            // waits for the outcome.
                            channel.connectInBackground("", "kotlin_autoreconnect", NoOpResult.INSTANCE);
                        }
                    } else {
                        Log.w(TAG, "earlyAutoConnect: declined \u2014 no cached sub (device not provisioned)");
                    }
                }
            } catch (Exception e) {
                // A failure reading prefs or starting the connect is only logged, so engine setup
                // still completes.
                Log.w(TAG, "earlyAutoConnect failed: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VpnController channel = this.channel;
        // Both codes finish a VPN consent request. The work to start and the Dart result waiting
        // for it are read from the controller's pending fields.
        if (requestCode == 1001) {
            // VPN permission requested before starting a tunnel config
            if (resultCode == Activity.RESULT_OK) {
                String config = channel.pendingLink;
                if (config != null) {
                    DeferredPrefsEditor editor = (DeferredPrefsEditor) channel.prefs.edit();
                    // autoconnect_desired is saved only after consent is granted and a config is
                    // waiting, which is what lets configureFlutterEngine and
                    // PackageReplacedReceiver reconnect later.
                    editor.putBoolean("autoconnect_desired", true);
                    editor.apply();
                    channel.dispatchServiceAction("app.norvovo.vpn.START", config, null);
                }
                MethodChannel.Result result = channel.pendingResult;
                if (result != null) {
                    result.success(null);
                }
            } else {
                MethodChannel.Result result = channel.pendingResult;
                if (result != null) {
                    result.error("PERMISSION_DENIED", "VPN permission denied by user", null);
                }
            }
            // Pending state is cleared on both outcomes, so a later result for the same code
            // cannot reuse a stale config or answer the Dart call twice.
            channel.pendingLink = null;
            channel.pendingResult = null;
        } else if (requestCode == 1002) {
            // VPN permission requested before starting a subscription
            if (resultCode == Activity.RESULT_OK) {
                String subJson = channel.pendingConfig;
                if (subJson != null) {
                    channel.startSubscriptionVpn(subJson, channel.permissionState);
                }
                MethodChannel.Result result = channel.pendingResult;
                if (result != null) {
                    result.success(null);
                }
            } else {
                MethodChannel.Result result = channel.pendingResult;
                if (result != null) {
                    result.error("PERMISSION_DENIED", "VPN permission denied by user", null);
                }
            }
            channel.pendingConfig = null;
            // permissionState goes back to "permission" after each result, whatever value
            // startSubscriptionVpn was passed.
            channel.permissionState = "permission";
            channel.pendingResult = null;
        }
    }
    
    @Override
    public void onDestroy() {
        VpnController channel = this.channel;
        // channel is null when the engine was never configured. Clearing eventSink stops status
        // events from reaching the destroyed engine.
        if (channel != null) {
            channel.activity.unregisterReceiver(channel.statusReceiver);
            channel.eventSink = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls, including those in configureFlutterEngine, see
        // this intent rather than the launch one.
        setIntent(intent);
        intent.getAction();
        Objects.toString(intent.getData());
        // The kinds are tried in the order vpn link, setup token, setup file. Only the first match
        // is handled, and each branch returns after firing or parking.
        String vpnLink = extractVpnLink(intent);
        if (vpnLink != null) {
            // channel is null until configureFlutterEngine runs, so the value is parked and fired
            // from there.
            if (channel != null) {
                fireDeepLink(vpnLink, true);
            } else {
                pendingDeepLink = vpnLink;
            }
            return;
        }
        String setupToken = extractSetupToken(intent);
        if (setupToken != null) {
            if (channel != null) {
                fireSetupToken(setupToken, true);
            } else {
                pendingSetupToken = setupToken;
            }
            return;
        }
        String setupFile = extractSetupFile(intent);
        if (setupFile != null) {
            if (channel != null) {
                fireSetupFile(setupFile, true);
            } else {
                pendingSetupFile = setupFile;
            }
        }
    }
    
    /**
     * Returns the trimmed text of a file or content URI opened with VIEW, or null when the action,
     * scheme, size or content rule fails.
     */
    private final String extractSetupFile(Intent intent) {
        if (!Objects.equals(intent != null ? intent.getAction() : null, "android.intent.action.VIEW")) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null) {
            return null;
        }
        String scheme = data.getScheme();
        if (scheme == null) {
            return null;
        }
        String lowerScheme = scheme.toLowerCase(Locale.ROOT);
        // The scheme is compared in lower case, so CONTENT and File also pass.
        if (!lowerScheme.equals("content") && !lowerScheme.equals("file")) {
            return null;
        }
        String lastPathSegment = data.getLastPathSegment();
        // The name test also searches the whole URI text, so .norvovo anywhere in the path or
        // query counts as named.
        boolean namedAsSetupFile = (lastPathSegment != null
                && lastPathSegment.toLowerCase(Locale.ROOT).endsWith(".norvovo"))
                || data.toString().toLowerCase(Locale.ROOT).contains(".norvovo");
        try (InputStream stream = getContentResolver().openInputStream(data)) {
            if (stream == null) {
                return null;
            }
            // At most one byte past the limit is read, which is enough to refuse a larger file.
            byte[] bytes = new byte[MAX_IMPORT_FILE_BYTES + 1];
            int length = 0;
            int n;
            // read may return fewer bytes than asked for, so the loop keeps filling until the
            // buffer is full or the stream ends.
            while (length < bytes.length && (n = stream.read(bytes, length, bytes.length - length)) != -1) {
                length += n;
            }
            bytes = Arrays.copyOf(bytes, length);
            // For example, a 600000-byte file stops reading at 524289 bytes and is refused; an
            // empty file gives length 0 and is refused too.
            if (bytes.length == 0 || bytes.length > MAX_IMPORT_FILE_BYTES) {
                Log.w(TAG, "setup file size=" + bytes.length + "B out of range \u2014 ignoring");
                return null;
            }
            String text = StringsKt.trim(new String(bytes, StandardCharsets.UTF_8)).toString();
            // Files without the setup extension are only accepted if the content looks like a setup payload.
            if (!namedAsSetupFile && !looksLikeSealedBlob(text)) {
                return null;
            }
            // Whitespace-only content trims to empty and yields null.
            return text.length() == 0 ? null : text;
        } catch (Exception e) {
            // Open or read errors, such as an unreadable URI, fall back to null.
            Log.w(TAG, "read setup file failed: " + e.getMessage());
            return null;
        }
    }
    
    private final String extractSetupToken(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null) {
            return null;
        }
        String scheme = data.getScheme();
        if (scheme == null) {
            return null;
        }
        if (scheme.equals("norvovo") && Objects.equals(data.getHost(), "setup")) {
            String token = data.getQueryParameter("t");
            return token != null && !StringsKt.isBlank(token) ? token : null;
        }
        if (scheme.equals("https") && APP_LINK_HOSTS.contains(data.getHost())) {
            String path = data.getPath();
            if (path != null && path.startsWith("/app/")) {
                String lastPathSegment = data.getLastPathSegment();
                // App-link tokens: at least 16 chars of ASCII letters, digits, '-' or '_'
                if (lastPathSegment != null && lastPathSegment.length() >= 16) {
                    for (int i = 0; i < lastPathSegment.length(); i++) {
                        char c = lastPathSegment.charAt(i);
                        // isLetterOrDigit also accepts non-ASCII letters and digits, so the U+0080
                        // bound keeps the token ASCII. For example, a 20-char segment with one é
                        // returns null, and a 15-char ASCII segment never reaches the loop.
                        if ((!Character.isLetterOrDigit(c) || c >= '\u0080') && c != '-' && c != '_') {
                            return null;
                        }
                    }
                    return lastPathSegment;
                }
            }
        }
        return null;
    }
    
    private final String extractVpnLink(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null) {
            return null;
        }
        String link = data.toString();
        // Any intent action qualifies here, and the prefix match on the full URI text is
        // case-sensitive.
        return link.startsWith("vpn://") ? link : null;
    }
    
    private final void fireDeepLink(String link, boolean newIntent) {
        // The "vpn:" prefix keeps link keys apart from setup and file keys in the single shared
        // slot.
        if (suppressReFire("vpn:" + link, newIntent)) {
            return;
        }
        VpnController channel = this.channel;
        if (!link.startsWith("vpn://")) {
            Log.w(TAG, "handleDeepLink: link doesn't start with vpn://");
        } else {
            // The time is stamped before connecting, so earlyAutoConnect in a later
            // configureFlutterEngine declines for 10 s.
            VpnController.lastStatusMillis = System.currentTimeMillis();
            channel.connectWithUrl(link, "deeplink_vpn", NoOpResult.INSTANCE);
        }
    }
    
    private final void fireSetupToken(String token, boolean newIntent) {
        if (suppressReFire("setup:" + token, newIntent)) {
            return;
        }
        VpnController channel = this.channel;
        if (!StringsKt.isBlank(token)) {
            VpnController.lastStatusMillis = System.currentTimeMillis();
            // Core turns the token into a config URL, which is connected through the same
            // background path that autoconnect uses.
            String configUrl = Core.bundleClientConfigURL(token);
            channel.connectInBackground(configUrl, "deeplink_setup", NoOpResult.INSTANCE);
        }
    }
    
    private final void fireSetupFile(String payload, boolean newIntent) {
        // The key uses the length plus the first 32 characters rather than the whole payload. For
        // example, a 1000-char payload gives "file:1000:" followed by its first 32 chars, so two
        // files of equal length and prefix count as the same.
        if (suppressReFire("file:" + payload.length() + ":" + payload.substring(0, Math.min(32, payload.length())),
                newIntent)) {
            return;
        }
        VpnController channel = this.channel;
        String trimmed = StringsKt.trim(payload).toString();
        if (trimmed.length() != 0) {
            // Raw payloads get the norvovo-oob: prefix unless isOobLink already accepts them, so
            // the value passed on either passes isOobLink or starts with that prefix.
            String subPayload = !VpnController.isOobLink(trimmed) ? "norvovo-oob:".concat(trimmed) : trimmed;
            VpnController.lastStatusMillis = System.currentTimeMillis();
            channel.connectInBackground(subPayload, "file_import", NoOpResult.INSTANCE);
        }
    }
    
    /**
     * Returns true when the same key fired within the dedup window; always records the key and time.
     */
    private final boolean suppressReFire(String key, boolean newIntent) {
        // Example with newIntent true: the same key at t=0 fires and at t=1000 ms is suppressed.
        // The time is refreshed even when suppressed, so another repeat at t=2200 ms is also
        // suppressed. A different key in between resets the match.
        long window = newIntent ? NEWINTENT_DEDUP_MS : DEEPLINK_REFIRE_SUPPRESS_MS;
        long now = System.currentTimeMillis();
        boolean suppress = Objects.equals(key, lastDeepLinkKey) && now - lastDeepLinkAtMs < window;
        lastDeepLinkKey = key;
        lastDeepLinkAtMs = now;
        return suppress;
    }
    
    /**
     * Accepts OOB or JSON payloads, or a base64/base64url blob of plausible size.
     */
    private final boolean looksLikeSealedBlob(String text) {
        int start = 0;
        // The loop also skips Unicode space separators such as no-break space, which isWhitespace
        // rejects.
        while (start < text.length()
                && (Character.isWhitespace(text.charAt(start)) || Character.isSpaceChar(text.charAt(start)))) {
            start++;
        }
        String trimmed = text.substring(start);
        // Prefixed or JSON-looking text is accepted at any length, and its characters are not
        // checked.
        if (trimmed.startsWith("norvovo-oob:") || trimmed.startsWith("oob:") || trimmed.startsWith("{")) {
            return true;
        }
        int length = trimmed.length();
        // For example, a 40-char base64 string is refused as too short. Text from extractSetupFile
        // never exceeds the upper bound, because its byte count is already capped and it has no
        // more chars than bytes.
        if (length < 64 || length > MAX_IMPORT_FILE_BYTES) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Both the standard (+ /) and URL-safe (- _) alphabets are allowed, plus = padding;
            // isLetterOrDigit also lets non-ASCII letters through.
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '/' && c != '='
                    && c != '-' && c != '_') {
                return false;
            }
        }
        return true;
    }
}
