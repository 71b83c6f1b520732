/*
 * Catches one debug-upload outcome broadcast from the service. A broadcast whose upload_req_id
 * equals requestId stores its upload_leg in legResult, empty if absent. It also logs any
 * upload_error and counts down the latch. set happens before countDown, so a thread returning from
 * await on the latch sees the stored leg.
 */
package app.norvovo.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The service's debug-upload outcome broadcast; only our own reqId counts. */
public final class UploadResultReceiver extends BroadcastReceiver {
    public final String requestId;
    public final AtomicReference legResult;
    public final CountDownLatch latch;

    public UploadResultReceiver(String requestId, AtomicReference legResult, CountDownLatch latch) {
        this.requestId = requestId;
        this.legResult = legResult;
        this.latch = latch;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // Objects.equals treats two nulls as equal, so a null requestId would match a broadcast
        // without the extra.
        if (!Objects.equals(intent.getStringExtra("upload_req_id"), this.requestId)) {
            return;
        }
        String leg = intent.getStringExtra("upload_leg");
        if (leg == null) {
            leg = "";
        }
        // The leg is stored before the error check, so a failed upload still reports whatever leg
        // the service named.
        this.legResult.set(leg);
        String uploadError = intent.getStringExtra("upload_error");
        if (uploadError == null) {
            uploadError = "";
        }
        if (uploadError.length() > 0) {
            Log.w("NorvovoVPN", "debug upload via :vpn failed: " + uploadError);
        }
        // Counted down on errors too, so a failed upload still releases the waiting thread.
        this.latch.countDown();
    }
}
