/*
 * Holds one audio route's id, display name, kind and selection flag, which defaults to unselected.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class AudioRouteDevice(
    val id: String,
    val name: String,
    val type: AudioRouteType,
    val isSelected: Boolean = false
)
