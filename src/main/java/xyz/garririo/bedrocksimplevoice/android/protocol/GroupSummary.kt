/*
 * Immutable group description like a directory entry, with a hidden flag and no current flag.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class GroupSummary(
    val id: String,
    val name: String,
    val hasPassword: Boolean = false,
    val persistent: Boolean = false,
    val hidden: Boolean = false,
    val type: GroupType = GroupType.OPEN,
    val memberCount: Int = 0,
)
