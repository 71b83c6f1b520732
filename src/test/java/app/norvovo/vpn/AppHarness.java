/*
 * Drives MainActivity under Robolectric the way Android and the Dart side would. launch builds the
 * activity and subscribes to the status event channel, after which pump does Android's work in
 * rounds: it idles the main looper, answers VPN consent requests, delivers started-service intents
 * to one controller per class and destroys services that stopped themselves. call invokes the
 * control channel handler directly and pumps until the reply arrives. Services outlive relaunch
 * and end only in close, and nothing queued runs until a test calls pump or pumpUntil.
 */
package app.norvovo.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.norvovo.stubs.AndroidKeyStoreStandIn;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays Android and the Dart side around MainActivity: launches it, listens on the status channel,
 * calls the control channel, answers VPN consent and runs the services the app starts.
 */
public final class AppHarness {
    /**
     * Every status event as a string, in arrival order; a copy-on-write list, so a test can read
     * it while pump appends.
     */
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * One controller per service class name, as Android keeps one instance per service; the order
     * is the order of first start.
     */
    public final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    /**
     * Decides the answer to every consent request in pump, and whether prepare reports consent
     * afterwards.
     */
    public boolean grantConsent = true;
    public boolean print;
    public ActivityController<MainActivity> activityController;
    public MainActivity activity;
    /**
     * Raised for every delivered start, so each startCommand gets a new id as on Android.
     */
    private int startId;

    public static AppHarness launch(Intent intent, boolean print) {
        AndroidKeyStoreStandIn.install();
        AppHarness harness = new AppHarness();
        harness.print = print;
        harness.start(intent);
        return harness;
    }

    private void start(Intent intent) {
        // setup runs create, start and resume, so the Flutter engine and its channels exist
        // afterwards.
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = activityController.get();
        ((EventChannel.StreamHandler) messenger().handler("app.norvovo.vpn/status")).onListen(null, event -> {
            statuses.add(String.valueOf(event));
            if (print) System.out.println("status: " + event);
        });
        pump();
    }

    /** Closes the activity and launches it again, as a user reopening the app. */
    public void relaunch(Intent intent) {
        // The services map is kept, so running services survive the reopen as they would in a live
        // process.
        activityController.pause().stop().destroy();
        start(intent);
    }

    /** Ends the services and the activity, as when the process goes away. */
    public void close() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Clears the running-service list, so the app then sees no service running.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(new ArrayList<>());
        activityController.pause().stop().destroy();
    }

    public BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method on the control channel as Dart does and waits for its reply. */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        ((MethodChannel.MethodCallHandler) messenger().handler("app.norvovo.vpn/control"))
                .onMethodCall(new MethodCall(method, arguments), reply);
        // Waits up to 30 s; after a timeout the reply is returned anyway, so callers check done.
        pumpUntil(() -> reply.done, 30000);
        if (print) System.out.println("reply " + method + ": " + reply);
        return reply;
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        ServiceController<?> controller = services.get(cls.getName());
        // Null when the class was never started or has been destroyed.
        return controller == null ? null : (T) controller.get();
    }

    /** One round of Android's work: main-thread messages, consent answers and started services. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        while ((request = shadowActivity.getNextStartedActivityForResult()) != null) {
            if (grantConsent) {
                // With consent granted, prepare then returns null, as it does once the user has
                // agreed; a refusal leaves it as it was.
                ShadowVpnService.setPrepareResult(null);
            }
            shadowActivity.receiveResult(request.intent, grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(cls);
            try {
                if (controller == null) {
                    // Created only on the first start; later intents reach the same instance
                    // through startCommand.
                    controller = Robolectric.buildService(Class.forName(cls).asSubclass(android.app.Service.class), intent).create();
                    services.put(cls, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Idled after each start so work the service posted runs before the next intent is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // A service that called stopSelf in this start is destroyed at once, so the next
            // intent builds a fresh one.
            destroyStopped();
        }
        destroyStopped();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<?> controller : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(activity, controller.get().getClass());
            running.add(info);
        }
        // Publishes the live controllers as running services, so the app's running-service queries
        // match them.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(running);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service that stopped itself is destroyed; the next start makes a new one, as on Android. */
    private void destroyStopped() {
        // Iterates a copy because entries are removed from the map during the loop.
        for (ServiceController<?> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.values().remove(controller);
            }
        }
    }

    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms until the condition holds or the deadline passes; a 30,000 ms timeout
        // allows up to about 1,500 rounds plus the time each pump takes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // One more round so work triggered by the last check also runs before the result is read.
        pump();
        return condition.getAsBoolean();
    }

    /** A reply from the app to one Dart call. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            // done is written last, so a reader that sees it true also sees the value.
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            // An error code wins over not-implemented, which wins over the value; a null value
            // prints "null".
            return code != null ? "error " + code + ": " + message : notImplemented ? "not implemented" : String.valueOf(value);
        }
    }
}
