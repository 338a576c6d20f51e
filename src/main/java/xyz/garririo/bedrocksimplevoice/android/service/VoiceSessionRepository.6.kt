package xyz.garririo.bedrocksimplevoice.android.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import xyz.garririo.bedrocksimplevoice.android.audio.AndroidAudioEngine
import xyz.garririo.bedrocksimplevoice.android.audio.OpusCodecManager
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.overlay.InGameOverlayManager
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteType
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionQualityRating
import xyz.garririo.bedrocksimplevoice.android.protocol.DiagnosticsSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.JitterBufferSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig
import xyz.garririo.bedrocksimplevoice.android.protocol.ParticipantAudioPreference
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedServerProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceGroupState
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode
import xyz.garririo.bedrocksimplevoice.android.protocol.WebChatMessage
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore
import xyz.garririo.bedrocksimplevoice.android.util.BatteryOptimizationHelper

class VoiceSessionRepository private constructor(
    private val appContext: Context,
) : BsvWebSocketClient.Listener {

    companion object {
        @Volatile
        private var sharedInstance: VoiceSessionRepository? = null

        fun getInstance(context: Context): VoiceSessionRepository {
            return sharedInstance ?: synchronized(this) {
                // Storing the application context keeps this singleton from holding an Activity
                // alive.
                sharedInstance ?: VoiceSessionRepository(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }
    }

    data class VoiceUiState(
        val phase: ConnectionPhase = ConnectionPhase.IDLE,
        val hasActiveVoiceSession: Boolean = false,
        val statusMessage: String? = "Ready",
        val lastErrorCode: String? = null,
        val serverBaseUrl: String = "audioserver.example",
        val serverId: String = "",
        val serverName: String? = null,
        val customServerName: String? = null,
        val serverVersion: String? = null,
        val serverBuildId: String? = null,
        val relayMode: Boolean = false,
        val legacyPasswordEnabled: Boolean = false,
        val webChatEnabled: Boolean = false,
        val username: String = "",
        val authMode: String = "SECURE",
        val reconnectedWithSession: Boolean = false,
        val savedSession: SavedVoiceSession? = null,
        val savedSessions: List<SavedVoiceSession> = emptyList(),
        val savedServers: List<SavedServerProfile> = emptyList(),
        val autoJoinSavedServers: Boolean = false,
        val onboardingCompleted: Boolean = false,
        val language: String = "en",
        val micMuted: Boolean = false,
        val outputMuted: Boolean = false,
        val adminMuted: Boolean = false,
        val localSpeaking: Boolean = false,
        val isReceivingAudio: Boolean = false,
        val micLevelPercent: Int = 0,
        val vadThresholdPercent: Int = 18,
        val transmitMode: TransmitMode = TransmitMode.VAD,
        val voiceProfile: VoiceProfile = VoiceProfile.VOIP,
        val sensitivity: Float = 0.5f,
        val masterVolumePercent: Int = 100,
        val voiceRange: VoiceRangeMode = VoiceRangeMode.LOCAL,
        val autoReconnect: Boolean = false,
        val hardwareAec: Boolean = false,
        val hardwareNs: Boolean = false,
        val hardwareAgc: Boolean = false,
        val selectedAudioRoute: AudioRouteType = AudioRouteType.SPEAKER,
        val participants: List<VoiceParticipant> = emptyList(),
        val groupState: VoiceGroupState = VoiceGroupState(),
        val groupActionError: String? = null,
        val groupActionSuccess: Boolean = false,
        val chatMessages: List<WebChatMessage> = emptyList(),
        val rttMs: Long? = null,
        val connectionQuality: ConnectionQualityRating = ConnectionQualityRating.UNKNOWN,
        val reconnectAttempt: Int = 0,
        val selectedProtocol: String = "PROTOBUF V3",
        val micProtocol: String = "—",
        val opusConfig: OpusConfig = OpusConfig(),
        val wsUrl: String? = null,
        val originHeader: String? = null,
        val batteryOptimizationIgnored: Boolean = false,
        val overlayPermissionGranted: Boolean = false,
        val httpPollingActive: Boolean = false,
        val diagnostics: DiagnosticsSnapshot = DiagnosticsSnapshot(
            phase = ConnectionPhase.IDLE,
            serverBaseUrl = "audioserver.example",
            wsUrl = null,
            originHeader = null,
            serverName = null,
            serverVersion = null,
            serverBuildId = null,
            relayMode = false,
            serverId = null,
            username = null,
            authMode = "SECURE",
            reconnectedWithSession = false,
            activeProtocol = "PROTOBUF V3",
            micProtocol = "—",
            bitrate = 96000,
            packetLoss = 30,
            rttMs = null,
            connectionQuality = ConnectionQualityRating.UNKNOWN,
            reconnectAttempt = 0,
            lastErrorCode = null,
            lastErrorMessage = null,
            sentFrames = 0L,
            receivedFrames = 0L,
            decodeErrors = 0L,
            jitterSnapshot = JitterBufferSnapshot(),
            selectedAudioRoute = AudioRouteType.SPEAKER,
            batteryOptimizationIgnored = false,
            foregroundServiceRunning = false
        )
    )

    private val _uiState = MutableStateFlow(VoiceUiState())

    private val sessionStore = SecureSessionStore(appContext)
    private val audioEngine = AndroidAudioEngine(appContext)
    private var participantPrefsMap: MutableMap<String, ParticipantAudioPreference> = mutableMapOf()
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var networkCallbackRegistered = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    }

    override fun onParticipantsUpdated(participants: Map<String, VoiceParticipant>) {
        // The username match below ignores case, and a blank username removes nobody. The sort
        // puts speaking participants first, then available ones, then orders by username, which is
        // case-sensitive.
        val normalizedUsername = _uiState.value.username
        participants.values.forEach { participant ->
            if (participant.sourceId > 0L) {
                // A participant without a uuid gets its own volume as a linear gain, so 150
                // percent becomes 1.5f and 0 percent silences it. A participant with a uuid is
                // always left at 1.0f here.
                val fallbackGain = if (participant.uuid == null) {
                    (participant.localVolumePercent / 100f)
                } else {
                    1.0f
                }
                audioEngine.setStreamLocalMuteAndFallbackGain(
                    sourceId = participant.sourceId,
                    muted = participant.localMuted,
                    fallbackGainLinear = fallbackGain
                )
            }
        }
        // The local player is not listed among the other participants
        val filtered = participants.values
            .filterNot { participant ->
                normalizedUsername.isNotBlank() && participant.username.equals(normalizedUsername, ignoreCase = true)
            }
            .sortedWith(
                compareByDescending<VoiceParticipant> { it.speaking }
                    .thenByDescending { it.available }
                    .thenBy { it.username }
            )
        // The list is replaced as a whole, so a participant missing from this update disappears
        // from the UI.
        _uiState.update { current ->
            current.copy(participants = filtered)
        }
    }

    override fun onGroupStateUpdated(groupState: VoiceGroupState) {
        _uiState.update { current ->
            current.copy(groupState = groupState)
        }
    }

    override fun onGroupActionFeedback(ok: Boolean, action: String, message: String) {
        _uiState.update { current ->
            current.copy(
                groupActionSuccess = ok,
                groupActionError = message.takeIf { it.isNotBlank() }
            )
        }
    }

    override fun onVoiceRangeUpdated(mode: VoiceRangeMode) {
        _uiState.update { current ->
            current.copy(voiceRange = mode)
        }
        // The range is saved straight away, so a range set by the server outlives a restart.
        persistCurrentPreferences()
    }

    override fun onClientAudioSettingReceived(micMuted: Boolean, outputMuted: Boolean, masterVolume: Int?) {
        audioEngine.setMicMuted(micMuted)
        audioEngine.setOutputMuted(outputMuted)
        // The same 0..200 clamp is applied to the engine and to the state, so 250 becomes 200 in
        // both. A null volume leaves both unchanged.
        masterVolume?.let { audioEngine.setMasterVolumePercent(it.coerceIn(0, 200)) }
        // A null masterVolume keeps the stored percentage instead of resetting it.
        _uiState.update { current ->
            current.copy(
                micMuted = micMuted,
                outputMuted = outputMuted,
                masterVolumePercent = masterVolume?.coerceIn(0, 200) ?: current.masterVolumePercent
            )
        }
        persistCurrentPreferences()
        // Runs after the state update, so the service is signalled only once the new values are in
        // place.
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onAdminMuteChanged(muted: Boolean) {
        audioEngine.setAdminMuted(muted)
        _uiState.update { current ->
            current.copy(adminMuted = muted)
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onWebChatEnabledChanged(enabled: Boolean) {
        _uiState.update { current -> current.copy(webChatEnabled = enabled) }
    }

    override fun onChatMessageReceived(message: WebChatMessage) {
        // Only the 100 newest messages are kept. Adding the 101st drops the oldest.
        _uiState.update { current ->
            current.copy(chatMessages = (current.chatMessages + message).takeLast(100))
        }
    }

    override fun onPongReceived(rttMs: Long, quality: ConnectionQualityRating) {
        _uiState.update { current -> current.copy(rttMs = rttMs, connectionQuality = quality) }
    }

    override fun onNetworkWaiting(targetServer: String?, message: String?) {
        // Capture keeps running while the network is unavailable, and only transmission stops.
        audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
        _uiState.update { current ->
            current.copy(
                phase = ConnectionPhase.NETWORK_WAITING,
                statusMessage = message ?: targetServer
            )
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onReconnectScheduled(attempt: Int, delayMs: Long, reasonCode: String?) {
        _uiState.update { current ->
            current.copy(reconnectAttempt = attempt, lastErrorCode = reasonCode ?: current.lastErrorCode)
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onBinaryAudioFrame(bytes: ByteArray) {
        audioEngine.handleIncomingBinaryAudio(bytes)
    }

    override fun provideClientStatus(): Pair<Boolean, Boolean> {
        // The first value is micMuted and the second is outputMuted, both read from one state
        // snapshot.
        return _uiState.value.let { state -> state.micMuted to state.outputMuted }
    }

    override fun provideLocalSpeaking(): Boolean {
        return _uiState.value.localSpeaking
    }

    override fun provideJitterSnapshot(): JitterBufferSnapshot {
        return audioEngine.jitterSnapshot()
    }

    override fun provideParticipantAudioPrefs(): Map<String, ParticipantAudioPreference> {
        // Returns a copy of the map, so callers never see later edits to participantPrefsMap. The
        // preference values themselves are shared, not copied.
        return HashMap(participantPrefsMap)
    }

    private fun updateDiagnosticsSnapshot() {
        // The diagnostics come from this one read. A state change that lands before the update
        // below is not reflected until the next call.
        val state = _uiState.value
        val jitterSnapshot = audioEngine.jitterSnapshot()
        val opusStats: OpusCodecManager.DecodeStatsSnapshot = audioEngine.opusCodec.statsSnapshot()
        // The arguments are positional, so their order must match the DiagnosticsSnapshot
        // constructor exactly. Swapping two fields of the same type would still compile.
        val diagnostics = DiagnosticsSnapshot(
            state.phase,
            state.serverBaseUrl,
            state.wsUrl,
            state.originHeader,
            state.serverName,
            state.serverVersion,
            state.serverBuildId,
            state.relayMode,
            if (state.serverId.isBlank()) null else state.serverId,
            state.username,
            state.authMode,
            state.reconnectedWithSession,
            state.selectedProtocol,
            state.micProtocol,
            state.opusConfig.bitrate,
            state.opusConfig.fec,
            state.opusConfig.packetLossPercentage,
            state.rttMs,
            state.connectionQuality,
            state.reconnectAttempt,
            state.lastErrorCode,
            state.statusMessage,
            audioEngine.sentFramesCount.value.toLong(),
            audioEngine.receivedFramesCount.value.toLong(),
            opusStats.decodeErrors,
            jitterSnapshot,
            state.selectedAudioRoute,
            BatteryOptimizationHelper.isIgnoringBatteryOptimizations(appContext),
            VoiceChatForegroundService.isRunning()
        )
        // Only these three fields change. Every other field keeps whatever the state holds at
        // update time.
        _uiState.update { current ->
            current.copy(
                batteryOptimizationIgnored = diagnostics.batteryOptimizationIgnored,
                overlayPermissionGranted = InGameOverlayManager.canDrawOverlays(appContext),
                diagnostics = diagnostics
            )
        }
    }

    private fun persistCurrentPreferences() {
        // All saved fields come from one state snapshot taken at call time.
        val state = _uiState.value
        sessionStore.savePreferences(
            SecureSessionStore.UserPreferences(
                lastServerBaseUrl = state.serverBaseUrl,
                language = state.language,
                transmitMode = state.transmitMode,
                voiceProfile = state.voiceProfile,
                sensitivity = state.sensitivity,
                masterVolumePercent = state.masterVolumePercent,
                outputMuted = state.outputMuted,
                voiceRange = state.voiceRange,
                autoReconnect = state.autoReconnect,
                autoJoinSavedServers = state.autoJoinSavedServers,
                onboardingCompleted = state.onboardingCompleted,
                hardwareAec = state.hardwareAec,
                hardwareNs = state.hardwareNs,
                hardwareAgc = state.hardwareAgc
            )
        )
    }

    private fun registerNetworkCallbackIfNeeded() {
        // Without this guard the callback would be registered a second time.
        if (networkCallbackRegistered) return
        // Any failure to register is swallowed, so connecting does not depend on network
        // callbacks.
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
            // The flag is set only after registration returns. If it throws, the flag stays false
            // and a later call tries again.
            networkCallbackRegistered = true
        } catch (_: Exception) {
            // ignore
        }
    }
}
