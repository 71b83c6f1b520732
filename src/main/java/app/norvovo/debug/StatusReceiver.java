/*
 * Relays the "status" extra of each received broadcast to the controller's current sink.
 */
package app.norvovo.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

/** Forwards status broadcasts to the Dart status stream. */
public final class StatusReceiver extends BroadcastReceiver {
    public final VpnController plugin;

    public StatusReceiver(VpnController plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String status = intent.getStringExtra("status");
        // Broadcasts without a status extra are ignored.
        if (status == null) {
            return;
        }
        // The sink is read on every broadcast, so once onCancel clears it, statuses are dropped.
        EventChannel.EventSink eventSink = this.plugin.eventSink;
        if (eventSink != null) {
            eventSink.success(status);
        }
    }
}
