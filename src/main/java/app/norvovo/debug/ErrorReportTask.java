/*
 * Built with the event text, the pending result and three flags. When run, it sends the event and
 * then fails the result.
 */
package app.norvovo.debug;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Reports a subscription failure on the main thread: echoes the event to the
 * status stream and fails the pending call with a matching error code.
 */
public final class ErrorReportTask implements Runnable {
    public final VpnController plugin;
    public final String event;
    public final MethodChannel.Result result;
    public final boolean isDeviceLimit;
    public final boolean isConfigExpired;
    public final boolean isOobImportFailed;
    public final Exception exception;

    public ErrorReportTask(
            VpnController plugin,
            String event,
            MethodChannel.Result result,
            boolean isDeviceLimit,
            boolean isConfigExpired,
            boolean isOobImportFailed,
            Exception exception
    ) {
        this.plugin = plugin;
        this.event = event;
        this.result = result;
        this.isDeviceLimit = isDeviceLimit;
        this.isConfigExpired = isConfigExpired;
        this.isOobImportFailed = isOobImportFailed;
        this.exception = exception;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = plugin.eventSink;
        // With no listener the event is dropped, but the call still fails.
        if (sink != null) {
            sink.success(event);
        }

        // The flags are checked in order and the first true one wins. Device limit and expired
        // both true gives DEVICE_LIMIT; all three false gives SUB_FAILED.
        String errorCode = isDeviceLimit ? "DEVICE_LIMIT" :
            isConfigExpired ? "CONFIG_EXPIRED" :
            isOobImportFailed ? "OOB_IMPORT_FAILED" :
            "SUB_FAILED";

        // exception must not be null; its message, which may be null, becomes the error message.
        result.error(errorCode, exception.getMessage(), null);
    }
}
