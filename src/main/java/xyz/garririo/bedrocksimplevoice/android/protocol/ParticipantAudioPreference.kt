package xyz.garririo.bedrocksimplevoice.android.protocol

data class ParticipantAudioPreference(
    val playerKey: String,
    val volumePercent: Int = 100,
    val muted: Boolean = false
)
