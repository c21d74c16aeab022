/*
 * Holds one punch entirely as strings: a key, branch, access code, PIN, action, note, device name
 * and client timestamp.
 */
package zm.hometownbakery.clockin

data class OfflinePunch(
    val idempotencyKey: String,
    val branchId: String,
    val accessCode: String,
    val pin: String,
    val action: String,
    val note: String,
    val deviceName: String,
    val clientTimestamp: String,
)
