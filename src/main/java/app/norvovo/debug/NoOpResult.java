/*
 * Shared singleton MethodChannel.Result that ignores every outcome: success, error and
 * notImplemented all return without any effect. It can be passed wherever a Result is required,
 * and any reply sent to it is discarded.
 */
package app.norvovo.debug;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class NoOpResult implements MethodChannel.Result {
    public static final NoOpResult INSTANCE = new NoOpResult();

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void error(String str, String str2, Object obj) {
        // Only the null check on code runs; the message and details are dropped.
        Intrinsics.checkNotNullParameter(str, "code");
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void notImplemented() {
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void success(Object obj) {
    }
}
