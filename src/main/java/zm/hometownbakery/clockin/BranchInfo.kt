/*
 * Plain value holding a branch's id, name, address and phone number.
 */
package zm.hometownbakery.clockin

data class BranchInfo(
    val id: String,
    val name: String,
    val address: String,
    val phone: String
)
