package app.norvovo.debug;

import androidx.activity.m_2;
import androidx.fragment.app.G_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.n_2;
import androidx.lifecycle.w_2;

import app.norvovo.vpn.NorvovoVpnService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.concurrent.atomic.AtomicBoolean;

/** Small posted steps (status, menu, lifecycle, platform views), chosen by kind. */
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
                // Sent to the stream before the blocking config fetch starts.
                VpnController controller = (VpnController) this.target;
                EventChannel.EventSink sink = controller.eventSink;
                if (sink != null) {
                    sink.success("connecting");
                }
                return;
            case 1:
                NorvovoVpnService.resetGuard((AtomicBoolean) this.target);
                return;
            case 2:
                G_2 host = (G_2) this.target;
                host.invalidateMenu();
                return;
            case 3:
                m_2 runnableHolder = (m_2) this.target;
                // Runs the stored runnable at most once, because it is cleared only after it
                // returns. If it throws, the field stays set.
                Runnable run = runnableHolder.c;
                if (run != null) {
                    run.run();
                    runnableHolder.c = null;
                }
                return;

            case 4:

                D_2 lifecycleOwner = (D_2) this.target;

                // ON_PAUSE is dispatched first when b is 0. ON_STOP follows only when a is 0 and c
                // is set, either here or earlier.
                int i = lifecycleOwner.b;
                w_2 registry = lifecycleOwner.f;
                if (i == 0) {
                    lifecycleOwner.c = true;
                    n_2 n = n_2.ON_PAUSE;
                    registry.e(n);
                }

                if (lifecycleOwner.a == 0 && lifecycleOwner.c) {
                    n_2 n2 = n_2.ON_STOP;
                    registry.e(n2);
                    lifecycleOwner.d = true;
                }
                return;


            default:
                PlatformViewsController viewsController = (PlatformViewsController) this.target;
                PlatformViewsController.c(viewsController);
                return;
        }
    }
}
