/*
 * Immutable record of one employee's shift: clock times, hours worked, status and note.
 */
package zm.hometownbakery.clockin

data class AttendanceEntry(
    val id: String,
    val employeeId: String,
    val employeeName: String,
    val clockIn: String,
    val clockOut: String,
    val hoursWorked: Double,
    val status: String,
    val note: String
)
