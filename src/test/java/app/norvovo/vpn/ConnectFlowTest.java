/*
 * Drives the connect paths end to end against the local panel: a VPN link, an app or setup link
 * that fetches a bundle, a pasted out-of-band code, an opened file, and the automatic restarts
 * after a relaunch or a package update. Each test launches the activity and issues a channel call
 * through the harness. It then pumps the looper until the service and the core service both run,
 * and checks stored preferences, core configs and the panel's request log. serviceRuns and fetches
 * are the two probes most tests rely on.
 */
package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.norvovo.stubs.ShadowCoreService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectFlowTest extends AppTestBase {
    private boolean serviceRuns() {
        // Both the Android service and the core stub must be up, so the check fails while either
        // one is down.
        return app.service(NorvovoVpnService.class) != null && ShadowCoreService.running() != null;
    }

    private long fetches() {
        // Matches by prefix, so lite-path fetches and 304 answers are counted as well.
        return panel.requests.stream().filter(r -> r.startsWith("GET /clientconfig/")).count();
    }

    @Test
    public void aVpnLinkIsFetchedStoredAndStartedAfterConsent() throws Exception {
        launch();
        String link = TunnelTest.vpnLink(new JSONObject().put("conf", TunnelTest.AWG_CONF).put("api_key", "k-9")
                .put("sub_url", panel.base() + "/clientconfig/t9").toString());
        // A null reply code means the call succeeded; the service starts later, after consent,
        // hence the pump.
        assertNull(app.call("connect", link).code);
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
        assertEquals(TunnelTest.AWG_CONF, prefs().getString("awg_conf", ""));
        assertEquals(link, prefs().getString("vpn_link", ""));
        assertEquals("k-9", prefs().getString("api_key", ""));
        assertEquals(panel.base() + "/clientconfig/t9", prefs().getString("sub_url", ""));
        // The core receives the stored AWG config text unchanged.
        assertEquals(TunnelTest.AWG_CONF, ShadowCoreService.running().config);
    }

    @Test
    public void anAppLinkFetchesTheBundleAndAConnectWhileConnectedRestartsFromTheCachedOne() throws Exception {
        launch();
        serve("clientconfig/abcdefghijklmnop1234", bundle());
        assertNull(app.call("connectSub", "https://console.service.example/app/abcdefghijklmnop1234").code);
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
        // Only the last path segment of the app link is used as the token; the stored sub_url is
        // built on the panel base, not on the link's host.
        assertEquals(panel.base() + "/clientconfig/abcdefghijklmnop1234", prefs().getString("sub_url", ""));
        assertEquals("tk-1", prefs().getString("api_key", ""));
        assertTrue(prefs().getString("clientconfig_etag", "").length() > 0);
        assertNull(app.call("connectSub", "https://console.service.example/app/abcdefghijklmnop1234").code);
        // A second connect while running makes a second core, that is, it restarts the tunnel, yet
        // fetches stays at 1 because the cached bundle is reused.
        assertTrue(app.pumpUntil(() -> ShadowCoreService.made.size() == 2, 10000));
        assertTrue(app.pumpUntil(this::serviceRuns, 2000));
        assertEquals(1, fetches());
    }

    @Test
    public void whenTheFullFetchFailsTheLiteBootstrapIsTried() throws Exception {
        launch();
        // Only the lite path is served, so the full path answers 404, as the request log shows,
        // and the bundle comes from the lite fallback.
        serve("clientconfig/lite/tok", bundle());
        assertNull(app.call("connectSub", "norvovo://setup?t=tok").code);
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
        assertTrue(panel.requests.contains("GET /clientconfig/tok 404"));
    }

    @Test
    public void fetchFailuresReachDartWithTheirCodes() throws Exception {
        launch();
        // An expires_at long in the past makes the fetched bundle count as expired.
        AppHarness.Reply expired = connectSub("old", bundle().put("expires_at", 1000));
        assertEquals("SUB_EXPIRED", expired.code);
        assertEquals("subscription_expired", prefs().getString("last_error", ""));
        // Clearing prefs drops last_error and any saved subscription, so the next case starts
        // without them.
        prefs().edit().clear().commit();
        assertEquals("DEVICE_LIMIT", connectSub("full", new JSONObject().put("error", "device_limit")).code);
        assertTrue(app.statuses.contains("error: device_limit"));
        // A malformed out-of-band payload yields its own code, and an empty argument yields
        // NO_SUB.
        assertEquals("OOB_IMPORT_FAILED", app.call("connectSub", "oob:%%%").code);
        assertEquals("NO_SUB", app.call("connectSub", "").code);
        // None of the failing calls left a service running.
        assertNull(app.service(NorvovoVpnService.class));
    }

    @Test
    public void aPastedOobBundleIsImportedAndConnects() throws Exception {
        launch();
        // The code is the bundle JSON as unpadded URL-safe Base64 after a prefix; its refresh_url
        // becomes sub_url, and nothing is fetched.
        String code = "norvovo-oob:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                bundle().put("refresh_url", panel.base() + "/clientconfig/r1").toString().getBytes(StandardCharsets.UTF_8));
        assertNull(app.call("connectSub", code).code);
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
        assertEquals(panel.base() + "/clientconfig/r1", prefs().getString("sub_url", ""));
        assertEquals(0, fetches());
    }

    @Test
    public void anOpenedNorvovoFileConnects() throws Exception {
        File file = tmp.newFile("setup.norvovo");
        Files.write(file.toPath(), bundle().toString().getBytes(StandardCharsets.UTF_8));
        // The file arrives as the ACTION_VIEW data at launch, with no channel call at all.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
        assertTrue(prefs().getString("clientconfig_bundle", "").contains("nl-1"));
    }

    @Test
    public void anOversizedFileIsRefusedWithoutBeingReadWhole() {
        // 64 MiB is produced on demand, and served counts how many bytes the app actually pulled.
        long size = 64L << 20;
        long[] served = {0};
        InputStream big = new InputStream() {
            @Override
            public int read() {
                // The single-byte read goes through the array read, so both paths advance the same
                // counter.
                return read(new byte[1], 0, 1) == -1 ? -1 : ' ';
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // n is capped at what is left; once everything has been served it is 0 and the
                // read returns -1.
                int n = (int) Math.min(len, size - served[0]);
                Arrays.fill(b, off, off + n, (byte) ' ');
                served[0] += n;
                return n == 0 ? -1 : n;
            }
        };
        Uri uri = Uri.parse("content://downloads.example/big.norvovo");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, big);
        launch(new Intent(Intent.ACTION_VIEW, uri));
        // No more than 1 MiB was consumed, so the app stopped reading early instead of buffering
        // the whole stream.
        assertTrue(served[0] <= 1 << 20);
        assertEquals(false, app.call("hasSavedSub", null).value);
    }

    @Test
    public void aDeniedConsentAnswersPermissionDeniedAndStartsNothing() throws Exception {
        launch();
        // From here the harness answers the consent request with a refusal.
        app.grantConsent = false;
        assertEquals("PERMISSION_DENIED", connectSub("tok", bundle()).code);
        assertNull(app.service(NorvovoVpnService.class));
    }

    @Test
    public void aRelaunchWithAutoconnectReconnectsOnce() throws Exception {
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        app.close();
        // autoconnect_desired stays true after the harness closes, and the next launch uses it to
        // reconnect.
        assertEquals(true, prefs().getBoolean("autoconnect_desired", false));
        launch();
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
        // After that reconnect, shouldAutoReconnect answers false, so it happens only once.
        assertEquals(false, app.call("shouldAutoReconnect", null).value);
    }

    @Test
    public void anAppUpdateRestartsTheCachedSubscriptionWhenConsentWasGiven() throws Exception {
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        // A stop from the system keeps the consent and the cached bundle, so the package-replaced
        // broadcast below can restart the tunnel.
        stopAsSystem();
        assertNull(app.service(NorvovoVpnService.class));
        app.activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.activity.getPackageName()));
        assertTrue(app.pumpUntil(this::serviceRuns, 10000));
    }

    @Test
    public void refreshSubscriptionNeedsAStoredUrl() throws Exception {
        // With a null prepare result, consent counts as already given, so no consent dialog is
        // involved.
        ShadowVpnService.setPrepareResult(null);
        launch();
        // Without a stored sub_url the call answers false.
        assertEquals(false, app.call("refreshSubscription", null).value);
        serve("clientconfig/tok", bundle());
        prefs().edit().putString("sub_url", panel.base() + "/clientconfig/tok").commit();
        assertEquals(true, app.call("refreshSubscription", null).value);
        // true only means a refresh began; the fetch finishes in the background, hence the wait
        // for sub_json.
        assertTrue(app.pumpUntil(() -> !prefs().getString("sub_json", "").isEmpty(), 10000));
        assertEquals(1, fetches());
    }
}
