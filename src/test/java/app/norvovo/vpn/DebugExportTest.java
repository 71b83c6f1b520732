/*
 * Checks exportDebugLogs, which builds a zip and uploads it to the bundle's debug_upload_url, or
 * offers it through a share chooser when there is no bundle or the upload fails. The reply map
 * carries sent, plus via or bytes, and the panel records each uploaded body in received. The last
 * test calls redactText directly to pin down which secrets are masked in log text.
 */
package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.norvovo.debug.DebugExporter;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;

public class DebugExportTest extends AppTestBase {
    private JSONObject uploadBundle() throws Exception {
        // The placeholder has to end up at the local panel, since the tests expect the upload to
        // arrive there.
        return bundle().put("debug_upload_url", "{{panel}}/debug/upload");
    }

    private Map<?, ?> export() {
        return (Map<?, ?>) app.call("exportDebugLogs", null).value;
    }

    @Test
    public void withTheTunnelUpTheZipIsUploadedThroughTheService() throws Exception {
        launch();
        connectSub("tok", uploadBundle());
        assertTrue(connected());
        Map<?, ?> reply = export();
        assertEquals(true, reply.get("sent"));
        // With the tunnel up, the upload goes through the service and is reported as "primary".
        assertEquals("primary", reply.get("via"));
        assertTrue(panel.requests.contains("POST /debug/upload 200"));
        // received holds the bodies in arrival order, so index 0 is this zip; metadata.json must
        // be its first entry.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(panel.received.get(0)))) {
            ZipEntry first = zip.getNextEntry();
            assertEquals("metadata.json", first.getName());
            JSONObject metadata = new JSONObject(new String(zip.readAllBytes(), "UTF-8"));
            assertTrue(metadata.getBoolean("vpn_running"));
        }
    }

    @Test
    public void withTheTunnelDownTheZipIsUploadedDirectly() throws Exception {
        launch();
        connectSub("tok", uploadBundle());
        assertTrue(connected());
        app.call("disconnect", null);
        Map<?, ?> reply = export();
        assertEquals(true, reply.get("sent"));
        // After a disconnect exactly one body still arrives, sent directly.
        assertEquals(1, panel.received.size());
    }

    @Test
    public void withoutABundleTheZipIsShared() {
        launch();
        Map<?, ?> reply = export();
        assertEquals(false, reply.get("sent"));
        // Without an upload target the reply gives the zip size as a Long.
        assertTrue((Long) reply.get("bytes") > 0);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is a content URI under the app's debugfiles
        // provider authority.
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.norvovo.vpn.debugfiles", zip.getAuthority());
    }

    @Test
    public void aFailingUploadFallsBackToSharing() throws Exception {
        launch();
        serve("debug/upload", "{\"error\":\"upload_refused\"}");
        // The bundle is written straight into prefs with no connect, so no tunnel runs and the
        // upload endpoint answers with an error body.
        prefs().edit().putString("clientconfig_bundle", uploadBundle().toString()).commit();
        assertEquals(false, export().get("sent"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void secretsAreRedactedAndPublicKeysKept() {
        String text = "{\"password\": \"p1\", \"access_token\":\"t1\", \"refreshToken\":\"rt1\","
                + " \"public_key\":\"pub\", \"tag\":\"nl\"}\n"
                + "Api-Key abc.DEF-123 /clientconfig/lite/TOKEN12345 /sub/SUBTOKEN99 ?t=longtoken1&cpk=short";
        String out = DebugExporter.INSTANCE.redactText(text);
        assertTrue(out.contains("\"password\":\"<redacted>\""));
        assertTrue(out.contains("\"access_token\":\"<redacted>\""));
        assertTrue(out.contains("\"refreshToken\":\"<redacted>\""));
        assertTrue(out.contains("\"public_key\":\"pub\""));
        assertTrue(out.contains("\"tag\":\"nl\""));
        assertTrue(out.contains("Api-Key <redacted>"));
        assertTrue(out.contains("/clientconfig/lite/<redacted>"));
        assertTrue(out.contains("/sub/<redacted>"));
        // Only the t parameter is masked; the short cpk value is left as it was.
        assertTrue(out.contains("?t=<redacted>&cpk=short"));
        assertFalse(out.contains("p1") || out.contains("t1\"") || out.contains("TOKEN12345"));
    }
}
