/*
 * Covers the background refresh of a subscription after connect and the provisioning of an AWG
 * key. refresh_after_s of 1 makes the app fetch again within the pump window, and the panel's
 * request log shows whether a fetch or a provisioning POST took place. provisions counts the POSTs
 * to the AWG endpoint that AppTestBase pointed at the panel.
 */
package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.norvovo.stubs.ShadowCore;
import app.norvovo.stubs.ShadowCoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RefreshTest extends AppTestBase {
    private long provisions() {
        return panel.requests.stream().filter(r -> r.startsWith("POST /api/v1/request/awg/")).count();
    }

    @Test
    public void aBundleChangedOnTheServerIsAppliedWithoutAReconnect() throws Exception {
        launch();
        JSONObject bundle = bundle().put("refresh_after_s", 1);
        connectSub("tok", bundle);
        assertTrue(connected());
        // Marks how many statuses existed so that only those after the refresh are checked.
        int statuses = app.statuses.size();
        bundle.getJSONObject("singbox").getJSONArray("outbounds").put(node("fi-1"));
        // The same object is changed and served again, so the next refresh sees a different body.
        serve("clientconfig/tok", bundle);
        assertTrue(app.pumpUntil(() -> ShadowCoreService.running() != null
                && ShadowCoreService.running().config.contains("fi-1"), 10000));
        assertTrue(prefs().getString("sub_json", "").contains("fi-1"));
        // No "disconnected" or "connecting" follows the mark, so the new outbound was applied in
        // place.
        assertFalse(app.statuses.subList(statuses, app.statuses.size()).stream()
                .anyMatch(s -> s.equals("disconnected") || s.equals("connecting")));
    }

    @Test
    public void anUnchangedBundleIsAnswered304AndOnlyTheFetchTimeMoves() throws Exception {
        launch();
        connectSub("tok", bundle().put("refresh_after_s", 1));
        assertTrue(connected());
        long fetchedAt = prefs().getLong("clientconfig_fetched_at", 0);
        // A 304 means the conditional request matched the stored etag; fetched_at still moves
        // forward.
        assertTrue(app.pumpUntil(() -> panel.requests.contains("GET /clientconfig/tok 304"), 10000));
        assertTrue(app.pumpUntil(() -> prefs().getLong("clientconfig_fetched_at", 0) > fetchedAt, 5000));
        // Only one core was ever made, so the unchanged bundle caused no restart.
        assertEquals(1, ShadowCoreService.made.size());
    }

    @Test
    public void theAwgKeyIsProvisionedOnceAndItsOutboundSplicedIn() throws Exception {
        launch();
        JSONObject awg = new JSONObject().put("tag", "awg-1").put("server", "127.0.0.1").put("port", 51820)
                .put("server_pub_key", "c2VydmVy").put("address", "10.9.0.2/32");
        connectSub("tok", bundle().put("awg", awg));
        assertTrue(connected());
        String pub = prefs().getString("wg_pub", "");
        assertEquals(pub, prefs().getString("wg_provisioned_pub", ""));
        // The marker is stored as 64 characters.
        assertEquals(64, prefs().getString("wg_provisioned_marker", "").length());
        // The provisioning body sent to the panel carries the stored public key.
        assertEquals(pub, new JSONObject(ShadowCore.lastProvisionBody).getString("pub"));
        JSONArray outbounds = new JSONObject(ShadowCoreService.running().config).getJSONArray("outbounds");
        // The spliced AWG outbound sits last in the outbounds and uses the stored private key.
        JSONObject wireguard = outbounds.getJSONObject(outbounds.length() - 1);
        assertEquals("awg-1", wireguard.getString("tag"));
        assertEquals(prefs().getString("wg_priv", ""), wireguard.getString("private_key"));
        app.call("disconnect", null);
        app.call("connectSub", "norvovo://setup?t=tok");
        assertTrue(app.pumpUntil(() -> ShadowCoreService.running() != null, 10000));
        // Reconnecting reuses the provisioned key: still one POST, and the same wg_pub.
        assertEquals(1, provisions());
        assertEquals(pub, prefs().getString("wg_pub", ""));
    }

    @Test
    public void aRefusedKeyIsReportedAndNotMarkedProvisioned() throws Exception {
        launch();
        // The provisioning endpoint answers an error body.
        serve("api/v1/request/awg/", "{\"error\":\"key_rejected\"}");
        JSONObject awg = new JSONObject().put("server", "127.0.0.1").put("server_pub_key", "c2VydmVy");
        connectSub("tok", bundle().put("awg", awg));
        assertTrue(app.pumpUntil(() -> app.statuses.stream().anyMatch(s -> s.contains("key_rejected")), 10000));
        // A refused key leaves wg_provisioned_pub empty and records awg_provision_failed as the
        // last error.
        assertEquals("", prefs().getString("wg_provisioned_pub", ""));
        assertEquals("awg_provision_failed", prefs().getString("last_error", ""));
    }
}
