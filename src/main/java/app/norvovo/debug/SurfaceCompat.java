/*
 * Wraps single platform calls in static methods: creating and configuring a SurfaceControl overlay
 * and its Surface, setting layer and visibility in transactions, creating ImageReaders for
 * GPU-sampled buffers, building bottom insets, and starting the VPN service in the foreground. The
 * builder setters only record values, so a SurfaceControl exists only once the caller calls build.
 * Transaction changes take effect only when the caller applies the transaction.
 */
package app.norvovo.debug;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import app.norvovo.vpn.NorvovoVpnService;

/**
 * Thin wrappers around platform calls for surfaces, image readers, insets and
 * starting the service in the foreground.
 */
public abstract class SurfaceCompat {
    public static void noop() {
    }

    /**
     * A Surface made from a SurfaceControl draws into that control's buffers.
     */
    public static Surface createSurface(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static void setOverlayFormat(SurfaceControl.Builder builder) {
        // RGBA_8888 gives 8 bits per channel, including alpha.
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void setSurfaceLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Layer 1000 puts this surface above siblings with a lower layer under the same parent,
        // once the transaction is applied.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static void setSurfaceOpaque(SurfaceControl.Builder builder) {
        // setOpaque(false) lets the compositor blend the surface with what lies beneath it, which
        // the alpha channel needs.
        builder.setOpaque(false);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // PRIVATE buffers are sampled by the GPU and not read by the CPU. maxImages 4 caps how
        // many images can be acquired at once.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader createPrivateImageReaderQueue(int width, int height) {
        // Same as the reader above but with 6 images, so more buffers can be queued before
        // acquisition blocks.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 6, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // RGBA_8888 with 3 images, usable both as a GPU render target and as a sampled texture.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static SurfaceControl.Transaction createSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceControl.Builder createSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static WindowInsets.Builder createWindowInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static Insets createBottomInsets(int bottomInset) {
        // Example: 48 gives left, top and right 0 and bottom 48.
        return Insets.of(0, 0, 0, bottomInset);
    }

    public static void setBufferSize(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void startForegroundCompat(NorvovoVpnService service, Notification notification) {
        // Notification id 1 is the id used to update this notification later. The special-use type
        // must match a foregroundServiceType declared for the service, or the platform throws.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
