/*
 * Immutable value for one listed group; every field except id and name has a default, such as type
 * OPEN.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class GroupDirectoryItem(
    val id: String,
    val name: String,
    val hasPassword: Boolean = false,
    val persistent: Boolean = false,
    val type: GroupType = GroupType.OPEN,
    val memberCount: Int = 0,
    val current: Boolean = false,
)
