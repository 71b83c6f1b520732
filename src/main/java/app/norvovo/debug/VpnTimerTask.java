/*
 * TimerTask whose kind selects the service call: kinds 0, 1 and 2 run
 * NorvovoVpnService.doBundleRefresh, and any other kind runs checkXrayAlive. A Timer runs its
 * tasks one at a time on a single thread, so a slow call delays that timer's later tasks.
 */
package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import java.util.TimerTask;

public final class VpnTimerTask extends TimerTask {
    public final int kind;
    public final NorvovoVpnService service;

    public VpnTimerTask(int i, NorvovoVpnService norvovoVpnService) {
        this.kind = i;
        this.service = norvovoVpnService;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.doBundleRefresh();
                return;
            case 1:
                this.service.doBundleRefresh();
                return;
            case 2:
                this.service.doBundleRefresh();
                return;
            default:
                this.service.checkXrayAlive();
                return;
        }
    }
}
