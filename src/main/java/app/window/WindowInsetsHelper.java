/*
 * Singleton helper that returns the current window insets for a context as a WindowInsetsCompat,
 * read from WindowManager's current window metrics.
 */
package app.window;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    public final WindowInsetsCompat getInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics exists only from API level 30, so callers must run on Android 11
        // or later.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        // With a null view, no root-view insets are copied into the result.
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
