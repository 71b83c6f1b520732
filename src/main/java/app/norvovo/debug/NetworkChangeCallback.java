/*
 * Network callback that forwards connectivity events to NorvovoVpnService.updateUnderlying,
 * tagging each call with the event name. Availability and capability changes pass null for the
 * network. Only onLost passes the network that went away.
 */
package app.norvovo.debug;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.norvovo.vpn.NorvovoVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NorvovoVpnService service;

    public NetworkChangeCallback(NorvovoVpnService norvovoVpnService) {
        this.service = norvovoVpnService;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.service.updateUnderlying("onAvailable", null);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        // The capabilities themselves are not forwarded; the service receives only the event name.
        this.service.updateUnderlying("onCapabilitiesChanged", null);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // The lost network is passed along, unlike the other two events.
        this.service.updateUnderlying("onLost", network);
    }
}
