/*
 * Runs the xray engine through XrayBridge inside an Android service driven by start and stop
 * intents. onStartCommand only validates the intent and queues the work on the static ops
 * executor. That executor's one thread runs starts, stops and the onDestroy stop in submission
 * order. When forceRestart is set, a start first stops the running engine and waits for it. A
 * failed start, a finished stop or an unrecognised intent ends the service through stopSelf with
 * its startId.
 */
package app.norvovo.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.norvovo.debug.XrayThreadFactory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class XrayService extends Service {
    private static final String TAG = "NorvovoVPN-XraySvc";
    public static final String EXTRA_CONFIG_JSON = "configJson";
    public static final String EXTRA_DAT_DIR = "datDir";
    public static final String EXTRA_FORCE_RESTART = "forceRestart";
    public static final String ACTION_START = "app.norvovo.vpn.action.XRAY_START";
    public static final String ACTION_STOP = "app.norvovo.vpn.action.XRAY_STOP";
    /**
     * The executor is static, so one queue is shared by every instance of the service and outlives
     * any single instance.
     */
    private static final ExecutorService ops;
    
    static {
        // Single daemon thread so start/stop operations on the bridge run in order
        ExecutorService service = Executors.newSingleThreadExecutor(new XrayThreadFactory());
        ops = service;
    }

    /**
     * Builds a daemon thread named for the ops work, so it does not keep the process from exiting.
     */
    public static Thread newOpsThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "NorvovoVPN-XrayOps");
        thread.setDaemon(true);
        return thread;
    }
    
    public XrayService() {
        super();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            ops.execute(() -> {
                try {
                    String error = XrayBridge.INSTANCE.stop();
                    if (error != null) {
                        Log.w(TAG, "stop: ".concat(error));
                    }
                } catch (Exception e) {
                    // best effort
                }
                // stopSelf with this startId runs only after the stop finishes. It ends the
                // service only if no newer start command has arrived since.
                stopSelf(startId);
            });
            return START_REDELIVER_INTENT;
        }
        if (ACTION_START.equals(action)) {
            String configJson = intent.getStringExtra(EXTRA_CONFIG_JSON);
            if (configJson == null) {
                configJson = "";
            }
            String datDir = intent.getStringExtra(EXTRA_DAT_DIR);
            if (datDir == null) {
                datDir = "";
            }
            // Missing extras were turned into empty strings above, so this one check rejects both
            // null and empty values.
            if (configJson.length() == 0 || datDir.length() == 0) {
                Log.w(TAG, "ACTION_START missing config or datDir");
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            boolean forceRestart = intent.getBooleanExtra(EXTRA_FORCE_RESTART, false);
            // These copies exist because the lambda needs effectively final locals.
            String assetDir = datDir;
            String config = configJson;
            ops.execute(() -> {
                try {
                    // Directory creation is best effort, and its result is not checked; start
                    // proceeds either way.
                    new File(assetDir).mkdirs();
                } catch (Exception e) {
                    // best effort
                }
                if (forceRestart) {
                    // This waits up to 4000 ms for the running engine to stop. A non-null return
                    // is error text, which is logged and does not cancel the start.
                    String stopError = XrayBridge.INSTANCE.stopAndWait(4000L);
                    Log.w(TAG, "forced restart: stop ".concat(stopError == null ? "ok" : stopError));
                }
                XrayBridge bridge = XrayBridge.INSTANCE;
                // start returns null on success or error text on failure. On failure, the service
                // stops itself for this startId.
                String startError = bridge.start(assetDir, config);
                if (startError != null) {
                    Log.e(TAG, "XrayBridge.start failed: ".concat(startError));
                    stopSelf(startId);
                } else {
                    bridge.version();
                }
            });
            return START_REDELIVER_INTENT;
        }
        // An unknown or null action is logged, and the service stops for this startId.
        Log.w(TAG, "unknown action: " + (intent != null ? intent.getAction() : null));
        stopSelf(startId);
        return START_REDELIVER_INTENT;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued behind a pending start, so that start cannot leave the engine running.
        ops.execute(() -> {
            try {
                // The return value of stop is ignored here, unlike in the ACTION_STOP path.
                XrayBridge.INSTANCE.stop();
            } catch (Exception e) {
                // best effort
            }
        });
    }
}
