/*
 * Exposes the native package as static methods. Every static method except touch is declared
 * native, and the static block runs Seq.touch() and then _init() once, when the class is first
 * initialized. ChannelRegistry, RacePlanGroup, RegistryChannel, SelectionPolicy and Service call
 * Core.touch() from their own static blocks, so this setup finishes before any of their native
 * methods run. Data crosses the boundary mostly as strings named as JSON, CSV or config text,
 * numbers mostly as long, and objects as refnum-backed wrappers such as Service and
 * proxyProtector. Core holds no Java fields, so any state these calls set lives on the native
 * side.
 */
package app.norvovo.core.core;

import go.Seq;

public abstract class Core {
    static { Seq.touch(); _init(); }

    /**
     * Every member is static, so the private constructor only blocks instances and subclasses from
     * outside.
     */
    private Core() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    public static native String allowedHostsList();

    public static native void armAwgReassert(String host, String conf, String currentEndpoint, String networkType, String country);

    public static native boolean awgProvisionTunnelReady();

    /**
     * Returns a long derived from the bundle string; like most numbers in this class, it crosses
     * as long rather than int.
     */
    public static native long bundleRefreshAfterSeconds(String bundleJSON);

    public static native void configureProbePolicyFromBundle(String bundleJSON);

    /**
     * Like the other methods that take a singbox string, it returns its result as a new String.
     * Java strings are immutable, so the argument is never altered, and a caller that chains such
     * calls must pass each return value into the next one.
     */
    public static native String dedupSingboxByEndpoint(String singbox, String url);

    /**
     * No order between setters like this one and debugLogEmit or debugLogFlush is enforced on the
     * Java side. Each call goes straight to native code.
     */
    public static native void debugLogSetIdentity(String userHash, String nodeId, String appName);

    public static native void debugLogSetNet(String netClass);

    public static native boolean debugLogEnabled();

    public static native void debugLogFlush();

    public static native void debugLogEmit(String cat, String msg);

    public static native void debugLogConfigureFromBundle(String bundleJSON);

    public static native String debugWriteBacklogExport(String out);

    /**
     * The heartbeat* calls take no handle or instance. Whether heartbeatStart has run, and the
     * effect of heartbeatStop, is therefore tracked natively, not in Java.
     */
    public static native void heartbeatNoteConnect(boolean everConnected);

    public static native void heartbeatOnPrepareStart(String configJSON);

    public static native void heartbeatSetAuthed(boolean authed);

    public static native void heartbeatSetAwgIdentity(String pubkeyHex, boolean sandbox);

    public static native void heartbeatStart(String url, String token, String hostID, String appVersion);

    public static native void heartbeatStop();

    /**
     * telemetrySetEnabled and telemetryEnabled form a native setter/getter pair. Java keeps no
     * copy, so telemetryEnabled always asks native code.
     */
    public static native void telemetrySetEnabled(boolean enabled);

    public static native void telemetrySetCountry(String country);

    public static native void telemetrySetASN(String asn);

    public static native void telemetrySetNet(String networkType);

    public static native void telemetrySetAppliedMTU(long mtu);

    public static native void telemetrySetAppliedMTUDetail(long mtu, long lane, long budget);

    public static native void telemetryOnEvent(String transport);

    public static native void telemetryFlushNow();

    public static native boolean telemetryEnabled();

    /**
     * Takes the same four leading arguments as heartbeatStart plus buildChannel and appID. Like
     * heartbeatStop, telemetryStop takes no handle.
     */
    public static native void telemetryStart(String url, String token, String hostID, String appVersion, String buildChannel, String appID);

    public static native void telemetryStop();

    public static native String importOOBBundle(String code);

    public static native void configureDiagFromBundle(String bundleJSON);

    public static native void configureDNSProbeFromBundle(String bundleJSON);

    public static native void configureProbeTargetsFromBundle(String bundleJSON);

    public static native String decodeVpnLink(String url);

    public static native boolean debugProxyActive();

    public static native void setAllowedHosts(String csv);

    public static native void setAppVersionCode(long code);

    public static native void setDeviceCountryContext(boolean vpnActive, String cc, String asn);

    public static native void setDeviceCountryContext2(boolean vpnActive, String cc, String userCC, String asn);

    public static native void setClientconfigForceChunked(boolean on);

    public static native void setClientconfigNoCache(boolean on);

    public static native void clearTunnelProxy();

    /**
     * setDebugMode and debugMode are a native setter/getter pair with no Java-side cache.
     */
    public static native void setDebugMode(boolean on);

    public static native boolean debugMode();

    public static native void setPreparedDumpPath(String path);

    public static native void setDebugUploadInboundEnabled(boolean on);

    public static native void setVerboseCoreLogging(boolean on);

    public static native void setXraySidecarReady(boolean ready, long sidecarPort);

    public static native void setXrayLogPath(String path);

    public static native void noteXraySidecarDown(long port);

    public static native boolean splitClassesActive();

    public static native void setLocalRulesetDir(String dir);

