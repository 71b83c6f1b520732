/*
 * Stand-in for the Go core (app.norvovo.core.core.Core, library gojni): the VPN engine is not
 * rebuilt. This Robolectric shadow answers only the natives the project calls, each doing its work
 * on its input: bundle readers read the bundle JSON, fetches and uploads are real HTTP requests to
 * the URL given, the selector keeps its state and writes it to the state file. It carries no traffic.
 *
 * Bundle JSON fields read here (the stand-in's own names):
 *   version            string, bundleVersion
 *   expires_at         unix seconds, 0 or absent for none; subscriptionStatus answers "expired" after it
 *   singbox            object, the sing-box config (extractSingboxFromBundle)
 *   telemetry_api_key  string
 *   refresh_url        string, oobRefreshURL
 *   refresh_after_s    number, bundleRefreshAfterSeconds
 *   mirrors            array of base URLs tried when the primary host can't be reached
 *   debug_upload_url   string
 *   disallowed_apps    array of package names
 *   diagnostics        object, bundleDiagnostics
 *   awg                object {tag, server, port, server_pub_key, address}, bundleAwg
 *   xray_channels      array of objects {tag, protocol, host, port, id}, bundleXrayChannels
 * A vpn:// link carries base64url of the AWG config text, or of {conf, api_key, sub_url}.
 * An OOB code is norvovo-oob: or oob: followed by the bundle JSON, plain or base64/base64url.
 * generateWgKeypair answers {private_key, public_key} (base64 X25519 keys).
 */
package app.norvovo.stubs;

import app.norvovo.core.core.Core;
import app.norvovo.core.core.Protector;
import app.norvovo.core.core.Service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Core.class)
public class ShadowCore {
    private static final List<String> HIDDEN_OUTBOUND_TYPES =
            Arrays.asList("direct", "block", "dns", "selector", "urltest");

    public static volatile String lastApiKey = "";
    public static volatile String lastSubscriptionURL = "";
    public static volatile String lastClientConfigETag = "";
    public static volatile String lastFetchHost = "";
    public static volatile long lastFetchNetBytes = -1;
    public static volatile boolean clientconfigNoCache;
    public static volatile boolean debugProxyActive;
    public static volatile int tunFd = -1;
    public static volatile Protector protector;
    public static volatile String userDirectDomains = "";
    public static volatile boolean xraySidecarReady;
    public static volatile long xraySidecarPort;
    public static volatile int xrayDownReports;
    public static volatile String lastProvisionBody = "";
    public static final Map<String, Object> telemetry = new LinkedHashMap<>();
    public static final Map<String, Object> context = new LinkedHashMap<>();
    public static final List<String> events = new ArrayList<>();

    // selector
    private static String stateFile = "";
    private static boolean selectorRunning;
    private static String preferred = "";
    private static String active = "";
    private static JSONArray nodes = new JSONArray();
    private static int probes;
    private static String netType = "";
    private static String asn = "";
    private static boolean underlay;

    /** Back to the state of a new process. */
    public static synchronized void reset() {
        lastApiKey = lastSubscriptionURL = lastClientConfigETag = lastFetchHost = "";
        lastFetchNetBytes = -1;
        clientconfigNoCache = debugProxyActive = xraySidecarReady = false;
        tunFd = -1;
        protector = null;
        userDirectDomains = lastProvisionBody = "";
        xraySidecarPort = 0;
        xrayDownReports = 0;
        telemetry.clear();
        context.clear();
        events.clear();
        stateFile = preferred = active = netType = asn = "";
        selectorRunning = underlay = false;
        nodes = new JSONArray();
        probes = 0;
        ShadowCoreService.reset();
    }

    // ---- settings the core keeps ----

    @Implementation
    protected static void setAppVersionCode(long code) {
        context.put("app_version_code", code);
    }

    @Implementation
    protected static void setDebugMode(boolean on) {
        context.put("debug_mode", on);
    }

    @Implementation
    protected static void setDeviceCountryContext2(boolean roaming, String sim, String net, String operator) {
        context.put("roaming", roaming);
        context.put("sim_country", sim);
        context.put("net_country", net);
        context.put("operator", operator);
    }

    @Implementation
    protected static void setClientconfigNoCache(boolean on) {
        clientconfigNoCache = on;
    }

    @Implementation
    protected static boolean debugProxyActive() {
        return debugProxyActive;
    }

