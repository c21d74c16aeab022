/*
 * Keeps the clock's settings, branch pairing and pending offline punches in one private
 * SharedPreferences file. Each property setter normalizes its input before storing it: URLs go
 * through normalizeUrl, text is trimmed and the access code is uppercased. The offline queue is
 * stored as one JSON array string. Every change to the queue reads the whole list, changes it and
 * writes it back. Entries are keyed by idempotencyKey, so enqueueing the same punch twice keeps
 * one copy.
 */
package zm.hometownbakery.clockin

import android.content.Context
import android.os.Build

import org.json.JSONArray
import org.json.JSONObject

class ClockPrefs(context: Context) {
    /**
     * Every write below uses apply(), so the new value is visible in memory at once while the disk
     * write finishes in the background.
     */
    private val prefs = context.getSharedPreferences("hometown_staff_clock_v1", Context.MODE_PRIVATE)

    /**
     * Both get and set pass through normalizeUrl, and a blank value stores the default instead of
     * an empty string.
     */
    var cloudUrl: String
        get() = normalizeUrl(prefs.getString("cloud_url", DEFAULT_CLOUD_URL) ?: DEFAULT_CLOUD_URL)
        set(value) = prefs.edit().putString("cloud_url", normalizeUrl(value.ifBlank { DEFAULT_CLOUD_URL })).apply()

    /**
     * There is no default here: blank input is stored and read back as an empty string.
     */
    var localPosUrl: String
        get() = normalizeUrl(prefs.getString("local_pos_url", "") ?: "")
        set(value) = prefs.edit().putString("local_pos_url", normalizeUrl(value)).apply()

    var branchId: String
        get() = prefs.getString("branch_id", "") ?: ""
        set(value) = prefs.edit().putString("branch_id", value.trim()).apply()

    var branchName: String
        get() = prefs.getString("branch_name", "") ?: ""
        set(value) = prefs.edit().putString("branch_name", value.trim()).apply()

    var branchAddress: String
        get() = prefs.getString("branch_address", "") ?: ""
        set(value) = prefs.edit().putString("branch_address", value.trim()).apply()

    /**
     * Stored trimmed and uppercased, so " ab12 " is kept as "AB12".
     */
    var accessCode: String
        get() = prefs.getString("access_code", "") ?: ""
        set(value) = prefs.edit().putString("access_code", value.trim().uppercase()).apply()

    /**
     * User-set names are trimmed and cut to 60 characters, while the derived fallback in the
     * getter is cut to 48.
     */
    var deviceName: String
        get() {
            val saved = prefs.getString("device_name", "")?.trim().orEmpty()
            if (saved.isNotEmpty()) return saved
            // Manufacturer plus model is used when nothing is saved; the fixed label applies only
            // when both are blank.
            val fallback = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            return if (fallback.isNotEmpty()) fallback.take(48) else "Android Staff Clock"
        }
        set(value) = prefs.edit().putString("device_name", value.trim().take(60)).apply()

    /**
     * These three toggles read as true until they are explicitly set to false.
     */
    var autoVerifyFourDigits: Boolean
        get() = prefs.getBoolean("auto_verify_4", true)
        set(value) = prefs.edit().putBoolean("auto_verify_4", value).apply()

    var kioskAutoReset: Boolean
        get() = prefs.getBoolean("kiosk_auto_reset", true)
        set(value) = prefs.edit().putBoolean("kiosk_auto_reset", value).apply()

    var soundAndVibrate: Boolean
        get() = prefs.getBoolean("sound_vibrate", true)
        set(value) = prefs.edit().putBoolean("sound_vibrate", value).apply()

    /**
     * Only branch id and access code decide pairing; name and address are not checked.
     */
    val isPaired: Boolean get() = branchId.isNotEmpty() && accessCode.isNotEmpty()

    /**
     * All four pairing fields go through one editor, so they are applied together, with the same
     * trimming and uppercasing as the single setters.
     */
    fun savePairedBranch(id: String, name: String, address: String, code: String) {
        prefs.edit()
            .putString("branch_id", id.trim())
            .putString("branch_name", name.trim())
            .putString("branch_address", address.trim())
            .putString("access_code", code.trim().uppercase())
            .apply()
    }

    /**
     * Removes only the pairing keys; URLs, device name, toggles and the offline queue are kept.
     */
    fun clearPairing() {
        prefs.edit()
            .remove("branch_id")
            .remove("branch_name")
            .remove("branch_address")
            .remove("access_code")
            .apply()
    }

    fun getOfflineQueue(): List<OfflinePunch> {
        // An absent key reads as "[]", which decodes to an empty list.
        val raw = prefs.getString("offline_punch_queue", "[]") ?: "[]"
        val out = mutableListOf<OfflinePunch>()
        return try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole read.
                val o = arr.optJSONObject(i) ?: continue
                // Missing fields become empty strings, except action, which defaults to toggle,
                // and deviceName, which falls back to this device's current name.
                out += OfflinePunch(
                    idempotencyKey = o.optString("idempotencyKey"),
                    branchId = o.optString("branchId"),
                    accessCode = o.optString("accessCode"),
                    pin = o.optString("pin"),
                    action = o.optString("action", "toggle"),
                    note = o.optString("note"),
                    deviceName = o.optString("deviceName", deviceName),
                    clientTimestamp = o.optString("clientTimestamp")
                )
            }
            out
        } catch (_: Exception) {
            // When the stored text fails to parse as an array, the list returned is empty rather
            // than an exception.
            out
        }
    }

    fun enqueueOfflinePunch(punch: OfflinePunch) {
        val current = getOfflineQueue().toMutableList()
        // A repeated idempotency key is ignored, so retrying the same punch leaves a single entry.
        if (current.any { it.idempotencyKey == punch.idempotencyKey }) return
        current += punch
        saveOfflineQueue(current)
    }

    fun removeOfflinePunch(idempotencyKey: String) {
        // Drops every entry with this key; an unknown key rewrites the queue unchanged.
        saveOfflineQueue(getOfflineQueue().filter { it.idempotencyKey != idempotencyKey })
    }

    /**
     * Writes the same key names that getOfflineQueue reads, so every punch survives a round trip
     * intact.
     */
    private fun saveOfflineQueue(items: List<OfflinePunch>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("idempotencyKey", it.idempotencyKey)
                    .put("branchId", it.branchId)
                    .put("accessCode", it.accessCode)
                    .put("pin", it.pin)
                    .put("action", it.action)
                    .put("note", it.note)
                    .put("deviceName", it.deviceName)
                    .put("clientTimestamp", it.clientTimestamp)
            )
        }
        prefs.edit().putString("offline_punch_queue", arr.toString()).apply()
    }

    companion object {
        const val DEFAULT_CLOUD_URL = "https://staff-clock.example"

        fun normalizeUrl(raw: String): String {
            var value = raw.trim().removeSuffix("/")
            // Empty input stays empty instead of becoming a bare scheme.
            if (value.isEmpty()) return ""
            if (!value.startsWith("http://", true) && !value.startsWith("https://", true)) {
                value = "http://$value"
            }
            return value
        }
    }
}
