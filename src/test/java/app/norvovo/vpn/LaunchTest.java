/*
 * Exercises the channel calls that need no tunnel: settings getters and setters, the installed-app
 * list, URL opening, the weather fetch, diagnostics and the unknown-method path, each on a freshly
 * launched activity.
 */
package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import app.norvovo.stubs.ShadowCore;
import app.window.WindowInsetsHelper;

import org.json.JSONArray;
import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchAnswersBothChannelsAndASecondLaunchKeepsTheSettings() {
        launch();
        // The first status sent after launch is "disconnected".
        assertEquals("disconnected", app.statuses.get(0));
        app.call("setUserDirectDomains", " [\"example.org\"] ");
        app.relaunch(new Intent(Intent.ACTION_MAIN));
        // The surrounding spaces are gone after a relaunch, so the value is stored trimmed and
        // persists across launches.
        assertEquals("[\"example.org\"]", app.call("getUserDirectDomains", null).value);
    }

    @Test
    public void disallowedAppsStoreEmptyInputAsAnEmptyArray() {
        launch();
        assertEquals("[]", app.call("getDisallowedApps", null).value);
        app.call("setDisallowedApps", "[\"com.a\"]");
        assertEquals("[\"com.a\"]", app.call("getDisallowedApps", null).value);
        // Blank input is stored as "[]", the same as the default.
        app.call("setDisallowedApps", "   ");
        assertEquals("[]", app.call("getDisallowedApps", null).value);
    }

    @Test
    public void telemetryIsOnUntilTurnedOffAndTheCoreIsTold() {
        launch();
        assertEquals(true, app.call("getTelemetryEnabled", null).value);
        app.call("setTelemetryEnabled", false);
        assertEquals(false, app.call("getTelemetryEnabled", null).value);
        // ShadowCore.telemetry records what the core was told, here enabled set to false.
        assertEquals(false, ShadowCore.telemetry.get("enabled"));
    }

    @Test
    public void preferredNodeIsStoredTrimmedAndLowercase() {
        launch();
        assertEquals("", app.call("getPreferredNode", null).value);
        app.call("setPreferredNode", "  NL-1 ");
        // "  NL-1 " comes back as "nl-1".
        assertEquals("nl-1", app.call("getPreferredNode", null).value);
    }

    @Test
    public void savedConfigCountsAnAwgConfigOrASubscription() {
        launch();
        assertEquals(false, app.call("hasSavedConfig", null).value);
        prefs().edit().putString("awg_conf", "[Interface]").apply();
        assertEquals(true, app.call("hasSavedConfig", null).value);
        // An AWG config alone counts for hasSavedConfig but not for hasSavedSub.
        assertEquals(false, app.call("hasSavedSub", null).value);
        prefs().edit().putString("sub_json", "{}").apply();
        assertEquals(true, app.call("hasSavedSub", null).value);
    }

    @Test
    public void installedAppsListLaunchableAppsButTheAppItself() throws Exception {
        launch();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // One package is registered twice and the app's own package once; the single expected
        // entry shows that duplicates are collapsed and the app itself is left out.
        for (String pkg : new String[] {"org.bank.app", app.activity.getPackageName(), "org.bank.app"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            // The expected label is taken from nonLocalizedLabel.
            info.nonLocalizedLabel = "Bank";
            shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        JSONArray apps = new JSONArray((String) app.call("getInstalledApps", null).value);
        assertEquals(1, apps.length());
        assertEquals("org.bank.app", apps.getJSONObject(0).getString("package"));
        assertEquals("Bank", apps.getJSONObject(0).getString("label"));
    }

    @Test
    public void openUrlOpensHttpsAndMarketLinksOnly() {
        launch();
        app.call("openUrl", "http://example.org/");
        // A plain http URL starts no activity.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.call("openUrl", " https://example.org/help ");
        // The surrounding whitespace is trimmed before the https URL is opened.
        assertEquals("https://example.org/help", shadowOf(app.activity).getNextStartedActivity().getDataString());
        app.call("openUrl", "market://details?id=x");
        assertEquals("market", shadowOf(app.activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void subscriptionStatusAndDiagnosticsAreEmptyWithoutABundle() {
        launch();
        assertEquals("{}", app.call("getSubscriptionStatus", null).value);
        assertEquals("{}", app.call("getDiagnostics", null).value);
    }

    @Test
    public void fetchWeatherAnswersTheBodyOrAnEmptyString() throws Exception {
        launch();
        serve("weather.json", "{\"temp\":3}");
        assertEquals("{\"temp\":3}", app.call("fetchWeather", panel.base() + "/weather.json").value);
        // A path the panel does not serve answers an empty string instead of an error.
        assertEquals("", app.call("fetchWeather", panel.base() + "/missing").value);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        launch();
        // notImplemented is set only for an unknown method name.
        assertTrue(app.call("noSuchMethod", null).notImplemented);
        assertFalse(app.call("hasSavedSub", null).notImplemented);
    }

    @Test
    public void insetsOfTheLaunchedActivity() {
        launch();
        assertNotNull(WindowInsetsHelper.INSTANCE.getInsets(app.activity));
    }
}
