package app.norvovo.debug;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.norvovo.vpn.NorvovoVpnService;

import io.flutter.plugin.common.MethodChannel;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/** Export failure reply, a guarded service step, or the delayed profile-install post, chosen by kind. */
public final class DeferredTask implements Runnable {
    public final Object target;
    /**
     * Kind 0 takes (result, 0, exception), kind 1 takes (guard, 1, service), and any other kind
     * puts the Context in payload.
     */
    public final int kind;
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
                result.error("export_failed", e.getMessage(), null);
                return;
            case 1:
                NorvovoVpnService.runGuarded((AtomicBoolean) this.target, (NorvovoVpnService) this.payload);
                return;
            default:
                Context context = (Context) this.payload;

                // The handler always runs on the main looper. API 28 and above use a different
                // construction path.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? w.i_2.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Random random = new Random();

                // Random jitter on top of a fixed base delay.
                int jitterRangeMs = 1000;
                // The delay is 5000 ms plus 0 to 999 ms. A draw of 237 posts at 5237 ms. max(...,
                // 1) keeps the nextInt bound positive.
                int initialDelayMs = random.nextInt(Math.max(jitterRangeMs, 1));
                int baseDelayMs = 5000;
                handler.postDelayed(new w.f_2(context, 0), initialDelayMs + baseDelayMs);
                return;
        }
    }
}
