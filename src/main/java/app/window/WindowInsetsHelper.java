package app.window;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import checks.Guards;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    /**
     * Reads the insets of the window currently shown for this context; getCurrentWindowMetrics
     * needs API 30 or later.
     */
    public final WindowInsetsCompat getInsets(Context context) {
        Guards.checkParam("context", context);
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Guards.checkValue("context.getSystemService…indowMetrics.windowInsets", windowInsets);
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