    /**
     * Accepts any Java implementation of Protector, and native code can then call its protect
     * method with a socket descriptor. This is the reverse of proxyProtector, which wraps a
     * Protector implemented natively.
     */
    public static native void setProtector(Protector p);

    public static native boolean splitAndroidRequireProtect(String config);

    /**
     * The descriptor is passed as an int, the same Java type that Protector.protect receives.
     */
    public static native void setTunFd(int fd);

    public static native String pinDebugInboundToPrimary(String singbox);

    public static native void setTUICALPNEnabled(boolean enabled);

    public static native void setUserDirectDomains(String domains);

    public static native void setSignerPrefix(String prefix);

    public static native void setBundleAge(long seconds, long unix);

    public static native String issueOOBCode(String blob);

    public static native String lastApiKey();

    public static native String lastClientConfigETag();

    public static native String lastClientconfigDebug();

    public static native String lastFetchHost();

    public static native String lastFetchLeg();

    public static native long lastFetchNetBytes();

    public static native long lastRetryAfterSeconds();

    public static native String lastSubscriptionURL();

    public static native void setRendezvousBundle(String jsonOrB64);

    /**
     * Paired accessors for two exception values stored on the native side. Exception is the Java
     * type these error values use at this boundary.
     */
    public static native void setErrNotModified(Exception value);
    public static native void setErrRateLimited(Exception value);
    public static native Exception getErrNotModified();
    public static native Exception getErrRateLimited();

    /**
     * Shares its five parameters with provisionAwgPubkeyTunnelOnly; the two differ only in which
     * native entry point runs.
     */
    public static native String provisionAwgPubkey(String awgConf, String serverURL, String pollURL, String networkType, String country);

    public static native String provisionAwgPubkeyTunnelOnly(String awgConf, String serverURL, String pollURL, String networkType, String country);

    public static native String rendezvousHosts(String csv);

    public static native String selectorActiveTag();

    public static native void selectorConfigureCarrierHints(String applyCSV, String lteCSV);

    public static native void selectorConfigureRegistry(String singbox, String bundleJSON);

    public static native void selectorConfigureTrafficClasses(String router);

    public static native String selectorPreferredNode();

    public static native void selectorProbeNow();

    public static native void selectorSetASN(String asn);

    public static native void selectorSetChannelLabels(String labelsJSON);

    public static native void selectorSetNetType(String networkType);

    public static native void selectorSetPreferredNode(String tag);

    public static native void selectorSetUnderlayPresent(boolean present);

    /**
     * selectorStart receives the whole config string, and selectorStop takes nothing. Java keeps
     * no selector state, so any running state, and what the selector* setters change, lives
     * natively.
     */
    public static native void selectorStart(String sbConfig);

    public static native String selectorState();

    public static native void selectorStateFile(String path);

    public static native void selectorStop();

    public static native String version();

    /**
     * The apply* methods here take a singbox string, mostly with a bundle or option string, and
     * return a new string. Order matters only in that each call sees whatever string the caller
     * passes, so chained calls must feed on the previous result.
     */
    public static native String applyDirectBind(String singbox, String iface);

    public static native String applyDNSPin(String singbox, String transports);

    public static native String applyECH(String singbox, String bundleJSON);

    public static native String applyQUICBlock(String singbox, String bundleJSON);

    public static native String applySNIPool(String singbox, String bundleJSON, String selectedHost);

    public static native String applyBundleDNS(String singbox, String bundleJSON);

    public static native String applyBundleMTU(String singbox, String iface, String precedence);

    public static native String applyBundleMTUMin(String singbox, String iface);

    public static native String applyBundleRouting(String singbox, String bundleJSON);

    public static native String applyCallRouting(String singbox, String bundleJSON);

    public static native String applySplitClasses(String singbox, String classesJSON, String activeChannelTag);

    public static native void configureSplitClassRuntime(String bundleJSON);

    public static native String applyCriticalRUDirect(String singbox);

    public static native String applyAppDNSBlock(String singbox, String packageName);

    public static native String applyAppDoTBlock(String singbox, String packageName);

    public static native String applyAntiDPI(String singbox, String level, String tokenPref);

    /**
     * Same string-in, string-out shape as the apply* methods: the singbox argument is left
     * unchanged and the result is the return value.
     */
    public static native String bundleApplyClass(String singbox, String bundleJSON);

    public static native String applyTrafficClasses(String singbox, String iface);

    /**
     * The bundle* readers take the bundle string and return a string or, in a few cases, a
     * boolean. None keeps Java state, so repeating a call with the same argument costs another
     * native call.
     */
    public static native String bundleAutoPoolPolicy(String bundleJSON);

    public static native String bundleAwg(String bundleJSON);

    public static native String bundleCarrierHints(String bundleJSON);

    public static native String bundleChannelLabels(String bundleJSON);

    public static native String bundleDNS(String bundleJSON);

    public static native String bundleDiagnostics(String bundleJSON);

    public static native String bundleDiagnosticsDebugUpload(String bundleJSON);

