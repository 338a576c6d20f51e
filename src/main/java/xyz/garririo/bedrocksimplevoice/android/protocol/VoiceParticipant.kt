/*
 * Immutable per-player voice record identified by playerKey; defaults describe a connected,
 * silent, unmuted participant at full local volume of 100 percent.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class VoiceParticipant(
    val playerKey: String,
    val username: String,
    val uuid: String? = null,
    val sourceId: Long = 0L,
    val connected: Boolean = true,
    val speaking: Boolean = false,
    val micMuted: Boolean = false,
    val outputMuted: Boolean = false,
    val groupName: String? = null,
    val localVolumePercent: Int = 100,
    val localMuted: Boolean = false,
)
