package app.norvovo.debug;

import io.flutter.plugin.common.EventChannel;

/**
 * Status stream for Dart: on listen, keeps the sink and asks the service for
 * its current status.
 */
public final class StatusStreamHandler implements EventChannel.StreamHandler {
    public final VpnController plugin;

    public StatusStreamHandler(VpnController plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(Object arguments) {
        // After cancel, every sender sees null and skips the stream.
        this.plugin.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink sink) {
        // The sink is set before the status query, so the service's answer can reach it.
        this.plugin.eventSink = sink;
        this.plugin.dispatchServiceAction(
                "app.norvovo.vpn.QUERY_STATUS",
                null,
                null
        );
    }
}