    @Implementation
    protected static void setUserDirectDomains(String domains) {
        userDirectDomains = domains;
    }

    @Implementation
    protected static void setTunFd(int fd) {
        tunFd = fd;
    }

    @Implementation
    protected static void setProtector(Protector p) {
        protector = p;
    }

    @Implementation
    protected static synchronized void telemetrySetEnabled(boolean enabled) {
        telemetry.put("enabled", enabled);
    }

    @Implementation
    protected static synchronized void telemetrySetNet(String networkType) {
        telemetry.put("net", networkType);
    }

    @Implementation
    protected static synchronized void telemetrySetCountry(String country) {
        telemetry.put("country", country);
    }

    @Implementation
    protected static synchronized void telemetrySetASN(String value) {
        telemetry.put("asn", value);
    }

    @Implementation
    protected static String lastApiKey() {
        return lastApiKey;
    }

    @Implementation
    protected static String lastSubscriptionURL() {
        return lastSubscriptionURL;
    }

    @Implementation
    protected static String lastClientConfigETag() {
        return lastClientConfigETag;
    }

    @Implementation
    protected static String lastFetchHost() {
        return lastFetchHost;
    }

    @Implementation
    protected static long lastFetchNetBytes() {
        return lastFetchNetBytes;
    }

    // ---- bundle readers ----

    private static JSONObject bundle(String bundleJSON) throws Exception {
        return new JSONObject(bundleJSON);
    }

    @Implementation
    protected static String extractSingboxFromBundle(String bundleJSON) throws Exception {
        return bundle(bundleJSON).getJSONObject("singbox").toString();
    }

    @Implementation
    protected static String bundleVersion(String bundleJSON) throws Exception {
        return bundle(bundleJSON).optString("version");
    }

    @Implementation
    protected static String bundleTelemetryApiKey(String bundleJSON) throws Exception {
        return bundle(bundleJSON).optString("telemetry_api_key");
    }

    @Implementation
    protected static String oobRefreshURL(String bundleJSON) throws Exception {
        return bundle(bundleJSON).optString("refresh_url");
    }

    @Implementation
    protected static long bundleRefreshAfterSeconds(String bundleJSON) throws Exception {
        return bundle(bundleJSON).optLong("refresh_after_s", 0);
    }

    @Implementation
    protected static String bundleConfigMirrors(String bundleJSON) throws Exception {
        JSONArray mirrors = bundle(bundleJSON).optJSONArray("mirrors");
        List<String> list = new ArrayList<>();
        for (int i = 0; mirrors != null && i < mirrors.length(); i++) list.add(mirrors.getString(i));
        return String.join(",", list);
    }

    @Implementation
    protected static String bundleDebugUploadURL(String bundleJSON) throws Exception {
        return bundle(bundleJSON).optString("debug_upload_url");
    }

    @Implementation
    protected static String bundleDisallowedApps(String bundleJSON) throws Exception {
        JSONArray apps = bundle(bundleJSON).optJSONArray("disallowed_apps");
        return apps == null ? "[]" : apps.toString();
    }

    @Implementation
    protected static String bundleDiagnostics(String bundleJSON) throws Exception {
        JSONObject diag = bundle(bundleJSON).optJSONObject("diagnostics");
        return diag == null ? "{}" : diag.toString();
    }

    @Implementation
    protected static String bundleAwg(String bundleJSON) throws Exception {
        JSONObject awg = bundle(bundleJSON).optJSONObject("awg");
        return awg == null ? "" : awg.toString();
    }

    @Implementation
    protected static String bundleXrayChannels(String bundleJSON) throws Exception {
        JSONArray channels = bundle(bundleJSON).optJSONArray("xray_channels");
        return channels == null ? "[]" : channels.toString();
    }

    @Implementation
    protected static String subscriptionStatus(String bundleJSON, String appVersion) throws Exception {
        JSONObject b = bundle(bundleJSON);
        long expiresAt = b.optLong("expires_at", 0);
        boolean expired = expiresAt > 0 && System.currentTimeMillis() / 1000 >= expiresAt;
        return new JSONObject().put("state", expired ? "expired" : "active").put("expires_at", expiresAt)
                .put("version", b.optString("version")).put("app_version", appVersion).toString();
    }

    @Implementation
    protected static String bundleClientConfigURL(String token) {
        return System.getProperty("norvovo.config.base", "http://127.0.0.1:8080") + "/clientconfig/" + token;
    }

