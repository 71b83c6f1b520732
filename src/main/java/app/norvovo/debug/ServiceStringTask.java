/*
 * Holds a service and a string. run passes them to applyConfig for kind 0 and to reportStatus for
 * any other kind.
 */
package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

/** Hands a string to one of the service's steps, chosen by kind. */
public final class ServiceStringTask implements Runnable {
    public final int kind;


    public final NorvovoVpnService service;
    public final String value;

    public ServiceStringTask(NorvovoVpnService service, String value, int kind) {

        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                NorvovoVpnService.applyConfig(service, value);
                return;
            // Any non-zero kind lands here, not only 1.
            default:
                NorvovoVpnService.reportStatus(service, value);
                return;
        }
    }
}
