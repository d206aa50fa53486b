/*
 * Decides whether this device holds a PRO license by checking a signed token stored in shared
 * preferences against an embedded EC public key, and refreshes that token from a license server.
 * check registers the device hash and activation code, then asks for status: an approved license
 * that passes verifyLicense is stored, a refund clears storage, and network failures fall back to
 * the stored token. A suppression flag keeps the device free until a caller passes
 * allowServerReactivation. Network work runs on one background executor, so most callbacks arrive
 * on that thread.
 */
package com.tellavo.rokid.intervalrecorder

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * ActivationManager uses a per-device signed license verified against a bundled public key.
 * If verification fails for any reason, the device stays FREE.
 */
class ActivationManager(private val context: Context) {
    data class Result(val activated: Boolean, val code: String, val online: Boolean, val message: String)

    /**
     * Holds the license token and the suppression flag, which both cachedActivated and check read.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A single thread runs queued checks one after another in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Hashes the ANDROID_ID with a fixed prefix into 64 lowercase hex characters; a missing or
     * blank id falls back to a constant, and lazy computes the hash once per instance.
     */
    val deviceHash: String by lazy {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() } ?: "unknown"
        sha256("smartcam|$id")
    }
    /**
     * Takes the first ten hex characters, uppercased, split five and five: a hash starting
     * "3fa9c01b7e" gives "SC-3FA9C-01B7E".
     */
    val activationCode: String get() {
        val x = deviceHash.take(10).uppercase()
        return "SC-${x.take(5)}-${x.drop(5)}"
    }

    /**
     * While suppression is set this returns false even if a valid token is stored; otherwise the
     * stored token is re-verified on every call.
     */
    fun cachedActivated(): Boolean {
        if (prefs.getBoolean(KEY_SUPPRESS_AUTO_REACTIVATION, false)) return false
        val token = prefs.getString(KEY_LICENSE, null) ?: return false
        return verifyLicense(token)
    }

    /**
     * The callback runs on the caller's thread only for the early suppressed return; every other
     * path delivers it from the io thread.
     */
    fun check(allowServerReactivation: Boolean = false, callback: (Result) -> Unit) {
        // Free mode is sticky: without allowServerReactivation a stored suppression keeps the device FREE.
        if (!allowServerReactivation && prefs.getBoolean(KEY_SUPPRESS_AUTO_REACTIVATION, false)) {
            callback(Result(false, activationCode, false, "FREE MODE · open PRO to restore"))
            return
        }
        if (allowServerReactivation) {
            // Clearing the flag here, before the task runs, means the later checks inside the task
            // see no suppression.
            prefs.edit().remove(KEY_SUPPRESS_AUTO_REACTIVATION).apply()
        }
        io.execute {
            val result = try {
                val payload = JSONObject()
                    .put("deviceHash", deviceHash)
                    .put("code", activationCode)
                val (regCode, _) = postJson(REGISTER_URL, payload)
                // A failed registration skips the status query and reports whatever
                // cachedActivated returns.
                if (regCode !in 200..299) return@execute callback(Result(cachedActivated(), activationCode, true, "Could not register · check Wi-Fi"))
                // STATUS_URL already ends with "?", so the two encoded parameters are appended
                // directly.
                val (statusCode, body) = getJson(STATUS_URL + "code=" + java.net.URLEncoder.encode(activationCode, "UTF-8") + "&deviceHash=" + java.net.URLEncoder.encode(deviceHash, "UTF-8"))
                // A status body that is not JSON throws and lands in the catch branch, which marks
                // the result offline.
                val approved = statusCode in 200..299 && body.optString("status") == "approved"
                val license = body.optString("license", "")
                // The server's token is verified before it is stored, so a token that fails the
                // signature or payload checks falls through to the cached-license branch.
                if (approved && license.isNotBlank() && verifyLicense(license)) {
                    // Re-reads the flag after the network round, so a suppression stored while the
                    // request was in flight still keeps the device free.
                    if (!allowServerReactivation && prefs.getBoolean(KEY_SUPPRESS_AUTO_REACTIVATION, false)) {
                        Result(false, activationCode, true, "FREE MODE · open PRO to restore")
                    } else {
                        prefs.edit().putString(KEY_LICENSE, license).remove(KEY_SUPPRESS_AUTO_REACTIVATION).apply()
                        Result(true, activationCode, true, "PRO ACTIVATED")
                    }
                } else if (statusCode in 200..299 && body.optString("status") == "refunded") {
                    // The server confirmed a refund: clear the local license.
                    prefs.edit().remove(KEY_LICENSE).remove(KEY_SUPPRESS_AUTO_REACTIVATION).commit()
                    Result(false, activationCode, true, "License refunded · purchase again")
                } else if (cachedActivated()) {
                    // A locally verified license stays active whatever other status the server reports.
                    Result(true, activationCode, true, "PRO ACTIVATED")
                } else {
                    // Reached when the server reports neither approval nor refund and no valid
                    // token is stored locally.
                    Result(false, activationCode, true, "Waiting for approval")
                }
            } catch (_: Throwable) {
                // Any exception, whether from the network, JSON parsing or URL encoding, falls
                // back to the stored token.
                val cached = cachedActivated()
                Result(cached, activationCode, false, if (cached) "PRO ACTIVATED · offline" else "Can’t connect · check Wi-Fi")
            }
            callback(result)
        }
    }

    /**
     * A license is two URL-safe, unpadded Base64 segments joined by a dot: the payload bytes and a
     * signature over exactly those bytes. The payload is parsed only after the signature checks
     * out. It must then carry version 1, product "smartcam-pro", this device's hash and perpetual
     * true. Any decode, key or JSON error returns false.
     */
    private fun verifyLicense(license: String): Boolean { return try {
        val parts = license.split('.')
        if (parts.size != 2) return false
        val payloadBytes = Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val sig = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(payloadBytes)
        if (!verifier.verify(sig)) return false
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        payload.optInt("version") == 1 &&
            payload.optString("product") == "smartcam-pro" &&
            payload.optString("device") == deviceHash &&
            payload.optBoolean("perpetual", false)
    } catch (_: Throwable) { false } }

    /**
     * The body is written first; reading responseCode inside response completes the exchange.
     */
    private fun postJson(url: String, payload: JSONObject): Pair<Int, JSONObject> {
        val con = open(url, "POST")
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        con.doOutput = true
        con.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        return response(con)
    }
    private fun getJson(url: String) = response(open(url, "GET"))
    private fun response(con: HttpURLConnection): Pair<Int, JSONObject> {
        val code = con.responseCode
        // Error bodies come from errorStream, which can be null, giving an empty object.
        val stream = if (code in 200..299) con.inputStream else con.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        con.disconnect()
        // A blank body becomes an empty JSONObject, so the optString lookups return "" instead of
        // failing.
        return code to (if (text.isBlank()) JSONObject() else JSONObject(text))
    }
    private fun open(url: String, method: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        // Five-second connect and read timeouts bound how long a check holds the io thread; a
        // timeout throws into check's catch branch.
        requestMethod = method; connectTimeout = 5000; readTimeout = 5000; useCaches = false
    }
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
    companion object {
        const val ACTIVATION_SITE = "https://license-server.example"
        private const val PREFS = "smartcam_license"
        private const val KEY_LICENSE = "pro_license"
        // When set, a server approval does not re-activate PRO unless re-activation is explicitly allowed.
        private const val KEY_SUPPRESS_AUTO_REACTIVATION = "suppress_auto_reactivation"
        private const val PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqRz5tpicszWBFinzyPr4aiEQIinYo3kzE5xYV/HWBrd0uOuAyWBGYEQvqUZjz0TM9fiQTmjmUOgR38W2U+OwIQ=="
        // A run may point the check at another site through the JVM setting smartcam.activation.site.
        private val SITE get() = System.getProperty("smartcam.activation.site") ?: ACTIVATION_SITE
        /**
         * These are getters, so a changed system property takes effect on the next check.
         */
        private val REGISTER_URL get() = "$SITE/api/device/register"
        private val STATUS_URL get() = "$SITE/api/license/status?"
    }
}
