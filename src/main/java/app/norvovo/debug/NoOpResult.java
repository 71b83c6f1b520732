package app.norvovo.debug;

import io.flutter.plugin.common.MethodChannel;

import checks.Guards;

/**
 * Shared result for method-channel calls whose reply is ignored. Every callback discards what it
 * receives.
 */
public final class NoOpResult implements MethodChannel.Result {
    public static final NoOpResult INSTANCE = new NoOpResult();

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void error(String str, String str2, Object obj) {
        Guards.checkParam("code", str);
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void notImplemented() {
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void success(Object obj) {
    }
}