    // ---- decoding ----

    private static String decodeBase64(String text) {
        String s = text.trim().replace('-', '+').replace('_', '/').replace("=", "");
        while (s.length() % 4 != 0) s += "=";
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String importOOBBundle(String code) throws Exception {
        String payload = code.trim();
        for (String prefix : new String[] {"norvovo-oob:", "oob:"}) {
            if (payload.toLowerCase().startsWith(prefix)) payload = payload.substring(prefix.length()).trim();
        }
        try {
            return new JSONObject(payload.startsWith("{") ? payload : decodeBase64(payload)).toString();
        } catch (Exception e) {
            throw new Exception("OOB payload could not be decoded: " + e.getMessage());
        }
    }

    @Implementation
    protected static String fetchAwgConf(String link) throws Exception {
        if (!link.startsWith("vpn://")) throw new Exception("not a vpn:// link");
        String text = decodeBase64(link.substring("vpn://".length()));
        String conf = text;
        lastApiKey = "";
        lastSubscriptionURL = "";
        if (text.trim().startsWith("{")) {
            JSONObject o = new JSONObject(text);
            conf = o.getString("conf");
            lastApiKey = o.optString("api_key");
            lastSubscriptionURL = o.optString("sub_url");
        }
        if (!conf.contains("[Interface]")) throw new Exception("vpn link carries no AWG config");
        return conf;
    }

    @Implementation
    protected static String prepareSubConfig(String raw) throws Exception {
        String text = raw.trim();
        JSONObject config = new JSONObject(text.startsWith("{") ? text : decodeBase64(text));
        return config.has("singbox") ? config.getJSONObject("singbox").toString() : config.toString();
    }

    @Implementation
    protected static String listNodes(String sbConfig) throws Exception {
        JSONArray tags = new JSONArray();
        JSONArray outbounds = new JSONObject(sbConfig).optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject out = outbounds.getJSONObject(i);
            if (!HIDDEN_OUTBOUND_TYPES.contains(out.optString("type"))) tags.put(out.optString("tag"));
        }
        return tags.toString();
    }

    private static String confValue(String conf, String key) {
        Matcher m = Pattern.compile("(?mi)^\\s*" + key + "\\s*=\\s*(.+)$").matcher(conf);
        return m.find() ? m.group(1).trim() : "";
    }

    @Implementation
    protected static String subTunAddress(String awgConf) {
        return confValue(awgConf, "Address").split(",")[0].trim();
    }

    @Implementation
    protected static long subTunMTU(String awgConf) {
        String mtu = confValue(awgConf, "MTU");
        return mtu.isEmpty() ? 0 : Long.parseLong(mtu);
    }

    @Implementation
    protected static String parseDNS(String raw) {
        return confValue(raw, "DNS").replace(" ", "");
    }

    // ---- HTTP ----

    private static final class Response {
        int code;
        String body;
        String etag;
        String host;
    }

