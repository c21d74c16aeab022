/*
 * Groups branch information, a pairedBy string and two integer staff counts into one immutable
 * value.
 */
package zm.hometownbakery.clockin

data class PairResponse(
    val branch: BranchInfo,
    val pairedBy: String,
    val onDutyCount: Int,
    val totalActiveStaff: Int,
)
