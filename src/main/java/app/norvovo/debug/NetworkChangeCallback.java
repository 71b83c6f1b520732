package app.norvovo.debug;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.norvovo.vpn.NorvovoVpnService;

import checks.Guards;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NorvovoVpnService service;

    public NetworkChangeCallback(NorvovoVpnService norvovoVpnService) {
        this.service = norvovoVpnService;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Guards.checkParam("network", network);
        // The first argument tags the call with the name of the callback that fired.
        this.service.updateUnderlying("onAvailable", (Network) null);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Guards.checkParam("network", network);
        Guards.checkParam("caps", networkCapabilities);
        this.service.updateUnderlying("onCapabilitiesChanged", (Network) null);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Guards.checkParam("network", network);
        this.service.updateUnderlying("onLost", network);
    }
}
