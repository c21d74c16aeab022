/*
 * Describes one worker by id, code, name, role, shift type and clock-in time, all as strings.
 */
package zm.hometownbakery.clockin

data class OnDutyWorker(
    val id: String,
    val empCode: String,
    val fullName: String,
    val role: String,
    val shiftType: String,
    val clockIn: String,
)
