package app.norvovo.debug;

import android.content.Context;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single encrypted store file `clientconfig_store_v2.bin` holding the client config bundle and the
 * related pref values. Falls back to a snapshot of the allow-listed prefs when no store exists or
 * it can't be read.
 */
public final class BundleStore {

    /**
     * Process-wide instance; read() synchronizes on it.
     */
    public static final BundleStore INSTANCE = new BundleStore();

    /**
     * Resolves through the application context, so any Context yields the same path.
     */
    public static File storeFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "clientconfig_store_v2.bin");
    }

    public static final List<String> prefKeys = Arrays.asList(
            "clientconfig_bundle", "sub_json", "sub_url", "bundle_version",
            "clientconfig_fetched_at", "clientconfig_etag", "api_key", "last_app_build",
            "client_id",
            "wg_priv", "wg_pub", "wg_provisioned_pub", "wg_provisioned_marker");
    // prefixed variants of the WireGuard key entries
    public static final List<String> secretPrefixes = Arrays.asList("wg_priv@", "wg_pub@");

    /**
     * True for an exact entry of prefKeys or any key that starts with a prefix, e.g. "wg_priv@x"
     * passes and "wg_privx" does not. The key must be non-null, since the prefix check calls
     * startsWith on it.
     */
    public static boolean isAllowedKey(String key) {
        if (prefKeys.contains(key)) {
            return true;
        }
        for (String prefix : secretPrefixes) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the allow-listed pref values (strings and numbers, ints widened to long) into a JSON object. */
    public static JSONObject snapshotPrefs(Context context) {
        // Copies only the exact prefKeys entries, never the prefixed key variants. Booleans,
        // floats and string sets are skipped. If reading prefs throws, the entries copied so far
        // are returned.
        JSONObject obj = new JSONObject();
        try {
            Map<String, ?> all = ((EncryptedSharedPreferences) SecurePrefs.INSTANCE.getPrefs(context)).getAll();
            for (String k : prefKeys) {
                Object v = all.get(k);
                if (v == null) {
                    continue;
                }
                if (v instanceof String) {
                    obj.put(k, v);
                } else if (v instanceof Long) {
                    obj.put(k, ((Number) v).longValue());
                } else if (v instanceof Integer) {
                    // Widened so the snapshot always holds a long, whichever of the two numeric
                    // types was stored.
                    obj.put(k, (long) ((Number) v).intValue());
                }
            }
        } catch (Exception e) {
            Log.w("NorvovoVPN", "BundleStore: prefs snapshot failed: " + e.getMessage());
        }
        return obj;
    }

    /**
     * Set once per process. After that the legacy file is not looked at again until restart.
     */
    public static boolean migrated;

    // Process cache of the decrypted store, keyed by the store file's mtime and size.
    // The prefs-only fallback (no store yet) is cached too, so each is computed once.
    public static String cachedJson;
    public static Pair cachedStamp;
    public static String prefsJson;

    /**
     * Migration runs before the existence check, so a store it has just written is read back in
     * the same call. Every return is a fresh JSONObject, so callers can change it without touching
     * the cache.
     */
    public static JSONObject readStore(Context context) throws JSONException {
        // One-time: carry a legacy StrongBox-keyed store into the v2 file.
        if (!migrated) {
            File legacy = new File(context.getApplicationContext().getFilesDir(), "clientconfig_store.bin");
            // A v2 file next to a legacy one means an earlier delete didn't happen; the legacy
            // file is removed unread.
            if (storeFile(context).exists()) { // already migrated previously
                if (legacy.exists()) {
                    try {
                        legacy.delete();
                    } catch (Exception ignored) {}
                }
                migrated = true;
            } else if (!legacy.exists()) { // nothing to migrate — don't re-check per read
                migrated = true;
            } else { // legacy present, v2 absent → migrate
                try {
                    Context appCtx = context.getApplicationContext();
                    MasterKey.Builder keyBuilder = new MasterKey.Builder(context.getApplicationContext(), "_androidx_security_master_key_");
                    keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                    keyBuilder.setRequestStrongBoxBacked(true);
                    MasterKey masterKey = keyBuilder.build();
                    byte[] bytes;
                    try (FileInputStream in = new EncryptedFile.Builder(appCtx, legacy, masterKey,
                            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build().openFileInput()) {
                        bytes = ByteStreamsKt.readBytes(in);
                    }
                    // The legacy file is removed only after a successful write. If the write fails
                    // it stays, but migration is not retried before restart.
                    if (write(context, new JSONObject(new String(bytes, Charsets.UTF_8)))) {
                        try {
                            legacy.delete();
                        } catch (Exception ignored) {}
                    }
                } catch (Exception e) {
                    Log.w("NorvovoVPN", "BundleStore: StrongBox store migration failed: " + e.getMessage());
                }
                migrated = true; // a broken legacy blob must not burn the read every call
            }
        }
        File file = storeFile(context);
        if (!file.exists()) {
            // no store yet: serve the cached prefs snapshot, recomputed only when invalidated (null)
            String prefs = prefsJson;
            // Only write() clears this, so pref changes made elsewhere don't show here until then.
            if (prefs != null) {
                return new JSONObject(prefs);
            }
            JSONObject snapshot = snapshotPrefs(context);
            prefsJson = snapshot.toString();
            return snapshot;
        }
        // An outside change is picked up only if it alters the mtime or the length.
        Pair stamp = new Pair(file.lastModified(), file.length());
        String cached = cachedJson;
        if (cached != null && Objects.equals(cachedStamp, stamp)) {
            return new JSONObject(cached);
        }
        try {
            Context appCtx = context.getApplicationContext();
            EncryptedFile.Builder builder = new EncryptedFile.Builder(appCtx, file, SecurePrefs.INSTANCE.getMasterKey(context),
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB);
            builder.setKeysetPrefName("norvovo_bundlestore_keyset_v2");
            builder.setKeysetAlias("norvovo_bundlestore_key_v2");
            byte[] blob;
            try (FileInputStream in = builder.build().openFileInput()) {
                blob = ByteStreamsKt.readBytes(in);
            }
            String s = cachedJson = new String(blob, Charsets.UTF_8);
            cachedStamp = stamp;
            return new JSONObject(s);
        } catch (Exception e) {
            Log.w("NorvovoVPN", "BundleStore: read failed (" + e.getMessage() + ") — falling back to prefs");
            // This fallback is not cached, so every failing read decrypts again.
            return snapshotPrefs(context); // degrade, never crash
        }
    }

    /**
     * Serializes work through a file lock on a separate lock file; lock() blocks until it is
     * granted. Returns whatever fn returns. If opening or locking fails, fn still runs, just
     * without the lock.
     */
    public static Object withLock(Context context, Function0 fn) {
        File f = new File(context.getApplicationContext().getFilesDir(), "clientconfig_store.lock");
        RandomAccessFile raf = null;
        FileLock lock;
        try {
            raf = new RandomAccessFile(f, "rw");
            lock = raf.getChannel().lock();
        } catch (Exception e) {
            try {
                if (raf != null) raf.close();
            } catch (Exception ignored) {}
            Log.w("NorvovoVPN", "BundleStore: lock failed (" + e.getMessage() + ") — proceeding unlocked");
            return fn.invoke(); // a broken lock file must not block availability
        }
        try {
            return fn.invoke();
        } finally {
            try {
                lock.release();
            } catch (Exception ignored) {}
            try {
                raf.close();
            } catch (Exception ignored) {}
        }
    }

    /** Encrypted write: stage file → rename over the store file. */
    public static boolean write(Context context, JSONObject root) {
        // Writes into a subdirectory of the same files dir, so the rename stays within one
        // directory tree.
        File stage = new File(context.getApplicationContext().getFilesDir(), "clientconfig_store_stage");
        stage.mkdirs();
        File tmp = new File(stage, "clientconfig_store_v2.bin");
        File target = storeFile(context);
        try {
            // Clears a stage file left by an interrupted write.
            if (tmp.exists()) {
                tmp.delete();
            }
            Context appCtx = context.getApplicationContext();
            EncryptedFile.Builder builder = new EncryptedFile.Builder(appCtx, tmp, SecurePrefs.INSTANCE.getMasterKey(context),
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB);
            builder.setKeysetPrefName("norvovo_bundlestore_keyset_v2");
            builder.setKeysetAlias("norvovo_bundlestore_key_v2");
            try (FileOutputStream out = builder.build().openFileOutput()) {
                out.write(root.toString().getBytes(Charsets.UTF_8));
            }
            // Between the delete and the second rename no store file exists, and readers serve the
            // prefs snapshot.
            if (!tmp.renameTo(target)) { // delete-then-retry when the first rename fails
                target.delete();
                if (!tmp.renameTo(target)) {
                    throw new IllegalStateException("rename failed");
                }
            }
            try { // owner-only read access
                // Clears read access for everyone first, then grants it to the owner alone.
                target.setReadable(false, false);
                target.setReadable(true, true);
            } catch (Exception ignored) {}
            cachedJson = root.toString(); // the written root is what the next read returns
            // The stamp is taken after rename and permission changes, so the next read hits the
            // cache.
            cachedStamp = new Pair(target.lastModified(), target.length());
            prefsJson = null; // store now exists — the prefs snapshot is stale
            return true;
        } catch (Exception e) {
            Log.w("NorvovoVPN", "BundleStore: write failed: " + e.getMessage());
            try {
                tmp.delete();
            } catch (Exception ignored) {}
            // The cache is left as it was, so earlier contents keep being served.
            return false;
        }
    }

    /**
     * Locks only calls made through this instance; direct calls to the static readStore are not
     * serialized.
     */
    public final synchronized JSONObject read(Context context) {
        try {
            return readStore(context);
        } catch (JSONException e) {
            // Rethrown unchecked, as the callers' interfaces declare no checked exceptions.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
