package app.norvovo.debug;

import app.norvovo.core.core.Service;
import app.norvovo.vpn.NorvovoVpnService;

import java.io.Serializable;

/** Passes a code and a value on to the service or to a result callback, chosen by kind. */
public final class ServiceRelayTask implements Runnable {
    public final int kind;
    public final int code;
    public final Object target;
    public final Object payload;

    /**
     * Kind 0 forwards the code together with the core Service and the VPN service.
     */
    public ServiceRelayTask(int i, Service service, NorvovoVpnService errisedVpnService) {

        this.kind = 0;
        this.code = i;
        this.target = service;
        this.payload = errisedVpnService;
    }

    /**
     * Kind 1 passes the code and value on through relay's field b.
     */
    public ServiceRelayTask(w.a_2 relay, int i, Serializable obj) {
        this.kind = 1;
        this.target = relay;

        this.code = i;
        this.payload = obj;
    }

    @Override
    public final void run() {

        // Every kind except 0 takes the relay branch.
        switch (this.kind) {
            case 0:
                NorvovoVpnService.onServiceEvent(this.code, (Service) this.target, (NorvovoVpnService) this.payload);
                return;
            default:
                w.a_2 relay1 = (w.a_2) this.target;
                Serializable obj = (Serializable) this.payload;

                relay1.b.c(this.code, obj);


        }
    }
}
