/*
 * Maps kind to a static step of NorvovoVpnService on the stored service. 0 stops the tunnel, 1
 * restarts it, 2 checks the connection, 3 updates the notification, 4 tears down and 5 keeps
 * alive. Any other value measures a ping.
 */
package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

/** Runs one of the service's posted steps, chosen by kind. */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final NorvovoVpnService service;

    public ServiceTask(int kind, NorvovoVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NorvovoVpnService.stopTunnel(this.service);
                return;
            case 1:
                NorvovoVpnService.restartTunnel(this.service);
                return;
            case 2:
                NorvovoVpnService.checkConnection(this.service);
                return;
            case 3:
                NorvovoVpnService.updateNotification(this.service);
                return;
            case 4:
                NorvovoVpnService.tearDown(this.service);
                return;
            case 5:
                NorvovoVpnService.keepAlive(this.service);
                return;
            default:
                NorvovoVpnService service = this.service;
                // tcpPing runs on whatever thread runs this task, and its result replaces
                // lastPingMs.
                service.lastPingMs = service.tcpPing();
                return;
        }
    }
}
