/*
 * Runs one of two steps picked by kind, casting target and payload to the types that kind expects.
 * Kind 0 fails a pending call with export_failed. Kind 1 passes an AtomicBoolean and the service
 * to NorvovoVpnService.runGuarded. Any other kind does nothing.
 */
package app.norvovo.debug;

import app.norvovo.vpn.NorvovoVpnService;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/** Export failure reply or a guarded service step, chosen by kind. */
public final class DeferredTask implements Runnable {
    public final Object target;
    /**
     * Kind 0 takes (result, 0, exception) and kind 1 takes (guard, 1, service).
     */
    public final int kind;
    /**
     * Its type depends only on kind, so a mismatch throws ClassCastException in run.
     */
    public final Object payload;

    public DeferredTask(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Exception e = (Exception) this.payload;
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                // The exception's message may be null and is passed on unchanged.
                result.error("export_failed", e.getMessage(), null);
                return;
            case 1:
                NorvovoVpnService.runGuarded((AtomicBoolean) this.target, (NorvovoVpnService) this.payload);
                return;
        }
    }
}
