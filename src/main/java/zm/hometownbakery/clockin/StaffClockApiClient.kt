/*
 * Sends the staff clock requests (health check, device pairing, worker lookup, punch and branch
 * status) to the bakery server and turns the JSON replies into typed results. Every public method
 * goes through executeJson, which reads the cloud URL and then the local POS URL from ClockPrefs
 * and tries them in that order. The first endpoint that gives a final answer wins, and its label
 * is passed along as sourceLabel. The private parsers fill in defaults for missing fields, so a
 * successful reply with sparse JSON still gives complete objects.
 */
package zm.hometownbakery.clockin

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Holds no state of its own besides prefs, which is read again on every request, so a changed URL
 * takes effect on the next call. Calls block the calling thread: with both endpoints down, a punch
 * can wait up to its 10 s connect timeout plus its 10 s read timeout on each endpoint.
 */
class StaffClockApiClient(private val prefs: ClockPrefs) {

    /**
     * Builds the ordered list of endpoints: cloud first, then local. An empty setting is left out,
     * so with neither set the list is empty and executeJson fails at once.
     */
    private fun candidateEndpoints(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val cloud = prefs.cloudUrl
        val local = prefs.localPosUrl

        if (cloud.isNotEmpty()) out.add(cloud to "Cloud Online")
        // The local URL is skipped only when it matches the cloud URL ignoring case, so the same
        // server is not tried twice. A base that differs only by a trailing slash still counts as
        // a second endpoint.
        if (local.isNotEmpty() && !local.equals(cloud, true)) out.add(local to "Local POS Wi-Fi")

        return out
    }

    // Tries each endpoint in turn; 2xx and 4xx answers are final, anything else falls through to the next one.
    private fun executeJson(
        method: String,
        path: String,
        body: JSONObject? = null,
        timeoutMs: Int = 8000
    ): ApiResult<JSONObject> {
        val endpoints = candidateEndpoints()
        if (endpoints.isEmpty()) {
            return ApiResult(false, error = "No server URL configured.", isNetworkError = true)
        }

        // Holds the message from the most recent failed attempt, so the final network error
        // reports the last endpoint's problem.
        var lastError = "Unable to reach bakery server."
        for ((baseUrl, label) in endpoints) {
            var connection: HttpURLConnection? = null
            try {
                // The path is appended as-is, so a base URL ending in "/" produces a double slash.
                val url = URL("$baseUrl$path")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "HometownBakeryStaffClock/1.0")
                }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }
                // Kept outside the try so the finally block can disconnect it whether this attempt
                // returns, throws or falls through.
                connection = conn
                if (body != null) {
                    conn.outputStream.writer(Charsets.UTF_8).use {
                        it.write(body.toString())
                        it.flush()
                    }
                }

                val code = conn.responseCode
                // Error bodies come from errorStream, with inputStream as the fallback; a null
                // stream reads as empty text.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                val text = stream?.reader(Charsets.UTF_8)?.buffered()?.use { it.readText() }.orEmpty()
                // A body that is not a JSON object (empty, or an HTML error page) becomes an empty
                // JSONObject, so later optString calls return "" and never throw.
                val json = runCatching { if (text.trim().startsWith("{")) JSONObject(text) else JSONObject() }.getOrElse { JSONObject() }

                if (code in 200..299) {
                    return ApiResult(true, json, httpCode = code, sourceLabel = label)
                }

