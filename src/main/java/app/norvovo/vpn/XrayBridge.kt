/*
 * Drives the Xray engine through one JSON request/response call: each request carries an API
 * version and method name, and each reply is read for its success, error and data fields. start,
 * stop and stopAndWait all ask the engine whether it is running before acting. A hash of the last
 * config that started successfully is kept, so an identical start is skipped and a different one
 * stops the old instance first. Failures come back as strings, and null means success.
 */
package app.norvovo.vpn

import android.util.Log
import libXray.LibXray
import org.json.JSONObject
import java.net.ServerSocket

/**
 * Thin Kotlin wrapper around the Go `libXray` engine.
 */
object XrayBridge {

    private const val TAG = "NorvovoVPN-Xray"

    private const val API_VERSION = 3

    private const val STOP_WAIT_MS = 4000L

    /**
     * Hash of the config from the last successful runXray. Null when it is unknown or stopped.
     * Volatile so readers on other threads see updates.
     */
    @Volatile
    private var runningFingerprint: String? = null

    init {
        try {
            // Runs once, when the object is first used. A failure is only logged, so later LibXray
            // calls may throw, and invoke turns that into null.
            System.loadLibrary("gojni")
        } catch (t: Throwable) {
            Log.e(TAG, "loadLibrary(gojni) failed: ${t.message}")
        }
    }

    private fun configFingerprint(configJSON: String): String {
        // Rolling hash that multiplies by 31 and adds each UTF-16 code unit, letting overflow
        // wrap. For "ab" it is (seed*31+97)*31+98. It is only compared for equality.
        var h = 1125899906842597L
        for (c in configJSON) h = (h * 31) + c.code
        return java.lang.Long.toHexString(h)
    }

    private fun invoke(methodName: String, requestJSON: String? = null): JSONObject? {
        val req = JSONObject()
            .put("apiVersion", API_VERSION)
            .put("method", methodName)
        if (requestJSON != null) req.put("payload", JSONObject(requestJSON))
        return try {
            JSONObject(LibXray.invoke(req.toString()))
        } catch (t: Throwable) {
            Log.w(TAG, "invoke($methodName) threw: ${t.message}")
            null
        }
    }

    /**
     * A missing success flag counts as failure, and an empty error becomes a generic message.
     */
    private fun errorOf(resp: JSONObject): String? =
        if (resp.optBoolean("success", false)) null
        else resp.optString("error").ifEmpty { "xray call failed" }

    fun isRunning(): Boolean {
        val resp = invoke("getXrayState") ?: return false
        if (!resp.optBoolean("success", false)) return false
        val data = resp.optJSONObject("data") ?: return false
        return data.optBoolean("running", false)
    }

    /**
     * Port 0 lets the OS choose. The socket closes before returning, so the port is only known to
     * be free at that moment.
     */
    fun pickFreePort(): Int = ServerSocket(0).use { it.localPort }

    fun start(datDir: String, configJSON: String): String? {
        val fingerprint = configFingerprint(configJSON)

        if (isRunning()) {
            val running = runningFingerprint
            if (running != null && running == fingerprint) return null
            Log.w(
                TAG,
                "start: running instance has ${if (running == null) "an unknown" else "a different"} config — " +
                    "stopping it before starting the new one",
            )
            // A null fingerprint is treated like a different one.
            val stopErr = stopAndWait(STOP_WAIT_MS)
            if (stopErr != null) return "runXray: could not stop the previous instance: $stopErr"
        }

        val req = JSONObject().put("datDir", datDir).put("xrayJson", configJSON).toString()
        val resp = invoke("runXray", req) ?: return "runXray: invoke returned null"
        val error = errorOf(resp)
        if (error == null) {
            runningFingerprint = fingerprint
        } else {
            Log.e(TAG, "start: runXray failed: $error")
        }
        return error
    }

    fun stop(): String? {
        if (!isRunning()) {
            runningFingerprint = null
            return null
        }
        val resp = invoke("stopXray") ?: return "stopXray: invoke returned null"
        val error = errorOf(resp)
        if (error == null) {
            runningFingerprint = null
        } else {
            Log.w(TAG, "stop: stopXray failed: $error")
        }
        return error
    }

    fun stopAndWait(timeoutMs: Long): String? {
        val stopErr = stop()
        if (stopErr != null) return stopErr

        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls every 100 ms, then checks once more after the deadline.
        while (System.currentTimeMillis() < deadline) {
            if (!isRunning()) return null
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                return "interrupted"
            }
        }
        return if (isRunning()) "still running after ${timeoutMs}ms" else null
    }

    fun version(): String {
        // Any failed or empty reply yields "unknown".
        val resp = invoke("xrayVersion") ?: return "unknown"
        if (!resp.optBoolean("success", false)) return "unknown"
        return resp.optJSONObject("data")?.optString("version")?.takeIf { it.isNotEmpty() } ?: "unknown"
    }
}
