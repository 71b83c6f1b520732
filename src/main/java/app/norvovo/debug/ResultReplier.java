/*
 * Wraps a MethodChannel.Result and a string so the reply can be posted as a Runnable, for example
 * to another thread; kind 0 and every other kind both call success with the stored value.
 */
package app.norvovo.debug;

import io.flutter.plugin.common.MethodChannel;

/** Delivers a fixed String reply to a MethodChannel.Result. */
public final class ResultReplier implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final String value;

    public ResultReplier(MethodChannel.Result result, String value, int kind) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                result.success(value);
                return;
            default:
                result.success(value);
                return;
        }
    }
}
