/*
 * Bundles one worker profile with a list of attendance entries into a single immutable value.
 */
package zm.hometownbakery.clockin

data class LookupResponse(
    val employee: WorkerProfile,
    val recentLogs: List<AttendanceEntry>,
)
