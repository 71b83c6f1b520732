/*
 * Adapts NorvovoVpnService to the core's Protector interface: protect hands the given integer to
 * the service's protect method. Both branches of the switch make the same call, so the kind value
 * does not change what happens.
 */
package app.norvovo.debug;

import app.norvovo.core.core.Protector;
import app.norvovo.vpn.NorvovoVpnService;

public final class ProtectorAdapter implements Protector {
    public final int kind;
    public final NorvovoVpnService service;

    public ProtectorAdapter(int i, NorvovoVpnService norvovoVpnService) {
        this.kind = i;
        this.service = norvovoVpnService;
    }

    @Override // app.norvovo.core.core.Protector
    public final void protect(int i) {
        switch (this.kind) {
            case 0:
                this.service.protect(i);
                return;
            default:
                this.service.protect(i);
                return;
        }
    }
}
