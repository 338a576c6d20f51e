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
 * Registers as a BsvWebSocketClient.Listener, so it receives that client's callbacks. VoiceUiState
 * is a data class whose properties are all val, so a change to any one field is made through
 * copy(), which yields a new snapshot. Because data classes compare by value, two snapshots with
 * equal fields are equal. The list fields are typed as read-only List, but that type alone does
 * not stop the backing list from being changed elsewhere. Adding a property to the primary
 * constructor shifts the generated componentN() functions, so positional destructuring of
 * VoiceUiState must be checked when fields are added or reordered.
 */
class VoiceSessionRepository : BsvWebSocketClient.Listener {

    // Immutable UI state snapshot that carries everything the voice screens render.
    data class VoiceUiState(
        val phase: ConnectionPhase,
        val hasActiveVoiceSession: Boolean,
        val statusMessage: String?,
        val lastErrorCode: String?,
        val serverBaseUrl: String,
        val serverId: String,
        val serverName: String,
        val customServerName: String,
        val serverVersion: String,
        val serverBuildId: String,
        val relayMode: Boolean,
        val legacyPasswordEnabled: Boolean,
        val webChatEnabled: Boolean,
        val username: String,
        val authMode: String,
        val reconnectedWithSession: Boolean,
        val savedSession: SavedVoiceSession?,
        val savedSessions: List<SavedVoiceSession>,
        val savedServers: List<SavedServerProfile>,
        val autoJoinSavedServers: Boolean,
        val onboardingCompleted: Boolean,
        val language: String,
        val micMuted: Boolean,
        val outputMuted: Boolean,
        val adminMuted: Boolean,
        val localSpeaking: Boolean,
        val isReceivingAudio: Boolean,
        val micLevelPercent: Int,
        val vadThresholdPercent: Int,
        val transmitMode: TransmitMode,
        val pushToTalkPressed: Boolean,
        val voiceProfile: VoiceProfile,
        val sensitivity: Float,
        val masterVolumePercent: Int,
        val voiceRange: VoiceRangeMode,
        val autoReconnect: Boolean,
        val hardwareAec: Boolean,
        val hardwareNs: Boolean,
        val hardwareAgc: Boolean,
        val availableAudioRoutes: List<AudioRouteDevice>,
        val selectedAudioRoute: AudioRouteType,
        val participants: List<VoiceParticipant>,
        val groupState: VoiceGroupState,
        val groupFeedbackMessage: String?,
        val groupFeedbackSuccess: Boolean,
        val chatMessages: List<WebChatMessage>,
        val rttMs: Long?,
        val connectionQuality: ConnectionQualityRating,
        val reconnectAttempt: Int,
        val selectedProtocol: String,
        val micProtocol: String,
        val opusConfig: OpusConfig,
        val wsUrl: String,
        val originHeader: String,
        val micTestActive: Boolean,
        val speakerTestActive: Boolean,
        val calibrationMessage: String?,
        val batteryOptimizationIgnored: Boolean,
        val overlayPermissionGranted: Boolean,
        val overlayVisible: Boolean,
        val diagnostics: DiagnosticsSnapshot
    )

}
