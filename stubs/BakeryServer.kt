/*
 * Stand-in for the bakery server, which can't be had here: a small working replacement on
 * 127.0.0.1 for the five calls that StaffClockApiClient makes (health, pair, lookup, punch and
 * status). Branches and staff come from a seed file (stubs/seed.json); shifts and the replies seen
 * per idempotency key live in memory while it runs. Rejections are 4xx replies with an "error"
 * text, which the client treats as final.
 */
package bakeryserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class BakeryServer(seed: JSONObject) {
    private class Reject(val code: Int, message: String) : Exception(message)

    private val syncVersion = seed.optInt("syncVersion", 1)
    val branches = seed.getJSONArray("branches").objects()
    val staff = seed.getJSONArray("staff").objects()
    // Every shift ever opened, oldest first; an open shift has an empty clockOut.
    private val attendance = mutableListOf<JSONObject>()
    // The first reply given for each idempotency key, sent again for a repeated punch.
    private val replies = HashMap<String, String>()

    /** Serves on 127.0.0.1 at the given port (0 picks a free one) until stop() is called. */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/") { handle(it) }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            val text = ex.requestBody.reader(Charsets.UTF_8).readText()
            200 to route(ex.requestURI.path, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Reject) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(path: String, body: JSONObject): JSONObject = when (path) {
        "/api/health" -> JSONObject().put("status", "ok").put("version", syncVersion)
        "/api/staff/clock/pair" -> pair(body)
        "/api/staff/clock/lookup" -> lookup(body)
        "/api/staff/clock/punch" -> punch(body)
        "/api/staff/clock/status" -> status(body)
        else -> throw Reject(404, "No such endpoint: $path")
    }

    private fun pair(body: JSONObject): JSONObject {
        val code = body.optString("accessCode").trim()
        val branch = branches.firstOrNull { it.getString("accessCode") == code }
            ?: throw Reject(404, "Unknown Branch Access Code.")
        val id = branch.getString("id")
        return JSONObject()
            .put("branch", branchJson(branch))
            .put("pairedBy", "branch_code")
            .put("onDutyCount", openShifts(id).size)
            .put("totalActiveStaff", staff.count { it.getString("branchId") == id && it.getString("status") == "active" })
    }

    private fun lookup(body: JSONObject): JSONObject {
        val worker = workerFor(branchFor(body), body)
        val logs = attendance.filter { it.getString("employeeId") == worker.getString("id") }.asReversed().take(10)
        return JSONObject().put("employee", profile(worker)).put("recentLogs", JSONArray(logs))
    }

    private fun punch(body: JSONObject): JSONObject {
        val key = body.optString("idempotencyKey")
        replies[key]?.let { return JSONObject(it).put("duplicate", true) }
        val branch = branchFor(body)
        val worker = workerFor(branch, body)
        val name = worker.getString("fullName")
        val open = openShift(worker)
        val clockIn = when (body.optString("action")) {
            "in" -> true
            "out" -> false
            else -> open == null
        }
        // The time the punch was made on the device, so a replayed offline punch keeps it.
        val at = runCatching { Instant.parse(body.optString("clientTimestamp")) }.getOrElse { Instant.now() }
        val note = body.optString("note").trim()
        val record = if (clockIn) {
            if (open != null) throw Reject(409, "$name is already clocked in.")
            val status = worker.getString("status")
            if (status != "active") throw Reject(403, "$name's account is $status: clock-in is not allowed.")
            JSONObject()
                .put("id", "ATT-${attendance.size + 1}")
                .put("employeeId", worker.getString("id"))
                .put("employeeName", name)
                .put("branchId", branch.getString("id"))
                .put("clockIn", at.toString())
                .put("clockOut", "")
                .put("hoursWorked", 0.0)
                .put("status", "clocked_in")
                .put("note", note)
                .put("deviceName", body.optString("deviceName"))
                .also { attendance += it }
        } else {
            open ?: throw Reject(409, "$name is not clocked in.")
            val millis = at.toEpochMilli() - Instant.parse(open.getString("clockIn")).toEpochMilli()
            open.put("clockOut", at.toString())
                .put("hoursWorked", Math.round(maxOf(0L, millis) / 36000.0) / 100.0)
                .put("status", "completed")
            if (note.isNotEmpty()) open.put("note", note)
            open
        }
        val reply = JSONObject()
            .put("action", if (clockIn) "clocked_in" else "clocked_out")
            .put("duplicate", false)
            .put("employee", profile(worker))
            .put("attendance", record)
            .put("onDutyCount", openShifts(branch.getString("id")).size)
            .put("message", "$name clocked ${if (clockIn) "in" else "out"} at ${branch.getString("name")}")
        if (key.isNotEmpty()) replies[key] = reply.toString()
        return reply
    }

    private fun status(body: JSONObject): JSONObject {
        val branch = branchFor(body)
        val id = branch.getString("id")
        val onDuty = openShifts(id).map { shift ->
            val worker = staff.first { it.getString("id") == shift.getString("employeeId") }
            JSONObject()
                .put("id", worker.getString("id"))
                .put("empCode", worker.getString("empCode"))
                .put("fullName", worker.getString("fullName"))
                .put("role", worker.getJSONArray("roles").optString(0))
                .put("shiftType", worker.getString("shiftType"))
                .put("clockIn", shift.getString("clockIn"))
        }
        return JSONObject()
            .put("branch", branchJson(branch))
            .put("onDutyCount", onDuty.size)
            .put("onDuty", JSONArray(onDuty))
            .put("recentLogs", JSONArray(attendance.filter { it.getString("branchId") == id }.asReversed().take(20)))
    }

    private fun branchFor(body: JSONObject): JSONObject = branches.firstOrNull {
        it.getString("id") == body.optString("branchId") && it.getString("accessCode") == body.optString("accessCode")
    } ?: throw Reject(403, "This device's branch code is no longer valid.")

    private fun workerFor(branch: JSONObject, body: JSONObject): JSONObject = staff.firstOrNull {
        it.getString("branchId") == branch.getString("id") && it.getString("pin") == body.optString("pin")
    } ?: throw Reject(404, "Invalid Staff PIN")

    private fun openShift(worker: JSONObject) =
        attendance.lastOrNull { it.getString("employeeId") == worker.getString("id") && it.getString("clockOut").isEmpty() }

    private fun openShifts(branchId: String) =
        attendance.filter { it.getString("branchId") == branchId && it.getString("clockOut").isEmpty() }

    private fun branchJson(b: JSONObject) = JSONObject()
        .put("id", b.getString("id"))
        .put("name", b.getString("name"))
        .put("address", b.getString("address"))
        .put("phone", b.getString("phone"))

    private fun profile(worker: JSONObject): JSONObject {
        val open = openShift(worker)
        val roles = worker.getJSONArray("roles")
        return JSONObject()
            .put("id", worker.getString("id"))
            .put("empCode", worker.getString("empCode"))
            .put("fullName", worker.getString("fullName"))
            .put("role", roles.optString(0))
            .put("roles", roles)
            .put("shiftType", worker.getString("shiftType"))
            .put("branchId", worker.getString("branchId"))
            .put("branchName", branches.first { it.getString("id") == worker.getString("branchId") }.getString("name"))
            .put("status", worker.getString("status"))
            .put("clockedIn", open != null)
            .put("activeClockIn", open?.getString("clockIn") ?: "")
    }

    companion object {
        fun fromFile(path: String = "stubs/seed.json") = BakeryServer(JSONObject(File(path).readText()))

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

        /** Starts alone: port (default 8787) and seed path as arguments; prints its URL and codes. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = if (args.size > 1) fromFile(args[1]) else fromFile()
            val http = server.start(args.getOrNull(0)?.toInt() ?: 8787)
            println("Bakery server stand-in at http://127.0.0.1:${http.address.port}")
            for (b in server.branches) {
                println("  ${b.getString("name")}: access code ${b.getString("accessCode")}")
                server.staff.filter { it.getString("branchId") == b.getString("id") }.forEach {
                    println("    PIN ${it.getString("pin")}  ${it.getString("fullName")} (${it.getString("status")})")
                }
            }
        }
    }
}
