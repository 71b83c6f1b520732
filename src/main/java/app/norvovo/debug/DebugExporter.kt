package app.norvovo.debug

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import app.norvovo.core.core.Core
import app.norvovo.vpn.MainActivity

import java.io.BufferedOutputStream
import java.io.File
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DebugExporter {

    private val artifactFiles = listOf(
        "box.log", "xray/xray.log", "selector_state.json", "prepared_final.json",
        "telemetry_ring.json", "xray/last_config.json",
        "box.log.1", "prepared.json",
        "debuglog_backlog_export.jsonl", "debuglog_recent_export.jsonl"
    )

    // Log tail sizes tried in turn until the zip fits under the size limit.
    private val sizeLimits = listOf(8L * 1024 * 1024, 3L * 1024 * 1024, 1L * 1024 * 1024)

    private val secretKeys = listOf(
        "uuid", "password", "private_key", "privateKey",
        "pre_shared_key", "preshared_key", "preSharedKey", "psk",
        "short_id", "shortId",
        "api_key", "apiKey", "secret", "token", "auth",
        "mldsa65Verify",
        "encryption"
    )

    // Fields holding public keys.
    private val publicKeyNames = setOf(
        "public_key", "publicKey", "server_pub_key", "serverPubKey", "pbk", "peer_public_key"
    )

    private val jsonPattern: Regex =
        """"(\w+)"\s*:\s*"([^"]*)"""".toRegex()

    @JvmStatic
    fun buildDebugZip(activity: MainActivity): File {
        val dir = File(activity.cacheDir, "debug").also { it.mkdirs() }
        // Old exports are cleared so only the newest zip stays in the cache. Each delete is
        // isolated so one failure does not stop the rest.
        dir.listFiles()?.forEach { runCatching { it.delete() } }

        // Uses the first 8 characters of client_id, or "anon" when it is empty.
        val clientId = SecurePrefs.getStore(activity).getString("client_id", "").orEmpty().take(8).ifEmpty { "anon" }
        val ts = System.currentTimeMillis()
        val out = File(dir, "norvovo-debug_${clientId}_bb364aac1_$ts.zip")

        // Have the core write its backlog export into the files dir before zipping.
        runCatching { Core.debugWriteBacklogExport(activity.filesDir.absolutePath) }
            .onFailure { Log.d("NorvovoVPN", "backlog export skipped: ${it.message}") }

        // Each pass rewrites the same file with a smaller tail (8, 3, then 1 MB) and stops at the
        // first result of 18 MB or less.
        sizeLimits.forEachIndexed { idx, maxBytes ->
            writeDebugZip(activity, out, maxBytes, Int.MAX_VALUE)
            // 18 MB size limit
            if (out.length() <= 18L * 1024 * 1024) return out
            Log.w(
                "NorvovoVPN",
                "debug zip ${out.length() / 1024} KB > limit at ${maxBytes / 1024 / 1024} MB tail — shrinking (pass ${idx + 1})",
            )
        }
        // Last pass: 512 KB tail and only the first three artifacts.
        writeDebugZip(activity, out, 512L * 1024, 3)
        // The final pass uses a 512 KB tail and only box.log, xray/xray.log and
        // selector_state.json. It is returned whatever its size.
        return out
    }

    // True while NorvovoVpnService is listed among the running services.
    private fun isVpnRunning(activity: MainActivity): Boolean = try {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val name = app.norvovo.vpn.NorvovoVpnService::class.java.name
        // This still lists the app's own services on versions that hide other apps' services.
        am.getRunningServices(Int.MAX_VALUE).any { it.service.className == name }
    } catch (e: Exception) {
        false
    }

    private fun buildMetadataJson(activity: MainActivity): String {
        val prefs = SecurePrefs.getStore(activity)
        return org.json.JSONObject().apply {
            // Each try block is separate, so one failure drops only the fields after it in that
            // block.
            try {
                put("client_id", prefs.getString("client_id", "").orEmpty())
                put("build_id", "bb364aac1")
                put("version_name", activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty())
                put(
                    "session_id",
                    java.io.File(activity.filesDir, "session_id.txt").let {
                        if (it.exists()) it.readText().trim() else ""
                    },
                )
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("android", Build.VERSION.RELEASE)
                put("sdk", Build.VERSION.SDK_INT)
                put("always_on_logs", true)
                put("ts", System.currentTimeMillis())
                put("bundle_version", prefs.getString("bundle_version", "").orEmpty())
                // Carrier details: network country first, SIM country as fallback.
                val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                put("asn", tm?.networkOperator.orEmpty())
                put("operator", tm?.networkOperatorName.orEmpty())
                put("country", tm?.networkCountryIso.orEmpty().ifEmpty { tm?.simCountryIso.orEmpty() })
            } catch (e: Exception) {
            }
            try {
            val vpnRunning = isVpnRunning(activity)
            put("vpn_running", vpnRunning)
            // Core restart info from session.json, when present.
            try {
                val s = java.io.File(activity.filesDir, "session.json").readText()
                val sj = org.json.JSONObject(s)
                val seen = sj.optLong("started_ms", 0L)
                // Age is reported only when started_ms is positive. Restarts are sessions minus
                // one, never below 0.
                if (seen > 0) put("core_restart_age_s", (System.currentTimeMillis() - seen) / 1000)
                put("core_restarts", (sj.optInt("sessions", 1) - 1).coerceAtLeast(0))
            } catch (e: Exception) {
            }
            // State of each artifact: missing, empty, or size and age.
            var logsWritten = 0
            val artifacts = org.json.JSONObject()
            artifactFiles.forEach { name ->
                val f = File(activity.filesDir, name)
                val state = when {
                    !f.exists() -> "missing"
                    f.length() == 0L -> "empty"
                    else -> {
                        // Only non-empty core logs count toward the note below.
                        if (name == "box.log" || name == "box.log.1") logsWritten++
                        // Age of the file in seconds.
                        val age = ((System.currentTimeMillis() - f.lastModified()) / 1000).coerceAtLeast(0L)
                        "ok:${f.length()}:${age}s"
                    }
                }
                artifacts.put(name, state)
            }
            put("artifacts", artifacts)
            // Which logcat query produced the logcat section.
            if (logcatSource.isNotEmpty()) put("logcat_source", logcatSource)
            // No core log found: the note depends on whether the tunnel is up.
            if (logsWritten == 0) {
                put(
                    "artifacts_note",
                    if (vpnRunning) {
                        "core logs absent while the tunnel is UP — this is a defect, not the stop wipe"
                    } else {
                        "core logs absent and the tunnel is DOWN — the anti-forensic wipe removes them on stop; capture the dump WHILE CONNECTED"
                    },
                )
            }
            } catch (e: Exception) {
            }
            // Bundled cores manifest.
            try {
                activity.assets.open("cores-manifest.json").bufferedReader().use {
                    put("cores", org.json.JSONObject(it.readText()))
                }
            } catch (e: Exception) {
            }
        }.toString(2)
    }

    @Volatile
    private var logcatSource: String = ""

    // Runs a command and returns its standard output.
    private fun runCommand(cmd: Array<String>): String {
        val process = Runtime.getRuntime().exec(cmd)
        return try {
            process.inputStream.bufferedReader().use { it.readText() }
        } finally {
            process.destroy()
        }
    }

    private fun writeDebugZip(activity: MainActivity, out: File, tailBytes: Long, maxArtifactCount: Int) {
        // Prefer everything logged under the app's uid; fall back to the app's own tag.
        val uidLogcatText = runCatching {
            // "-d" dumps the buffer and exits, so the read finishes instead of following the log.
            runCommand(arrayOf("logcat", "-d", "--uid=" + android.os.Process.myUid()))
        }.getOrNull()?.takeIf { it.isNotBlank() }
        val logcatText = uidLogcatText
            ?: runCatching { runCommand(arrayOf("logcat", "-d", "-s", "NorvovoVPN")) }.getOrNull().orEmpty()
        // Set before each zip is written, so the metadata built inside that zip reports the query
        // used for this pass.
        logcatSource = when {
            uidLogcatText != null -> "uid"
            logcatText.isNotEmpty() -> "tag"
            else -> "unavailable"
        }
        ZipOutputStream(BufferedOutputStream(out.outputStream())).use { zos ->
            zos.putNextEntry(ZipEntry("metadata.json"))
            // Metadata is always the first entry.
            zos.write(buildMetadataJson(activity).toByteArray()); zos.closeEntry()

            artifactFiles.take(maxArtifactCount).forEach { rel ->
                val f = File(activity.filesDir, rel)
                if (!f.exists() || f.length() == 0L) return@forEach
                // Tail-capped and redacted before it goes into the zip.
                val tailed = readFileTail(f, tailBytes) ?: return@forEach
                // Flatten subdirectory paths into the entry name.
                zos.putNextEntry(ZipEntry(rel.replace('/', '_')))
                zos.write(tailed.toByteArray()); zos.closeEntry()
            }

            if (logcatText.isNotEmpty()) {
                // A failure here leaves the entries already written intact.
                runCatching {
                    zos.putNextEntry(ZipEntry("logcat.txt"))
                    // Logcat text is redacted like the artifacts.
                    zos.write(redactSecrets(logcatText).toByteArray()); zos.closeEntry()
                }
            }
        }
    }

    /**
     * Last [maxTailBytes] of a file, redacted, with a truncation marker in
     * front when the file was cut. Returns null on failure so callers can skip.
     */
    private fun readFileTail(file: File, maxTailBytes: Long): String? = try {
        // Files within the cap are read whole. Otherwise the first length minus cap bytes are
        // skipped, e.g. a 5 MB log under a 3 MB cap loses its first 2 MB.
        val raw = if (file.length() <= maxTailBytes) {
            file.readText()
        } else {
            val marker = "[…truncated to the last ${maxTailBytes / 1024} KB…]\n"
            file.inputStream().use { input ->
                input.skip(file.length() - maxTailBytes)
                marker + input.readBytes().toString(Charsets.UTF_8)
            }
        }
        redactSecrets(raw)
    } catch (e: Exception) {
        null
    }

    // Redacts secrets from debug text.
    fun redactText(text: String): String =
        redactSecrets(text)

    // Redacts JSON secret fields, Api-Key headers, config/subscription path
    // tokens and token query parameters.
    private fun redactSecrets(text: String): String {
        // Pass 1 — JSON string fields whose key looks secret; public keys are kept.
        var result = jsonPattern.replace(text) { m ->
            val name = m.groupValues[1]
            val value = m.groupValues[2]
            // A key counts as secret when it contains any listed name as a substring in any case,
            // so "access_token", "accessToken" and "author" match via "token" and "auth". Exact public-key
            // names are exempt. Non-secret pairs are rebuilt without spaces around the colon, so
            // the text changes even when nothing is redacted.
            val isSecret = name.isNotEmpty() &&
                secretKeys.any { name.contains(it, ignoreCase = true) } &&
                name !in publicKeyNames
            if (isSecret) {
                "\"$name\":\"<redacted>\""
            } else {
                "\"$name\":\"$value\""
            }
        }

        // Each listed key, matched by its exact name.
        for (key in secretKeys) {
            // Catches exact listed keys with any whitespace before the colon. Values already
            // replaced stay "<redacted>", so running this again changes nothing.
            result = Regex("(\"" + Regex.escape(key) + "\"\\s*:\\s*)\"[^\"]*\"")
                .replace(result, "\$1\"<redacted>\"")
        }

        // Pass 2 — Api-Key header value.
        result = Pattern.compile("(?i)(Api-Key\\s+)[A-Za-z0-9._\\-]+").matcher(result)
            .replaceAll("\$1<redacted>")
        // Pass 3 — /clientconfig/, /sub/ path tails and token query parameters.
        result = Pattern.compile("(/clientconfig/(?:lite/)?)[A-Za-z0-9._\\-]{8,}").matcher(result)
            .replaceAll("\$1<redacted>")
        result = Pattern.compile("(/sub/)[A-Za-z0-9._\\-]{8,}").matcher(result)
            .replaceAll("\$1<redacted>")
        // Only values of 8 or more characters are replaced, so short "t=" or "cpk=" values pass
        // through. "%" is allowed so URL-encoded tokens are covered.
        result = Pattern.compile("([?&](?:t|cpk)=)[A-Za-z0-9._%\\-]{8,}").matcher(result)
            .replaceAll("\$1<redacted>")
        return result
    }

    // Share targets tried in order before falling back to a chooser.
    private val shareTargetPackages = listOf("org.telegram.messenger", "org.telegram.messenger.web")

    @JvmStatic
    fun buildShareIntent(activity: MainActivity, file: File): Intent {
        // The file must lie under a path exposed by the provider with this authority, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.debugfiles", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            putExtra(Intent.EXTRA_TEXT, "Norvovo debug log · build bb364aac1 · @example_support")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        for (pkg in shareTargetPackages) {
            // The copy keeps the extras and the read grant. The first installed target wins.
            val direct = Intent(send).setPackage(pkg)
            if (activity.packageManager.queryIntentActivities(direct, 0).isNotEmpty()) {
                return direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        return Intent.createChooser(send, "Отправить логи").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
