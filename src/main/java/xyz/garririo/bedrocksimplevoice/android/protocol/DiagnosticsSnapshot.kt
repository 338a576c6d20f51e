/*
 * Immutable record of one moment of client diagnostics: connection phase, server identity,
 * authentication, codec settings, audio frame counters, jitter buffer state, audio route and
 * device service flags. Being a data class, a newer snapshot is made with copy() rather than by
 * changing fields.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

/**
 * Every parameter has a default, so DiagnosticsSnapshot() gives a disconnected baseline with
 * zeroed frame counters. The nullable fields (serverId, rttMs and the two last-error fields) start
 * as null until a value is set.
 */
data class DiagnosticsSnapshot(
    val connectionPhase: ConnectionPhase = ConnectionPhase.DISCONNECTED,
    val serverBaseUrl: String = "https://voice.example",
    val wsUrl: String = "",
    val originHeader: String = "",
    val serverName: String = "Bedrock Simple Voice",
    val serverVersion: String = "0.1.3",
    val serverBuildId: String = "",
    val relayMode: Boolean = true,
    val serverId: String? = null,
    val username: String = "",
    val authMode: String = "",
    val reconnectedWithSession: Boolean = false,
    val selectedProtocol: String = "bsv-v3",
    val microphoneProtocol: String = "bsv-v3",
    val opusBitrate: Int = 32000,
    val opusFec: Boolean = true,
    val opusPacketLossPercent: Int = 5,
    val rttMs: Long? = null,
    val qualityRating: ConnectionQualityRating = ConnectionQualityRating.UNKNOWN,
    val reconnectAttempts: Int = 0,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,

    val sentAudioFrames: Long = 0,
    val receivedAudioFrames: Long = 0,
    val decodeErrors: Long = 0,

    val jitterBuffer: JitterBufferSnapshot = JitterBufferSnapshot(),

    val selectedAudioRoute: AudioRouteType = AudioRouteType.SPEAKER,
    val batteryOptimizationIgnored: Boolean = false,
    val foregroundServiceRunning: Boolean = false,
)
