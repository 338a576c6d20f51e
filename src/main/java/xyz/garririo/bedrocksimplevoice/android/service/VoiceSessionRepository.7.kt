package xyz.garririo.bedrocksimplevoice.android.service

import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteDevice
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteType
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionQualityRating
import xyz.garririo.bedrocksimplevoice.android.protocol.DiagnosticsSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedServerProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceGroupState
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode
import xyz.garririo.bedrocksimplevoice.android.protocol.WebChatMessage

/**
 * Receives BsvWebSocketClient callbacks through its Listener interface. VoiceUiState is a plain
 * class, not a data class, so it has no copy() and compares by reference. Any update must build a
 * new instance and pass along every field it keeps, or that field silently falls back to its
 * default. A default instance is a disconnected state with no active or saved session, no
 * participants, chat or audio routes, voice activation as the transmit mode, and the speaker as
 * the route. vadThresholdPercent (15) and sensitivity (0.25f) are separate fields, and nothing
 * here keeps them in step.
 */
class VoiceSessionRepository : BsvWebSocketClient.Listener {

    // Read-only snapshot of connection, audio, group, chat and diagnostics values for the UI.
    class VoiceUiState(
        val phase: ConnectionPhase = ConnectionPhase.DISCONNECTED,
        val hasActiveVoiceSession: Boolean = false,
        val statusMessage: String? = null,
        val lastErrorCode: String? = null,
        val serverBaseUrl: String = "https://voice.example",
        val serverId: String = "",
        val serverName: String = "Bedrock Simple Voice",
        val customServerName: String = "",
        val serverVersion: String = "0.1.3",
        val serverBuildId: String = "",
        val relayMode: Boolean = true,
        val legacyPasswordEnabled: Boolean = false,
        val webChatEnabled: Boolean = false,
        val username: String = "",
        val authMode: String = "",
        val reconnectedWithSession: Boolean = false,
        val savedSession: SavedVoiceSession? = null,
        val savedSessions: List<SavedVoiceSession> = emptyList(),
        val savedServers: List<SavedServerProfile> = emptyList(),
        val autoJoinSavedServers: Boolean = true,
        val onboardingCompleted: Boolean = false,
        val language: String = "de",
        val micMuted: Boolean = false,
        val outputMuted: Boolean = false,
        val adminMuted: Boolean = false,
        val localSpeaking: Boolean = false,
        val isReceivingAudio: Boolean = false,
        val micLevelPercent: Int = 0,
        val vadThresholdPercent: Int = 15,
        val transmitMode: TransmitMode = TransmitMode.VOICE_ACTIVATION,
        val pushToTalkPressed: Boolean = false,
        val voiceProfile: VoiceProfile = VoiceProfile.NORMAL,
        val sensitivity: Float = 0.25f,
        val masterVolumePercent: Int = 100,
        val voiceRange: VoiceRangeMode = VoiceRangeMode.NORMAL,
        val autoReconnect: Boolean = true,
        val hardwareAec: Boolean = true,
        val hardwareNs: Boolean = true,
        val hardwareAgc: Boolean = false,
        val availableAudioRoutes: List<AudioRouteDevice> = emptyList(),
        val selectedAudioRoute: AudioRouteType = AudioRouteType.SPEAKER,
        val participants: List<VoiceParticipant> = emptyList(),
        val groupState: VoiceGroupState = VoiceGroupState(),
        val groupFeedbackMessage: String? = null,
        val groupFeedbackSuccess: Boolean = true,
        val chatMessages: List<WebChatMessage> = emptyList(),
        val rttMs: Long? = null,
        val connectionQuality: ConnectionQualityRating = ConnectionQualityRating.UNKNOWN,
        val reconnectAttempt: Int = 0,
        val selectedProtocol: String = "bsv-v3",
        val micProtocol: String = "bsv-v3",
        val opusConfig: OpusConfig = OpusConfig(),
        val wsUrl: String = "",
        val originHeader: String = "",
        val micTestActive: Boolean = false,
        val speakerTestActive: Boolean = false,
        val calibrationMessage: String? = null,
        val batteryOptimizationIgnored: Boolean = false,
        val overlayPermissionGranted: Boolean = false,
        val overlayVisible: Boolean = false,
        val diagnostics: DiagnosticsSnapshot = DiagnosticsSnapshot()
    )
}
