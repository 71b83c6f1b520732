package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

/** Runs the service's static posted step. */
public final class ServiceCallTask implements Runnable {
    @Override
    public final void run() {
        // A static call, so no service instance is held.
        NorvovoVpnService.resetState();
    }
}
