/*
 * Holds a code, a core Service and the VPN service; run passes all three to
 * NorvovoVpnService.onServiceEvent.
 */
package app.norvovo.debug;

import app.norvovo.core.core.Service;
import app.norvovo.vpn.NorvovoVpnService;

/** Passes a code and the core Service on to the VPN service. */
public final class ServiceRelayTask implements Runnable {
    /**
     * The only constructor sets kind 0, so run always takes its single case.
     */
    public final int kind;
    public final int code;
    /**
     * target holds the Service and payload holds the VPN service; run casts them back.
     */
    public final Object target;
    public final Object payload;

    public ServiceRelayTask(int code, Service service, NorvovoVpnService vpnService) {

        this.kind = 0;
        this.code = code;
        this.target = service;
        this.payload = vpnService;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                NorvovoVpnService.onServiceEvent(this.code, (Service) this.target, (NorvovoVpnService) this.payload);
                return;
        }
    }
}
