package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;

import app.norvovo.stubs.ShadowCore;
import app.norvovo.stubs.ShadowCoreService;
import app.norvovo.stubs.ShadowVpnBuilder;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

public class TunnelTest extends AppTestBase {
    static final String AWG_CONF = "[Interface]\nPrivateKey = a\nAddress = 10.8.0.2/32\nDNS = 1.1.1.1, 9.9.9.9\n"
            + "MTU = 1380\n[Peer]\nPublicKey = b\nEndpoint = 127.0.0.1:51820\n";

    static String vpnLink(String payload) {
        return "vpn://" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes());
    }

    /**
     * Null once the service has stopped; the disconnect tests rely on this.
     */
    private NorvovoVpnService vpn() {
        return app.service(NorvovoVpnService.class);
    }

    @Test
    public void connectSubBringsTheTunnelUpWithTheUsersSettings() throws Exception {
        launch();
        // Both settings are sent as JSON array text before connecting, so they are in place when
        // the tunnel is built.
        app.call("setDisallowedApps", "[\"com.example.game\"]");
        app.call("setUserDirectDomains", "[\"bank.example\"]");
        JSONObject bundle = bundle();
        int panelPort = Integer.parseInt(panel.base().substring(panel.base().lastIndexOf(':') + 1));
        bundle.getJSONObject("singbox").getJSONArray("outbounds").getJSONObject(0).put("server_port", panelPort);
        // A null code means connectSub answered without an error.
        assertNull(connectSub("tok", bundle).code);
        assertTrue(app.pumpUntil(() -> app.statuses.stream().anyMatch(s -> s.startsWith("stats|")), 15000));
        assertTrue("the active node is pinged", app.pumpUntil(() -> vpn().lastPingMs >= 0, 5000));
        // connecting must sit above index 0, so some status precedes it, and connected must follow
        // the last connecting.
        int connecting = app.statuses.lastIndexOf("connecting");
        int connected = app.statuses.indexOf("connected");
        assertTrue(connecting > 0 && connected > connecting);
        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished;
        // The user's excluded app comes first, followed by org.bank.app, which this test does not
        // set itself.
        assertEquals(Arrays.asList("com.example.game", "org.bank.app"), tun.disallowedApps);
        // A bundle tunnel gets this fixed /30 address, unlike the AWG link below, which uses its
        // own Address.
        assertEquals(Arrays.asList("172.19.0.1/30"), tun.addresses);
        assertEquals("[\"bank.example\"]", ShadowCore.userDirectDomains);
        assertTrue(ShadowCoreService.running().config.contains("nl-1"));
        assertTrue(ShadowCore.tunFd >= 0);
    }

    @Test
    public void thePreferredNodeReachesTheSelectorState() throws Exception {
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        // The node is given as "DE-1" and read back as "de-1" for both fields.
        app.call("setPreferredNode", "DE-1");
        JSONObject state = new JSONObject((String) app.call("getSelectorState", null).value);
        assertEquals("de-1", state.getString("active"));
        assertEquals("de-1", state.getString("preferred"));
    }

    @Test
    public void disconnectBringsTheTunnelDownAndClearsAutoconnect() throws Exception {
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        assertTrue(prefs().getBoolean("autoconnect_desired", false));
        app.call("disconnect", null);
        assertEquals("disconnected", app.statuses.get(app.statuses.size() - 1));
        assertNull(vpn());
        assertNull(ShadowCoreService.running());
        assertFalse(prefs().getBoolean("autoconnect_desired", true));
        assertEquals(false, new JSONObject((String) app.call("getSelectorState", null).value).getBoolean("running"));
    }

    @Test
    public void theNotificationsDisconnectClearsAutoconnectAndASystemStopKeepsIt() throws Exception {
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        // A stop by the system must leave autoconnect_desired set, unlike the user's disconnect.
        stopAsSystem();
        assertNull(app.service(NorvovoVpnService.class));
        assertTrue(prefs().getBoolean("autoconnect_desired", false));
        // Reconnect through a setup deep link passed as a plain string argument.
        app.call("connectSub", "norvovo://setup?t=tok");
        assertTrue(app.pumpUntil(() -> vpn() != null && ShadowCoreService.running() != null, 10000));
        // The first action of the foreground notification is expected to disconnect; sending its
        // PendingIntent must stop the service and clear the flag.
        shadowOf(vpn()).getLastForegroundNotification().actions[0].actionIntent.send();
        assertTrue(app.pumpUntil(() -> vpn() == null, 5000));
        assertFalse(prefs().getBoolean("autoconnect_desired", true));
    }

    @Test
    public void queryStatusRepeatsTheCurrentStatus() throws Exception {
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        // Clearing first makes sure that only a status sent again in answer to queryStatus can
        // pass the wait.
        app.statuses.clear();
        app.call("queryStatus", null);
        assertTrue(app.pumpUntil(() -> app.statuses.contains("connected"), 5000));
    }

    @Test
    public void aVpnDeepLinkBringsTheTunnelUpFromItsAwgConfig() {
        // Consent is treated as already held, so the link can connect with no consent prompt.
        ShadowVpnService.setPrepareResult(null);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(vpnLink(AWG_CONF))));
        assertTrue(connected());
        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished;
        assertEquals(Arrays.asList("10.8.0.2/32"), tun.addresses);
        assertEquals(Arrays.asList("1.1.1.1", "9.9.9.9"), tun.dnsServers);
        assertEquals(1380, tun.mtu);
        assertEquals(AWG_CONF, ShadowCoreService.running().config);
    }

    @Test
    public void aConfigTheCoreRefusesReportsAnErrorAndTearsDown() {
        launch();
        // The START action with a conf extra skips the channel; the core refuses "not a config",
        // which must give an "error: config" status and stop the service without ever reporting
        // connected.
        app.activity.startService(new Intent(app.activity, NorvovoVpnService.class)
                .setAction("app.norvovo.vpn.START").putExtra("conf", "not a config"));
        assertTrue(app.pumpUntil(() -> app.statuses.stream().anyMatch(s -> s.startsWith("error: config")), 5000));
        assertTrue(app.pumpUntil(() -> vpn() == null, 5000));
        assertNotNull(ShadowVpnBuilder.lastEstablished);
        assertFalse(app.statuses.contains("connected"));
    }

    /**
     * Both the legacy NetworkInfo and NetworkCapabilities with INTERNET are set, so the network
     * looks connected through either API.
     */
    private static Network addNetwork(ShadowConnectivityManager cm, int id, int transport, int type) {
        Network network = ShadowNetwork.newInstance(id);
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        cm.setNetworkCapabilities(network, caps);
        return network;
    }

    @Test
    public void aLostNetworkMovesTheTunnelToTheNextOneAndTellsTheCore() throws Exception {
        ShadowConnectivityManager cm =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // Only wifi (id 1) and cellular (id 2) exist after this; the connect is expected to choose
        // wifi.
        cm.clearAllNetworks();
        Network wifi = addNetwork(cm, 1, NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI);
        addNetwork(cm, 2, NetworkCapabilities.TRANSPORT_CELLULAR, ConnectivityManager.TYPE_MOBILE);
        launch();
        connectSub("tok", bundle());
        assertTrue(connected());
        assertEquals("wifi", ShadowCore.telemetry.get("net"));
        cm.removeNetwork(wifi);
        // The loss is delivered by calling onLost on every registered callback.
        for (ConnectivityManager.NetworkCallback callback : cm.getNetworkCallbacks()) callback.onLost(wifi);
        // Checked with no pumping: the switch to cellular must already have reached the core's
        // telemetry during onLost.
        assertEquals("cellular", ShadowCore.telemetry.get("net"));
        // Two cores made in all means the core was restarted exactly once after the loss.
        assertTrue(app.pumpUntil(() -> ShadowCoreService.made.size() == 2 && ShadowCoreService.running() != null, 5000));
    }
}
