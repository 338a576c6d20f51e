/*
 * Immutable snapshot of voice-group status; defaults leave it unavailable, ungrouped and with
 * empty member and directory lists.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class VoiceGroupState(
    val available: Boolean = false,
    val inGroup: Boolean = false,
    val currentGroup: GroupSummary? = null,
    val members: List<GroupMember> = emptyList(),
    val availableGroups: List<GroupDirectoryItem> = emptyList(),
)