    private static Response http(String method, String url, Map<String, String> headers, byte[] body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getValue() != null && !h.getValue().isEmpty()) conn.setRequestProperty(h.getKey(), h.getValue());
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        Response r = new Response();
        r.code = conn.getResponseCode();
        InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(buf);
            }
        }
        r.body = buf.toString(StandardCharsets.UTF_8);
        r.etag = conn.getHeaderField("ETag") == null ? "" : conn.getHeaderField("ETag");
        r.host = conn.getURL().getHost();
        lastFetchNetBytes = buf.size();
        synchronized (ShadowCore.class) {
            events.add(method + " " + url.replaceAll("/clientconfig/(lite/)?[^/?]+", "/clientconfig/$1<token>")
                    + " -> " + r.code);
        }
        return r;
    }

    /** The URL, then the same path on each mirror; only a host that can't be reached moves on. */
    private static Response tryHosts(String method, String url, String mirrorsCSV, Map<String, String> headers,
            byte[] body) throws Exception {
        List<String> targets = new ArrayList<>();
        targets.add(url);
        URL primary = new URL(url);
        String path = primary.getFile();
        for (String mirror : mirrorsCSV == null ? new String[0] : mirrorsCSV.split(",")) {
            if (!mirror.trim().isEmpty()) targets.add(mirror.trim().replaceAll("/+$", "") + path);
        }
        IOException last = null;
        for (String target : targets) {
            try {
                return http(method, target, headers, body);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new Exception("unreachable: " + last.getMessage());
    }

    private static Map<String, String> clientHeaders(String apiKey, String clientId, String country, String operator) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Api-Key", apiKey);
        headers.put("X-Client-Id", clientId);
        headers.put("X-Country", country);
        headers.put("X-Operator", operator);
        return headers;
    }

    private static String bundleFrom(Response r) throws Exception {
        lastFetchHost = r.host;
        if (r.code == 304) throw new Exception("not_modified");
        if (r.code >= 400) throw new Exception("clientconfig HTTP " + r.code + ": " + r.body.trim());
        lastClientConfigETag = r.etag;
        return r.body;
    }

    /** Arguments as the app passes them: url, api key, client id, ETag, mirrors, country, operator. */
    @Implementation
    protected static String fetchClientConfigWithMirrors(String url, String apiKey, String clientId, String etag,
            String mirrors, String country, String operator) throws Exception {
        Map<String, String> headers = clientHeaders(apiKey, clientId, country, operator);
        headers.put("If-None-Match", etag);
        return bundleFrom(tryHosts("GET", url, mirrors, headers, null));
    }

    /** The lite bootstrap: the same fetch under /clientconfig/lite/, without an ETag. */
    @Implementation
    protected static String fetchLiteConfig(String url, String apiKey, String clientId, String mirrors,
            String country, String operator) throws Exception {
        String lite = url.replace("/clientconfig/", "/clientconfig/lite/");
        return bundleFrom(tryHosts("GET", lite, mirrors, clientHeaders(apiKey, clientId, country, operator), null));
    }

    @Implementation
    protected static String fetchWeather(String url) throws Exception {
        Response r = http("GET", url, new LinkedHashMap<>(), null);
        if (r.code >= 400) throw new Exception("weather HTTP " + r.code);
        return r.body;
    }

    /** Posts the zip; answers the route it went by. Arguments as the app passes them. */
    @Implementation
    protected static String uploadDebugZip(String zipPath, String url, String apiKey, String clientId,
            String mirrors) throws Exception {
        Map<String, String> headers = clientHeaders(apiKey, clientId, "", "");
        headers.put("Content-Type", "application/zip");
        Response r = tryHosts("POST", url, mirrors, headers, Files.readAllBytes(new File(zipPath).toPath()));
        if (r.code >= 400) throw new Exception("debug upload HTTP " + r.code + ": " + r.body.trim());
        return r.host.equals(new URL(url).getHost()) ? "primary" : "mirror:" + r.host;
    }

    @Implementation
    protected static String provisionAwgPubkey(String request, String serverURL, String pollURL, String networkType,
            String country) throws Exception {
        Map<String, String> headers = clientHeaders(new JSONObject(request).optString("api_key"), "", country, "");
        headers.put("Content-Type", "application/json");
        headers.put("X-Net-Type", networkType);
        Response r = http("POST", serverURL, headers, request.getBytes(StandardCharsets.UTF_8));
        if (r.code >= 400) throw new Exception("awg provision HTTP " + r.code + ": " + r.body.trim());
        lastProvisionBody = request;
        return r.body;
    }

    @Implementation
    protected static synchronized String debugWriteBacklogExport(String dir) throws Exception {
        File out = new File(dir, "debuglog_backlog_export.jsonl");
        StringBuilder sb = new StringBuilder();
        for (String event : events) sb.append(new JSONObject().put("cat", "net").put("msg", event)).append('\n');
        Files.write(out.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return out.getPath();
    }

    // ---- AWG ----

    @Implementation
    protected static String generateWgKeypair() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        byte[] priv = pair.getPrivate().getEncoded();
        byte[] pub = pair.getPublic().getEncoded();
        // The raw 32-byte keys end both encodings.
        return new JSONObject()
                .put("private_key", Base64.getEncoder().encodeToString(Arrays.copyOfRange(priv, priv.length - 32, priv.length)))
                .put("public_key", Base64.getEncoder().encodeToString(Arrays.copyOfRange(pub, pub.length - 32, pub.length)))
                .toString();
    }

    @Implementation
    protected static String buildAwgOutbounds(String awg, String privKey) throws Exception {
        JSONObject a = new JSONObject(awg);
        JSONObject out = new JSONObject().put("type", "wireguard").put("tag", a.optString("tag", "awg"))
                .put("server", a.getString("server")).put("server_port", a.optInt("port", 51820))
                .put("private_key", privKey).put("peer_public_key", a.optString("server_pub_key"))
                .put("local_address", new JSONArray().put(a.optString("address")));
        return new JSONArray().put(out).toString();
    }

    @Implementation
    protected static String spliceAwgOutbounds(String singbox, String outboundsJSON) throws Exception {
        JSONObject config = new JSONObject(singbox);
        JSONArray added = new JSONArray(outboundsJSON);
        JSONArray outbounds = new JSONArray();
        JSONArray old = config.optJSONArray("outbounds");
        for (int i = 0; old != null && i < old.length(); i++) {
            boolean replaced = false;
            for (int j = 0; j < added.length(); j++) {
                replaced |= old.getJSONObject(i).optString("tag").equals(added.getJSONObject(j).optString("tag"));
            }
            if (!replaced) outbounds.put(old.get(i));
        }
        for (int j = 0; j < added.length(); j++) outbounds.put(added.get(j));
        return config.put("outbounds", outbounds).toString();
    }

    // ---- Xray sidecar ----

    @Implementation
    protected static String buildXrayConfig(String channel, String id, String host, long sidecarPort)
            throws Exception {
        JSONObject ch = new JSONObject(channel);
        JSONObject user = new JSONObject().put("id", id);
        JSONObject server = new JSONObject().put("address", host).put("port", ch.optInt("port", 443))
                .put("users", new JSONArray().put(user));
        return new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject().put("listen", "127.0.0.1")
                        .put("port", sidecarPort).put("protocol", "socks")))
                .put("outbounds", new JSONArray().put(new JSONObject().put("tag", ch.optString("tag"))
                        .put("protocol", ch.optString("protocol", "vless"))
                        .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))))
                .toString();
    }

    @Implementation
    protected static void setXraySidecarReady(boolean ready, long sidecarPort) {
        xraySidecarReady = ready;
        xraySidecarPort = sidecarPort;
    }

    @Implementation
    protected static void noteXraySidecarDown(long port) {
        if (port == xraySidecarPort) {
            xraySidecarReady = false;
            xrayDownReports++;
        }
    }

    // ---- selector ----

    private static void writeState() throws Exception {
        if (stateFile.isEmpty()) return;
        JSONObject state = new JSONObject().put("running", selectorRunning).put("preferred", preferred)
                .put("active", active).put("nodes", nodes).put("probes", probes).put("net_type", netType)
                .put("asn", asn).put("underlay", underlay);
        Files.write(new File(stateFile).toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void choose() {
        active = "";
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.optString(i).equals(preferred) || active.isEmpty()) active = nodes.optString(i);
            if (active.equals(preferred)) break;
        }
    }

    @Implementation
    protected static synchronized void selectorStateFile(String path) throws Exception {
        stateFile = path;
        writeState();
    }

    @Implementation
    protected static synchronized void selectorStart(String sbConfig) throws Exception {
        nodes = new JSONArray(listNodes(sbConfig));
        selectorRunning = true;
        choose();
        writeState();
    }

    @Implementation
    protected static synchronized void selectorStop() throws Exception {
        selectorRunning = false;
        active = "";
        writeState();
    }

    @Implementation
    protected static synchronized void selectorSetPreferredNode(String tag) throws Exception {
        preferred = tag == null ? "" : tag;
        if (selectorRunning) choose();
        writeState();
    }

    @Implementation
    protected static synchronized void selectorProbeNow() throws Exception {
        if (selectorRunning) probes++;
        writeState();
    }

    @Implementation
    protected static synchronized String selectorActiveTag() {
        return active;
    }

    @Implementation
    protected static synchronized void selectorSetASN(String value) {
        asn = value;
    }

    @Implementation
    protected static synchronized void selectorSetNetType(String networkType) {
        netType = networkType;
    }

    @Implementation
    protected static synchronized void selectorSetUnderlayPresent(boolean present) {
        underlay = present;
    }

    // ---- the core service ----

    @Implementation
    protected static Service newService(String config) throws Exception {
        String text = config.trim();
        if (text.startsWith("{")) {
            new JSONObject(text);
        } else if (!text.contains("[Interface]")) {
            throw new Exception("config is neither sing-box JSON nor an AWG config");
        }
        return ShadowCoreService.create(config);
    }
}