    public static native String bundleSelectionProbeByNet(String bundleJSON);

    public static native String bundleSelectionProbeTargets(String bundleJSON);

    public static native String bundleSelectionDNSProbe(String bundleJSON);

    public static native String bundleSelectionDiag(String bundleJSON);

    public static native String bundleSelectionMTU(String bundleJSON);

    public static native String bundleSelectionMimicry(String bundleJSON);

    public static native String bundleSelectionPolicy(String bundleJSON);

    public static native String bundleSelectionFM(String bundleJSON);

    public static native String bundleSelectionECH(String bundleJSON);

    public static native String bundleSelectionSNIPool(String bundleJSON);

    public static native String bundleDisallowedApps(String bundleJSON);

    public static native String bundleConfigMirrors(String bundleJSON);

    public static native String bundleClientConfigURL(String bundleJSON);

    public static native String bundleCallRouting(String bundleJSON);

    public static native String bundleChannelRegistry(String bundleJSON);

    public static native String bundleDebugUploadURL(String bundleJSON);

    /**
     * One of the few bundle readers returning a boolean instead of a string; its parameter is
     * named json rather than bundleJSON.
     */
    public static native boolean bundleForceTCPFallback(String json);

    public static native String bundleRouting(String bundleJSON);

    public static native String bundleSplitClasses(String bundleJSON);

    public static native String bundleTelemetryURL(String bundleJSON);

    public static native String bundleTelemetryApiKey(String bundleJSON);

    /**
     * Takes two bundle strings, a and b, and returns a single string.
     */
    public static native String bundleDiffKeys(String a, String b);

    public static native String bundleTelemetryPolicy(String bundleJSON);

    public static native String bundleTrafficClasses(String bundleJSON);

    public static native String bundleVersion(String bundleJSON);

    public static native String bundleXrayChannels(String bundleJSON);

    public static native String buildAwgOutbounds(String awg, String privKey);

    public static native String buildXrayConfig(String channel, String id, String host, long sidecarPort);

    public static native String parseAddress(String cidr);

    public static native String parseConf(String raw);

    public static native String parseDNS(String raw);

    public static native String parseEndpointHost(String ep);

    /**
     * parseMTU and subTunMTU return long, and effectiveTunMTU and effectiveTunMTUMin take an MTU
     * as long, so values flow between them without narrowing.
     */
    public static native long parseMTU(String raw);

    public static native long effectiveTunMTU(String transport, long awgMTU, String networkType);

    public static native long effectiveTunMTUMin(String transport, long awgMTU);

    public static native String extractSingboxFromBundle(String bundleJSON);

    public static native long fetchAbortBytes();

    public static native String fetchAbortReason();

    public static native String fetchAwgConf(String url);

    public static native String fetchClientConfig(String url, String id, String token, String netType, String asn, String countryISO);

    public static native String fetchClientConfigWithMirrors(String url, String id, String token, String netType, String asn, String countryISO, String mirrorsCSV);

    public static native String fetchLiteConfig(String url, String id, String token, String netType, String asn, String countryISO);

    public static native String fetchOOBByCode(String code, String oobURL);

    public static native String fetchSubscription(String url);

    public static native String fetchWeather(String url);

    public static native String generateWgKeypair();

    public static native String listNodes(String sbConfig);

    /**
     * Returns a Service wrapper. The Service(String) constructor also builds one from a config
     * string, through its own native entry point.
     */
    public static native Service newService(String config);

    public static native String oobRefreshURL(String blob);

    public static native String prepareSubConfig(String raw);

    public static native void setup(String baseDir);

    /**
     * Both splice* methods take a config string and an outbounds string and return a new string;
     * neither argument is modified.
     */
    public static native String spliceAwgOutbounds(String singbox, String outboundsJSON);

    public static native String spliceXrayOutbounds(String channelSingbox, String outboundsJSON);

    public static native String subscriptionStatus(String url, String token);

    public static native String subTunAddress(String awgConf);

    public static native long subTunMTU(String awgConf);

    public static native String uploadDebugZip(String zipPath, String endpoint, String userHash, String nodeId, String appVersion);

    public static native String dropUDPIncapableFromUDPOnlySelectors(String singboxJSON);

    public static native String dumpGoroutinesFor(String reason);

    public static native String clashSecret();

    public static native String clashExternalController();

    public static native long clashPort();

    // Java-side handle for a Protector implemented on the Go side
    public static final class proxyProtector implements Seq.Proxy, Protector {
        /**
         * Identifies the native Protector that this handle forwards to; it is final, so it is
         * fixed for the object's lifetime.
         */
        public final int refnum;

        /**
         * Adds a native reference for refnum and returns it, for when this handle is handed back
         * into native code.
         */
        @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
              }

        /**
         * Registers this wrapper with Seq under refnum so the reference can be tracked and later
         * released.
         */
        public proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        /**
         * Each call forwards the descriptor to the native implementation; nothing runs on the Java
         * side.
         */
        @Override public native void protect(int socketFd);
    }
}
