package zm.hometownbakery.clockin

// ── Branch Status ────────────────────────────────────────
data class StatusResponse(
    val branch: BranchInfo,
    val onDutyCount: Int,
    val onDuty: List<OnDutyWorker>,
    val recentLogs: List<AttendanceEntry>
)
