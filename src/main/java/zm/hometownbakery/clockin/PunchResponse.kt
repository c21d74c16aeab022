/*
 * Reports a punch result: action, duplicate flag, worker profile, an attendance entry that may be
 * null, a count and a message.
 */
package zm.hometownbakery.clockin

data class PunchResponse(
    val action: String,
    val duplicate: Boolean,
    val employee: WorkerProfile,
    val attendance: AttendanceEntry?,
    val onDutyCount: Int,
    val message: String,
)
