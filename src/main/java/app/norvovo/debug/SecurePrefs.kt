package app.norvovo.debug

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * Android Keystore-backed encrypted preferences stored in `norvovo_secure_v2.xml`.
 *
 * Migration:
 *   - First open: copy everything from the plaintext [SharedPreferences]
 *     `"norvovo"` and, if present, the older encrypted `norvovo_secure.xml`
 *     into `norvovo_secure_v2.xml`, then set the marker `_tee_v2_ready = true`
 *     unless reading the older encrypted file failed.
 *     The older files are deleted only if the marker commit succeeded and
 *     the older encrypted file was read without error.
 *   - Subsequent opens: read `_tee_v2_ready` first and skip the copy;
 *     leftover older files are deleted if any remain.
 *   - Commit failure: the older files stay so a later open can retry.
 */
object SecurePrefs {

    /**
     * Merged prefs view for the application [Context], backed by the
     * encrypted store.
     */
    @Synchronized
    fun getStore(context: Context): MergedSharedPreferences =
        MergedSharedPreferences(context.applicationContext, getPrefs(context))

    /**
     * Encrypted prefs for `norvovo_secure_v2.xml`, opened, migrated and
     * cached on first use.
     */
    @Synchronized
    fun getPrefs(context: Context): SharedPreferences {
        // The cache is set only after migration returns, so if opening or migrating throws, the
        // next call starts over instead of reusing a half-migrated store.
        prefs?.let { return it }
        val p = openWithRecovery(context)
        migrateIfNeeded(context, p)
        prefs = p
        return p
    }

    /**
     * Open the encrypted prefs file. If opening fails, delete the file and
     * open a fresh one.
     */
    fun openWithRecovery(context: Context): EncryptedSharedPreferences {
        return try {
            openEncryptedPrefs(context, FILE_NAME, getMasterKey(context))
        } catch (t: Exception) {
            // Deleting the file discards every stored value. A second failure below is not caught
            // and reaches the caller.
            Log.w(TAG, "SecurePrefs: rebuild after corruption: " + t.message)
            try {
                val dataDir = File(context.applicationContext.dataDir, "shared_prefs")
                // Prefs names are stored without the suffix, so the on-disk file is
                // "norvovo_secure_v2.xml".
                File(dataDir, "$FILE_NAME.xml").delete()
            } catch (ignored: Exception) {}
            openEncryptedPrefs(context, FILE_NAME, getMasterKey(context))
        }
    }

    /**
     * Lazy master key under the alias `norvovo_master_key_tee_v1`.
     */
    @Synchronized
    fun getMasterKey(context: Context): MasterKey {
        masterKey?.let { return it }
        val builder = MasterKey.Builder(context.applicationContext, "norvovo_master_key_tee_v1")
        builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val k = builder.build()
        masterKey = k
        return k
    }

    /**
     * Builds the encrypted prefs for [fileName]: a deterministic keyset for
     * keys and an AEAD keyset for values, both stored in the prefs file and
     * wrapped by the Keystore key of [masterKey].
     */
    fun openEncryptedPrefs(context: Context, fileName: String, masterKey: MasterKey): EncryptedSharedPreferences {
        val appContext = context.applicationContext
        // Keys use the deterministic scheme so the same name always encrypts to the same stored
        // key, which lets lookups by name work. Values use the AEAD scheme.
        return EncryptedSharedPreferences.create(
            appContext, fileName, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ) as EncryptedSharedPreferences
    }

