/*
 * Kind 0 sends "connecting" to the controller's status sink. Kind 1 resets an AtomicBoolean guard
 * through the service. Other kinds do nothing.
 */
package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import io.flutter.plugin.common.EventChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/** Small posted steps (status, refresh guard), chosen by kind. */
public final class StateTask implements Runnable {
    public final int kind;
    public final Object target;

    public StateTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VpnController controller = (VpnController) this.target;
                // ConnectTask posts this through runOnUiThread, because Flutter event sinks are
                // called on the main thread.
                EventChannel.EventSink sink = controller.eventSink;
                if (sink != null) {
                    sink.success("connecting");
                }
                return;
            case 1:
                NorvovoVpnService.resetGuard((AtomicBoolean) this.target);
                return;
        }
    }
}
