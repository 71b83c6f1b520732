/*
 * Reads its options from system properties and then runs the app once as scripted. If a panel
 * folder is given, it starts a PanelServer and points the app's config base and AWG URL at it.
 * Next it seeds VPN consent and an optional preferences file, and builds the launch intent. It
 * launches through AppHarness and runs each scripted call in turn, with relaunch and sleep handled
 * here. After a final linger it prints every request the panel received.
 */
package app.norvovo.vpn;

import android.content.Intent;
import android.net.Uri;

import app.norvovo.stubs.PanelServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: launches MainActivity as Android would and plays the Dart side. Run on demand:
 * mvn -q test -Dtest=StartExample -Dcalls='name=argument;...' [-Dlink=URL] [-Dfile=PATH]
 * [-Dpanel=FOLDER] [-Dconsent=grant|deny|given] [-Dprefs=norvovo.xml] [-Dlinger=SECONDS] [-Dlog=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only for the exact text "true", so the default leaves
        // Robolectric's log output hidden.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        PanelServer panel = null;
        // Both properties are set before the activity launches below, so they are already in place
        // when the app starts.
        if (System.getProperty("panel") != null) {
            panel = new PanelServer(new File(System.getProperty("panel")));
            System.setProperty("norvovo.config.base", panel.base());
            System.setProperty("norvovo.awg.url", panel.base() + "/api/v1/request/awg/");
            System.out.println("panel: " + panel.base() + " serving " + panel.root);
        }
        try {
            String consent = System.getProperty("consent", "grant");
            // A null prepare result makes VpnService.prepare report that consent is already held;
            // "grant" and "deny" leave the prepare result as it is.
            if (consent.equals("given")) {
                ShadowVpnService.setPrepareResult(null);
            }
            // The file is copied in before launch under the name norvovo.xml, so the app finds it
            // as that preferences file; REPLACE_EXISTING overwrites one left by an earlier run.
            if (System.getProperty("prefs") != null) {
                File dir = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
                dir.mkdirs();
                Files.copy(new File(System.getProperty("prefs")).toPath(), new File(dir, "norvovo.xml").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // A link wins over a file when both are given; the file is made absolute so that
            // fromFile yields a full file URI.
            if (System.getProperty("link") != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
            } else if (System.getProperty("file") != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("file")).getAbsoluteFile()));
            }
            AppHarness app = AppHarness.launch(intent, true);
            // Only "deny" refuses consent; "grant" and "given" both accept it.
            app.grantConsent = !consent.equals("deny");
            // The condition is never true, so this pumps for the whole second and lets the launch
            // settle before any call.
            app.pumpUntil(() -> false, 1000);
            for (String call : System.getProperty("calls", "").split(";")) {
                call = call.trim();
                if (call.isEmpty()) continue;
                int eq = call.indexOf('=');
                String name = eq < 0 ? call : call.substring(0, eq);
                String arg = eq < 0 ? null : call.substring(eq + 1);
                if (name.equals("relaunch")) {
                    System.out.println("relaunch");
                    app.relaunch(new Intent(Intent.ACTION_MAIN));
                } else if (name.equals("sleep")) {
                    // Sleep takes seconds as a decimal: sleep=1.5 pumps for 1500 ms.
                    app.pumpUntil(() -> false, (long) (Double.parseDouble(arg) * 1000));
                } else {
                    // Text starting with '{' becomes a map, and "true" and "false" become
                    // Booleans; everything else, numbers and JSON arrays included, is passed on as
                    // a string.
                    Object argument = arg == null ? null
                            : arg.startsWith("{") ? toMap(new JSONObject(arg))
                            : arg.equals("true") || arg.equals("false") ? (Object) Boolean.valueOf(arg) : arg;
                    app.call(name, argument);
                }
            }
            // The linger defaults to 2 seconds, so late events still arrive before the output
            // ends.
            app.pumpUntil(() -> false, (long) (Double.parseDouble(System.getProperty("linger", "2")) * 1000));
        } finally {
            // This runs in finally, so the panel's requests are printed and its port is closed
            // even when a call throws.
            if (panel != null) {
                for (String request : panel.requests) System.out.println("panel saw: " + request);
                panel.close();
            }
        }
    }

    /** A JSON object as the map Dart sends over a method channel. */
    private static Map<String, Object> toMap(JSONObject object) {
        // A LinkedHashMap keeps the keys in the JSONObject's iteration order; opt leaves nested
        // values as JSONObject or JSONArray rather than converting them.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, object.opt(key));
        }
        return map;
    }
}
