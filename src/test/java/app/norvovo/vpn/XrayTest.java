/*
 * Tests of the Xray sidecar through XrayBridge and the LibXray engine it calls. A bundle carrying
 * xray_channels must start the sidecar, and its config is read back through getXrayState and
 * compared with ShadowCore's port and flags. The other tests cover a stop made behind the bridge's
 * back being noticed and restarted, geo rules that need data files, and a disconnect stopping the
 * sidecar.
 */
package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.norvovo.stubs.ShadowCore;

import java.io.File;
import java.nio.file.Files;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class XrayTest extends AppTestBase {
    private static JSONObject xrayState() throws Exception {
        // The reply's data holds running and config; config is empty while Xray is stopped.
        return new JSONObject(LibXray.invoke("{\"method\":\"getXrayState\"}")).getJSONObject("data");
    }

    private void connectWithSidecar() throws Exception {
        launch();
        JSONObject channel = new JSONObject().put("tag", "x-1").put("protocol", "vless").put("host", "127.0.0.1")
                .put("port", 8443).put("id", "user-1");
        connectSub("tok", bundle().put("xray_channels", new JSONArray().put(channel)));
        assertTrue(connected());
        // The sidecar is awaited separately, up to 10 s, after the tunnel reports connected.
        assertTrue(app.pumpUntil(XrayBridge.INSTANCE::isRunning, 10000));
    }

    @Test
    public void aBundleWithAnXrayChannelRunsTheSidecarWithItsConfig() throws Exception {
        connectWithSidecar();
        JSONObject config = new JSONObject(xrayState().getString("config"));
        // The first inbound must listen on the port ShadowCore was told, and the channel's id must
        // reach the first vnext user.
        assertEquals(ShadowCore.xraySidecarPort, config.getJSONArray("inbounds").getJSONObject(0).getLong("port"));
        assertEquals("user-1", config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                .getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("id"));
        assertTrue(ShadowCore.xraySidecarReady);
    }

    @Test
    public void aSidecarStoppedBehindItsBackIsNoticedAndRestarted() throws Exception {
        connectWithSidecar();
        // Stopping through LibXray directly bypasses the bridge; exactly one down report and a
        // running bridge must follow.
        LibXray.invoke("{\"method\":\"stopXray\"}");
        assertTrue(app.pumpUntil(() -> ShadowCore.xrayDownReports == 1 && XrayBridge.INSTANCE.isRunning(), 10000));
    }

    @Test
    public void geoRulesReadTheirDataFromTheGivenDirectory() throws Exception {
        // The rule names only geoip:, so geosite.dat is not needed; one byte is enough because
        // only the file's existence is checked.
        File dir = tmp.newFolder("xray");
        Files.write(new File(dir, "geoip.dat").toPath(), new byte[] {1});
        JSONObject rule = new JSONObject().put("ip", new JSONArray().put("geoip:private")).put("outboundTag", "direct");
        String config = new JSONObject().put("routing", new JSONObject().put("rules", new JSONArray().put(rule)))
                .toString();
        // A null return from start and stop means success.
        assertNull(XrayBridge.INSTANCE.start(dir.getPath(), config));
        assertNull(XrayBridge.INSTANCE.stop());
    }

    @Test
    public void disconnectStopsTheSidecar() throws Exception {
        connectWithSidecar();
        app.call("disconnect", null);
        assertTrue(app.pumpUntil(() -> !XrayBridge.INSTANCE.isRunning(), 10000));
        // The core must also be told the sidecar is no longer ready.
        assertFalse(ShadowCore.xraySidecarReady);
    }
}
