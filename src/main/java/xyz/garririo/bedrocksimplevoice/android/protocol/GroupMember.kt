/*
 * Immutable member record where only name is required and uuid may be null.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class GroupMember(
    val uuid: String? = null,
    val name: String,
    val self: Boolean = false,
    val speaking: Boolean = false,
    val connected: Boolean = true,
)