    /**
     * One-shot copy into the encrypted prefs, gated by [TEE_V2_READY_FLAG].
     */
    fun migrateIfNeeded(context: Context, ep: EncryptedSharedPreferences) {
        // Already migrated: only clean up leftover older files.
        if (ep.getBoolean(TEE_V2_READY_FLAG, false)) {
            val dataDir = File(context.applicationContext.dataDir, "shared_prefs")
            // Both the older prefs files and their ".xml.bak" backups count as leftovers.
            val haveLeftovers = listOf(LEGACY_PREDECESSOR_A_FILE, LEGACY_FILE)
                .any { name ->
                    File(dataDir, "$name.xml").exists() ||
                    File(dataDir, "$name.xml.bak").exists()
                }
            if (haveLeftovers) {
                deletePredecessorFiles(context)
            }
            return
        }

        // Plaintext prefs first, then the older encrypted file.
        val editor = ep.edit()
        // Plaintext entries go in first. For a name present in both sources, the later put from
        // the older encrypted file wins.
        val legacyPlaintext = context.applicationContext
            .getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE)
            .all
        copyEntriesToEditor(editor, legacyPlaintext)
        var predecessorCopied = false
        try {
            val predecessorFile = File(
                File(context.applicationContext.dataDir, "shared_prefs"),
                "$LEGACY_PREDECESSOR_A_FILE.xml",
            )
            if (predecessorFile.exists()) {
                val predecessorKeyBuilder = MasterKey.Builder(
                    context.applicationContext,
                    "_androidx_security_master_key_",
                )
                predecessorKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                predecessorKeyBuilder.setRequestStrongBoxBacked(true)
                val predecessorPrefs = openEncryptedPrefs(
                    context,
                    LEGACY_PREDECESSOR_A_FILE,
                    predecessorKeyBuilder.build(),
                )
                copyEntriesToEditor(editor, predecessorPrefs.all)
            }
            // This is also true when the older encrypted file does not exist, so the plaintext
            // file can still be deleted.
            predecessorCopied = true
        } catch (t: Exception) {
            // The marker is not set after this failure, so the older files stay and the next open
            // repeats the copy.
            Log.w(TAG, "SecurePrefs: StrongBox predecessor read failed: " + t.message)
        }
        if (predecessorCopied) editor.putBoolean(TEE_V2_READY_FLAG, true)
        // commit() is synchronous and reports success, which the deletion below depends on;
        // apply() would not report a failure.
        val markerCommitted = editor.commit()

        if (!markerCommitted) {
            // Older files stay so the next open can retry the copy.
            Log.w(TAG, "SecurePrefs: TEE migration commit failed; will retry next access")
            return
        }
        // Deletion happens only after the marker is on disk. Otherwise a crash could remove the
        // sources before the copy is saved.
        if (predecessorCopied) {
            deletePredecessorFiles(context)
        }
    }

    /**
     * Best-effort deletion of the older prefs files and their backups.
     */
    fun deletePredecessorFiles(context: Context) {
        try {
            val dataDir = File(context.applicationContext.dataDir, "shared_prefs")
            listOf(LEGACY_PREDECESSOR_A_FILE, LEGACY_FILE).forEach { fileName ->
                File(dataDir, "$fileName.xml").delete()
                File(dataDir, "$fileName.xml.bak").delete()
            }
        } catch (t: Exception) {
            Log.w(TAG, "SecurePrefs: predecessor cleanup failed: " + t.message)
        }
    }

    fun copyEntriesToEditor(
        editor: SharedPreferences.Editor,
        src: Map<String, Any?>,
    ) {
        for ((k, v) in src) {
            // The marker is skipped so that a source file can never mark the store as migrated.
            // Only migrateIfNeeded sets it.
            if (k == TEE_V2_READY_FLAG) continue
            when (v) {
                is String -> editor.putString(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
                is Float -> editor.putFloat(k, v)
                is Set<*> -> @Suppress("UNCHECKED_CAST") editor.putStringSet(
                    k,
                    v as Set<String>,
                )
                else -> { /* ignore unknown types */ }
            }
        }
    }

    const val FILE_NAME = "norvovo_secure_v2"
    const val LEGACY_FILE = "norvovo"

    private const val TAG = "NorvovoVPN"

    @Volatile private var masterKey: MasterKey? = null
    @Volatile private var prefs: EncryptedSharedPreferences? = null

    internal const val TEE_V2_READY_FLAG = "_tee_v2_ready"

    private const val LEGACY_PREDECESSOR_A_FILE = "norvovo_secure"
}
