/*
 * Gives every test a fresh simulated app process next to a local panel server that answers from
 * files in a temporary folder. Before each test the panel is started and its base URL is written
 * to the system properties for the config and AWG endpoints. Then every static cache the app keeps
 * is emptied by reflection or direct assignment, so no state carries over between tests that share
 * one JVM. Tests call launch to start the activity, serve to place the files the panel answers
 * with, and connectSub or stopAsSystem to drive the VPN. After each test the harness and the panel
 * are closed.
 */
package app.norvovo.vpn;

import android.content.Intent;
import android.content.SharedPreferences;

import app.norvovo.debug.BundleStore;
import app.norvovo.debug.SecurePrefs;
import app.norvovo.debug.VpnController;
import app.norvovo.stubs.PanelServer;
import app.norvovo.stubs.ShadowCore;
import app.norvovo.stubs.ShadowVpnBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts as a fresh app process beside a local config server and panel. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * TemporaryFolder deletes its contents after each test, so the panel root and any files a test
     * writes go with it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected PanelServer panel;
    protected AppHarness app;

    @Before
    public void freshProcess() throws Exception {
        panel = new PanelServer(tmp.newFolder("panel"));
        // Both properties are set before any launch, so the app under test is pointed at this
        // test's panel and not at one left over from an earlier test.
        System.setProperty("norvovo.config.base", panel.base());
        System.setProperty("norvovo.awg.url", panel.base() + "/api/v1/request/awg/");
        // The app's process-wide caches start empty, as in a new process.
        for (String field : new String[] {"prefs", "masterKey"}) {
            // Both fields are static, which is why the object passed to set is null.
            java.lang.reflect.Field f = SecurePrefs.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The FileProvider path cache is static too; clearing it makes the next lookup build its
        // entry again in this test's process.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        java.lang.reflect.Field lastKey = MainActivity.class.getDeclaredField("lastDeepLinkKey");
        lastKey.setAccessible(true);
        lastKey.set(null, null);
        BundleStore.migrated = false;
        BundleStore.cachedJson = null;
        BundleStore.cachedStamp = null;
        BundleStore.prefsJson = null;
        // The timing fields go back to 0, as they would start in a new process.
        VpnController.lastStatusMillis = 0L;
        VpnController.lastSyncMillis = 0L;
        NorvovoVpnService.resetState();
        ShadowCore.reset();
        ShadowVpnBuilder.reset();
    }

    @After
    public void endProcess() {
        // app stays null when a test never launched; panel is always set by freshProcess, so it is
        // closed unconditionally.
        if (app != null) app.close();
        panel.close();
    }

    protected AppHarness launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected AppHarness launch(Intent intent) {
        // The harness is kept in the field so that endProcess closes it; after a relaunch in the
        // same test only the latest harness is held there.
        app = AppHarness.launch(intent, false);
        return app;
    }

    protected SharedPreferences prefs() {
        // Goes through app.activity, so this throws a NullPointerException if it is called before
        // launch.
        return SecurePrefs.INSTANCE.getStore(app.activity);
    }

    protected static JSONObject node(String tag) throws JSONException {
        // A minimal vless outbound on loopback port 9; tests later search the running config or
        // stored bundle for its tag.
        return new JSONObject().put("type", "vless").put("tag", tag).put("server", "127.0.0.1").put("server_port", 9);
    }

    /** A bundle with two nodes and one disallowed app. */
    protected static JSONObject bundle() throws JSONException {
        // Each call builds a new object, so a test may put extra keys on it without affecting
        // other tests; "tk-1" is the value later expected as the stored api_key.
        return new JSONObject().put("version", "1").put("telemetry_api_key", "tk-1")
                .put("disallowed_apps", new JSONArray().put("org.bank.app"))
                .put("singbox", new JSONObject().put("outbounds", new JSONArray().put(node("nl-1")).put(node("de-1"))
                        .put(new JSONObject().put("type", "direct").put("tag", "direct"))));
    }

    protected void serve(String path, Object content) throws IOException {
        // The path is relative to panel.root and missing parents are created. An existing file is
        // overwritten, so serving the same path again changes what later fetches get. toString
        // lets both JSON objects and plain strings be served.
        File file = new File(panel.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.toString().getBytes("UTF-8"));
    }

    /** Serves the bundle under token and connects to it as Dart does. */
    protected AppHarness.Reply connectSub(String token, JSONObject bundle) throws IOException {
        serve("clientconfig/" + token, bundle);
        // The setup deep link carries the token as its t parameter, the same token that names the
        // served file.
        return app.call("connectSub", "norvovo://setup?t=" + token);
    }

    /** A stop that no user asked for, as the system sends it. */
    protected void stopAsSystem() {
        app.activity.startService(new Intent(app.activity, NorvovoVpnService.class)
                .setAction("app.norvovo.vpn.STOP").putExtra("stop_source", "system"));
        // The result of the wait is not checked, so callers assert on the service themselves.
        app.pumpUntil(() -> app.service(NorvovoVpnService.class) == null, 5000);
    }

    protected boolean connected() {
        // statuses keeps its whole history, so a "connected" seen earlier in the test also makes
        // this true.
        return app.pumpUntil(() -> app.statuses.contains("connected"), 15000);
    }
}
