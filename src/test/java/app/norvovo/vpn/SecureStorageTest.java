/*
 * Verifies the storage behind prefs(): bundle-related keys go to an encrypted store file managed
 * by BundleStore, other keys go to the encrypted SecurePrefs preferences, and reads through
 * prefs() merge the two. Other tests seed plaintext, older encrypted or legacy file layouts before
 * launch and check what launch migrates, keeps or deletes. Tests that touch encrypted storage
 * before launch call AndroidKeyStoreStandIn.install() first. fileText reads raw bytes as
 * ISO-8859-1 so that any byte maps to a character and a plaintext search never fails on decoding.
 */
package app.norvovo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.norvovo.debug.BundleStore;
import app.norvovo.debug.SecurePrefs;
import app.norvovo.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SecureStorageTest extends AppTestBase {
    private static String fileText(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void bundleKeysGoToTheEncryptedStoreAndTheRestToSecurePrefs() throws Exception {
        launch();
        prefs().edit().putString("sub_json", "{\"secret-sub\":1}").putString("user_direct_domains", "[\"d.example\"]")
                .commit();
        File store = BundleStore.storeFile(app.activity);
        assertTrue(store.exists());
        // The raw store file must not contain the plaintext value.
        assertFalse(fileText(store).contains("secret-sub"));
        SharedPreferences secure = SecurePrefs.INSTANCE.getPrefs(app.activity);
        assertEquals("[\"d.example\"]", secure.getString("user_direct_domains", ""));
        // sub_json went only to the store file, never into SecurePrefs.
        assertFalse(secure.contains("sub_json"));
        File secureFile = new File(app.activity.getDataDir(), "shared_prefs/norvovo_secure_v2.xml");
        // The SecurePrefs XML file is encrypted too, so the domain does not appear in it.
        assertFalse(fileText(secureFile).contains("d.example"));
        assertEquals("{\"secret-sub\":1}", prefs().getString("sub_json", ""));
    }

    @Test
    public void queuedOpsApplyInOrderANullRemovesAndClearWipesTheStore() {
        launch();
        // sub_url is put twice in one edit, and the later value wins.
        prefs().edit().putString("sub_url", "u1").putString("api_key", "k1").putString("sub_url", "u2")
                .putString("telemetry_x", "t").commit();
        assertEquals("u2", prefs().getString("sub_url", ""));
        // Putting null removes the key.
        prefs().edit().putString("sub_url", null).commit();
        assertFalse(prefs().contains("sub_url"));
        // clear is applied before the puts of the same edit, so sub_json survives while keys in
        // both stores are wiped.
        prefs().edit().clear().putString("sub_json", "s").commit();
        assertFalse(prefs().contains("api_key"));
        assertFalse(prefs().contains("telemetry_x"));
        assertEquals("s", prefs().getString("sub_json", ""));
    }

    @Test
    public void aReusedEditorSendsOnlyWhatWasQueuedSinceItsLastCommit() {
        launch();
        SharedPreferences.Editor editor = prefs().edit();
        editor.clear().putString("sub_url", "u1").commit();
        prefs().edit().putString("sub_url", "u2").putString("api_key", "k1").commit();
        // The reused editor sends only sub_json, so the u1 it committed earlier does not overwrite
        // u2.
        editor.putString("sub_json", "s").apply();
        assertEquals("u2", prefs().getString("sub_url", ""));
        assertEquals("k1", prefs().getString("api_key", ""));
        assertEquals("s", prefs().getString("sub_json", ""));
    }

    @Test
    public void plaintextPrefsOfAnOlderVersionAreMigratedOnFirstLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        // Plaintext prefs under the old name; launch must carry them over, set _tee_v2_ready and
        // delete the old file.
        context.getSharedPreferences("norvovo", Context.MODE_PRIVATE).edit()
                .putString("sub_json", "{\"outbounds\":[]}").putBoolean("telemetry_enabled", false).commit();
        launch();
        assertEquals(true, app.call("hasSavedSub", null).value);
        assertEquals(false, app.call("getTelemetryEnabled", null).value);
        assertTrue(SecurePrefs.INSTANCE.getPrefs(context).getBoolean("_tee_v2_ready", false));
        assertFalse(new File(context.getDataDir(), "shared_prefs/norvovo.xml").exists());
    }

    @Test
    public void anOlderEncryptedFileThatCannotBeReadIsKeptForTheNextOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        File older = new File(context.getDataDir(), "shared_prefs/norvovo_secure.xml");
        older.getParentFile().mkdirs();
        // An older encrypted prefs file whose keyset entry cannot be parsed.
        Files.write(older.toPath(), ("<map><string name=\"__androidx_security_crypto_encrypted_prefs_key_keyset__\">"
                + "00</string></map>").getBytes(StandardCharsets.UTF_8));
        launch();
        // Migration runs again explicitly, and the unreadable file must still be there afterwards.
        SecurePrefs.INSTANCE.migrateIfNeeded(context, (EncryptedSharedPreferences) SecurePrefs.INSTANCE.getPrefs(context));
        assertTrue(older.exists());
    }

    @Test
    public void aLegacyStoreFileIsCarriedIntoTheNewStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        // Writes a legacy store file under this key alias and scheme, holding a sub_url that
        // launch must move to the new store before deleting the old file.
        MasterKey legacyKey = new MasterKey.Builder(context, "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).setRequestStrongBoxBacked(true).build();
        File legacy = new File(context.getFilesDir(), "clientconfig_store.bin");
        try (OutputStream out = new EncryptedFile.Builder(context, legacy, legacyKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build().openFileOutput()) {
            out.write("{\"sub_url\":\"http://old/clientconfig/t\"}".getBytes(StandardCharsets.UTF_8));
        }
        launch();
        assertEquals("http://old/clientconfig/t", prefs().getString("sub_url", ""));
        assertTrue(BundleStore.storeFile(context).exists());
        assertFalse(legacy.exists());
    }

    @Test
    public void withoutAStoreFileTheBundleKeysOfSecurePrefsAreServed() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        // An int written to SecurePrefs is read back through prefs() as a long.
        SecurePrefs.INSTANCE.getPrefs(context).edit().putString("api_key", "from-prefs").putInt("client_id", 7).commit();
        launch();
        // Only reading, with no writes, does not create the store file.
        assertFalse(BundleStore.storeFile(context).exists());
        assertEquals("from-prefs", prefs().getString("api_key", ""));
        assertEquals(7L, prefs().getLong("client_id", 0));
    }

    @Test
    public void aNewBuildResetsRuntimeFilesOnceAndKeepsTheConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        File state = new File(context.getFilesDir(), "selector_state.json");
        Files.write(state.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        launch();
        assertTrue("a first run only adopts the marker", state.exists());
        // A provisioned_build different from the current one makes the next launch delete the
        // runtime file and record the current value, while awg_conf is kept.
        prefs().edit().putString("provisioned_build", "older").putString("awg_conf", "[Interface]").commit();
        app.relaunch(new android.content.Intent());
        assertFalse(state.exists());
        assertEquals("bb364aac1", prefs().getString("provisioned_build", ""));
        assertEquals("[Interface]", prefs().getString("awg_conf", ""));
    }

    @Test
    public void concurrentWritersDoNotLoseEachOthersKeys() throws Exception {
        launch();
        // Two threads write different keys at the same time; both must survive.
        Thread other = new Thread(() -> prefs().edit().putString("api_key", "a").commit());
        other.start();
        prefs().edit().putString("sub_url", "s").commit();
        other.join();
        assertEquals("a", prefs().getString("api_key", ""));
        assertEquals("s", prefs().getString("sub_url", ""));
        // bundle_version was never written, so it stays absent.
        assertNull(prefs().getString("bundle_version", null));
    }
}