                // For example, a 503 with no "error" field gives "Server returned HTTP 503", is
                // remembered, and the loop moves on to the local endpoint.
                val err = json.optString("error").ifBlank { "Server returned HTTP $code" }
                lastError = err
                // A 4xx stops the loop: a 404 from the cloud returns at once and the local POS is
                // never tried. The result keeps the parsed body, the error text, the code and the
                // label.
                if (code in 400..499) {
                    return ApiResult(false, json, err, code, false, label)
                }
            } catch (e: Exception) {
                // Timeouts, refused connections and bad URLs end up here, and the next endpoint is
                // tried.
                lastError = e.message ?: "Connection failed ($label)"
            } finally {
                try {
                    connection?.disconnect()
                } catch (_: Exception) {
                }
            }
        }
        // Reached only when every endpoint threw or gave a non-2xx, non-4xx code.
        return ApiResult(false, error = lastError, isNetworkError = true)
    }

    fun testConnection(): ApiResult<String> {
        val res = executeJson("GET", "/api/health", timeoutMs = 6000)
        if (!res.ok) return ApiResult(false, error = res.error, isNetworkError = res.isNetworkError)
        // Any JSON value is stringified, so version 3 gives "Connected via Cloud Online (Sync
        // v3)". A missing version shows "live".
        val v = res.data?.opt("version")?.toString() ?: "live"
        return ApiResult(true, "Connected via ${res.sourceLabel} (Sync v$v)", sourceLabel = res.sourceLabel)
    }

    fun pairDevice(accessCode: String): ApiResult<PairResponse> {
        // Only pairing normalizes the code (" ab12 " becomes "AB12"). Lookup, punch and status
        // send the access code exactly as passed.
        val normalized = accessCode.trim().uppercase()
        val res = executeJson(
            "POST",
            "/api/staff/clock/pair",
            body = JSONObject().put("accessCode", normalized),
            timeoutMs = 9000
        )

        return if (res.ok && res.data != null) {
            val d = res.data
            // A 2xx without a branch object is still reported as a failure, and that result
            // carries no HTTP code.
            val b = d.optJSONObject("branch") ?: return ApiResult(false, error = "Invalid branch response from server.")
            val branch = BranchInfo(
                id = b.optString("id"),
                name = b.optString("name"),
                address = b.optString("address"),
                phone = b.optString("phone")
            )
            val out = PairResponse(
                branch = branch,
                pairedBy = d.optString("pairedBy", "branch_code"),
                onDutyCount = d.optInt("onDutyCount", 0),
                totalActiveStaff = d.optInt("totalActiveStaff", 0)
            )
            ApiResult(true, out, sourceLabel = res.sourceLabel)
        } else {
            ApiResult(false, error = res.error, httpCode = res.httpCode, isNetworkError = res.isNetworkError)
        }
    }

    fun lookupWorker(branchId: String, accessCode: String, pin: String): ApiResult<LookupResponse> {
        val res = executeJson(
            "POST",
            "/api/staff/clock/lookup",
            body = JSONObject()
                .put("branchId", branchId)
                .put("accessCode", accessCode)
                .put("pin", pin),
            timeoutMs = 8000
        )
        return if (res.ok && res.data != null) {
            val d = res.data
            // A reply without an employee object fails even though the HTTP status was 2xx.
            val e = d.optJSONObject("employee") ?: return ApiResult(false, error = "Worker profile missing from server response.")
            val worker = parseWorker(e)
            val recent = parseAttendanceList(d)
            ApiResult(true, LookupResponse(worker, recent), sourceLabel = res.sourceLabel)
        } else {
            ApiResult(false, error = res.error, httpCode = res.httpCode, isNetworkError = res.isNetworkError)
        }
    }

    fun punch(
        branchId: String,
        accessCode: String,
        pin: String,
        action: String,
        note: String,
        deviceName: String,
        clientTimestamp: String,
        idempotencyKey: String
    ): ApiResult<PunchResponse> {
        val res = executeJson(
            "POST",
            "/api/staff/clock/punch",
            body = JSONObject()
                .put("branchId", branchId)
                .put("accessCode", accessCode)
                .put("pin", pin)
                .put("action", action)
                .put("note", note)
                .put("deviceName", deviceName)
                .put("clientTimestamp", clientTimestamp)
                .put("idempotencyKey", idempotencyKey),
            timeoutMs = 10000
        )
        return if (res.ok && res.data != null) {
            val d = res.data
            // The employee object is required, while attendance is optional and stays null when it
            // is absent.
            val emp = d.optJSONObject("employee") ?: return ApiResult(false, error = "Invalid punch response.")
            val attendance = d.optJSONObject("attendance")?.let(::parseAttendance)
            val out = PunchResponse(
                action = d.optString("action", "clocked_in"),
                duplicate = d.optBoolean("duplicate", false),
                employee = parseWorker(emp),
                attendance = attendance,
                onDutyCount = d.optInt("onDutyCount", 0),
                message = d.optString("message", "Attendance updated")
            )
            ApiResult(true, out, sourceLabel = res.sourceLabel)
        } else {
            ApiResult(false, error = res.error, httpCode = res.httpCode, isNetworkError = res.isNetworkError)
        }
    }

    fun fetchStatus(branchId: String, accessCode: String): ApiResult<StatusResponse> {
        val res = executeJson(
            "POST",
            "/api/staff/clock/status",
            body = JSONObject().put("branchId", branchId).put("accessCode", accessCode),
            timeoutMs = 8000
        )
        return if (res.ok && res.data != null) {
            val d = res.data
            val b = d.optJSONObject("branch")
            // Without a branch object, the id falls back to the requested branchId and the name to
            // the stored branch name. If the object is present but lacks a key, optString gives ""
            // instead.
            val branch = BranchInfo(
                id = b?.optString("id") ?: branchId,
                name = b?.optString("name") ?: prefs.branchName,
                address = b?.optString("address").orEmpty(),
                phone = b?.optString("phone").orEmpty()
            )
            val onDutyList = mutableListOf<OnDutyWorker>()
            d.optJSONArray("onDuty")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Array entries that are not objects are skipped, not treated as errors.
                    val o = arr.optJSONObject(i) ?: continue
                    onDutyList.add(
                        OnDutyWorker(
                            id = o.optString("id"),
                            empCode = o.optString("empCode"),
                            fullName = o.optString("fullName"),
                            role = o.optString("role"),
                            shiftType = o.optString("shiftType", "Morning"),
                            clockIn = o.optString("clockIn")
                        )
                    )
                }
            }
            val out = StatusResponse(
                branch = branch,
                onDutyCount = d.optInt("onDutyCount", onDutyList.size),
                onDuty = onDutyList,
                recentLogs = parseAttendanceList(d)
            )
            ApiResult(true, out, sourceLabel = res.sourceLabel)
        } else {
            ApiResult(false, error = res.error, httpCode = res.httpCode, isNetworkError = res.isNetworkError)
        }
    }

    private fun parseWorker(o: JSONObject): WorkerProfile {
        val rolesRaw = o.optJSONArray("roles")
        val roles = mutableListOf<String>()
        if (rolesRaw != null) {
            for (i in 0 until rolesRaw.length()) {
                val r = rolesRaw.optString(i).trim()
                if (r.isNotEmpty()) roles.add(r)
            }
        }
        // An explicit "role" wins, then the first non-blank roles entry, then "Staff". For
        // example, roles [" Baker ", ""] with no role gives role "Baker" and roles ["Baker"].
        val primaryRole = o.optString("role", roles.firstOrNull() ?: "Staff")
        return WorkerProfile(
            id = o.optString("id"),
            empCode = o.optString("empCode"),
            fullName = o.optString("fullName"),
            role = primaryRole,
            roles = if (roles.isEmpty()) listOf(primaryRole) else roles,
            shiftType = o.optString("shiftType", "Morning"),
            branchId = o.optString("branchId"),
            branchName = o.optString("branchName"),
            status = o.optString("status", "active"),
            clockedIn = o.optBoolean("clockedIn", false),
            activeClockIn = o.optString("activeClockIn")
        )
    }

    private fun parseAttendanceList(root: JSONObject): List<AttendanceEntry> {
        val list = mutableListOf<AttendanceEntry>()
        // A missing recentLogs array gives an empty list. Non-object entries are dropped, so the
        // list can be shorter than the array.
        val arr = root.optJSONArray("recentLogs") ?: return list
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(parseAttendance(o))
        }
        return list
    }

    private fun parseAttendance(o: JSONObject): AttendanceEntry {
        // Missing fields default to "" for text, 0.0 for hoursWorked and "completed" for status.
        return AttendanceEntry(
            id = o.optString("id"),
            employeeId = o.optString("employeeId"),
            employeeName = o.optString("employeeName"),
            clockIn = o.optString("clockIn"),
            clockOut = o.optString("clockOut"),
            hoursWorked = o.optDouble("hoursWorked", 0.0),
            status = o.optString("status", "completed"),
            note = o.optString("note")
        )
    }
}
