package zm.hometownbakery.clockin

// ── Worker Profile ──────────────────────────────────────
data class WorkerProfile(
    val id: String,
    val empCode: String,
    val fullName: String,
    val role: String,
    val roles: List<String>,  // all assigned roles
    val shiftType: String,
    val branchId: String,
    val branchName: String,
    val status: String,
    val clockedIn: Boolean,
    val activeClockIn: String
)
