package xyz.garririo.bedrocksimplevoice.android.service

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.garririo.bedrocksimplevoice.android.audio.AndroidAudioEngine
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupType
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.ServerConfigJson
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore

class VoiceSessionRepository private constructor(
    private val appContext: Context
) : BsvWebSocketClient.Listener {

    private val sessionStore = SecureSessionStore(appContext)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The work runs on the
     * main thread.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile private var pendingCustomServerName: String = ""
    private var autoScannerIndex = 0
    private var autoScanNextJob: Job? = null

    private val _uiState = MutableStateFlow(
        VoiceUiState(
            phase = ConnectionPhase.DISCONNECTED,
            hasActiveVoiceSession = false,
            autoReconnectEnabled = sessionStore.isAutoReconnectEnabled(),
            allSavedSessions = sessionStore.loadAllValidSessions(),
            serverProfiles = sessionStore.loadSavedServerProfiles(),
            savedSession = sessionStore.loadActiveSession(),
            autoJoinSavedServers = sessionStore.isAutoJoinSavedServersEnabled()
        )
    )

    /**
     * The callback reads webSocketClient when it runs, not when the engine is built, so it must
     * not fire before the client property below is initialised.
     */
    private val audioEngine = AndroidAudioEngine(appContext) {
        webSocketClient.uploadMicAudio(it)
    }.apply {
        setVoiceProfile(sessionStore.getVoiceProfile())
        setSensitivity(sessionStore.getSensitivity())
    }
    /**
     * This is declared last because passing this as the listener lets callbacks reach _uiState and
     * audioEngine, which are already set up by this point.
     */
    private val webSocketClient = BsvWebSocketClient(appContext, this)

    fun createGroup(name: String, password: String?, type: GroupType, persistent: Boolean) =
        webSocketClient.createGroup(name, password, type, persistent)
    fun leaveGroup() = webSocketClient.leaveGroup()
    fun refreshGroupState() = webSocketClient.requestGroupState()
    fun sendChatMessage(message: String) = webSocketClient.sendChatMessage(message)
    fun runSpeakerTest() = audioEngine.playSpeakerTestTone()
    fun runMicrophoneCalibrationTest() {
        // The previous result is cleared so the UI does not show a stale message while the test
        // runs.
        _uiState.update { it.copy(calibrationTestResult = null) }
        audioEngine.startMicrophoneTest(hasMicrophonePermission()) { result ->
            val lang = _uiState.value.language
            if (result != null) {
                setVoiceProfile(result.recommendedProfile)
                setSensitivity(result.recommendedSensitivity)
                // toInt truncates, so 0.756 is shown as 75%.
                val msg = if (lang == "de") {
                    "Kalibrierung abgeschlossen: Empfindlichkeit auf ${(result.recommendedSensitivity * 100).toInt()}% angepasst."
                } else {
                    "Calibration complete: sensitivity adjusted to ${(result.recommendedSensitivity * 100).toInt()}%."
                }
                _uiState.update { it.copy(calibrationTestResult = msg) }
            } else {
                val msg = if (lang == "de") {
                    "Mikrofontest fehlgeschlagen – bitte Mikrofonberechtigung prüfen."
                } else {
                    "Microphone test failed – please check microphone permission."
                }
                _uiState.update { it.copy(calibrationTestResult = msg) }
            }
        }
    }

    fun buildSanitizedDiagnosticsJson(): String {
        // The snapshot is refreshed first so the exported JSON reflects the current state.
        updateDiagnosticsSnapshot()
        return com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(_uiState.value.diagnostics)
    }

    override fun onPhaseChanged(phase: ConnectionPhase, statusMessage: String?, errorCode: String?) {
        // In these transient phases, uploading stops but the microphone stays open, so audio can
        // resume without reopening capture.
        if (phase in setOf(ConnectionPhase.RECONNECTING, ConnectionPhase.HANDOFF_IN_PROGRESS,
                ConnectionPhase.NETWORK_WAITING, ConnectionPhase.WAITING_FOR_GAME)) {
            audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
        }

        // Rotating needs at least two saved sessions, since with one there is nothing to switch
        // to.
        if (phase == ConnectionPhase.WAITING_FOR_GAME &&
            _uiState.value.autoJoinSavedServers &&
            sessionStore.loadAllValidSessions().size > 1) {
            // Only one rotation is pending at a time, so a repeated WAITING_FOR_GAME restarts the
            // 3.5 s wait instead of stacking scans.
            autoScanNextJob?.cancel()
            // If still waiting for the game after a pause, rotate to the next saved session
            autoScanNextJob = repoScope.launch {
                delay(3500L)
                // Check the phase again after the delay, because authentication or a disconnect
                // may have happened meanwhile.
                if (_uiState.value.phase == ConnectionPhase.WAITING_FOR_GAME) {
                    val store = getSessionStore()
                    val availableList = store.loadAllValidSessions()
                    if (availableList.size > 1) {
                        // The modulo keeps the index in range even if the list shrank. For
                        // example, index 2 with 3 sessions wraps to 0.
                        autoScannerIndex = (autoScannerIndex + 1) % availableList.size
                        val targetSession = availableList[autoScannerIndex]
                        connectWithSpecificSession(
                            session = targetSession,
                            isAutoBackgroundScan = true
                        )
                    }
                }
            }
        }

        _uiState.update {
            it.copy(
                phase = phase,
                hasActiveVoiceSession = when (phase) {
                    ConnectionPhase.CONNECTED -> true
                    ConnectionPhase.DISCONNECTED,
                    ConnectionPhase.AUTH_FAILED,
                    ConnectionPhase.ERROR -> false
                    else -> it.hasActiveVoiceSession
                },
                statusMessage = statusMessage,
                errorCode = errorCode
            )
        }

        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onServerConfigLoaded(config: ServerConfigJson, wsUrl: String, originHeader: String) {
        _uiState.update {
            it.copy(
                serverName = it.customServerName.ifBlank { config.serverName.ifBlank { it.serverName } },
                serverVersion = config.serverVersion.ifBlank { it.serverVersion },
                serverBuildId = config.buildId,
                relayMode = config.relayMode,
                legacyPasswordEnabled = config.legacyPasswordEnabled,
                webChatEnabled = config.webChatEnabled,
                resolvedSignalUrl = wsUrl,
                websocketOrigin = originHeader
            )
        }
    }

    override fun onAuthenticated(
        username: String,
        serverName: String,
        serverVersion: String,
        authMode: String,
        reconnectedWithSession: Boolean,
        savedSession: SavedVoiceSession?
    ) {
        // A successful login ends any pending scan, so it cannot switch away from this server.
        autoScanNextJob?.cancel()
        val workingSavedSession = savedSession
        // The name set for this connect attempt wins over the one in UI state. It is cleared next
        // so it applies to a single authentication only.
        val customOverride = pendingCustomServerName.takeIf { it.isNotBlank() } ?: _uiState.value.customServerName.takeIf { it.isNotBlank() } ?: ""
        pendingCustomServerName = ""

        val finalSession = workingSavedSession?.let {
            if (customOverride.isNotBlank()) it.copy(customName = customOverride) else it
        }

        // The session is saved before reloading, so the lists and active session read back below
        // include it.
        finalSession?.let { sessionStore.saveSession(it) }
        val allSessions = sessionStore.loadAllValidSessions()
        val updatedProfiles = sessionStore.loadSavedServerProfiles()

        // The stored active session is preferred. The freshly built one is the fallback when the
        // store returns none.
        val finalActiveSession = sessionStore.loadActiveSession() ?: finalSession
        val uiServerName = finalActiveSession?.displayName?.takeIf { !it.isNullOrBlank() } ?: customOverride.takeIf { it.isNotBlank() } ?: serverName

        _uiState.update {
            // This removes the local user from the participant list. A blank username removes
            // nobody.
            val keptParticipants = it.participants.filterNot { participant ->
                participant.username.equals(username, ignoreCase = true) && username.isNotBlank()
            }
            it.copy(
                phase = ConnectionPhase.CONNECTED,
                hasActiveVoiceSession = true,
                username = username,
                authMode = authMode,
                reconnectedWithSession = reconnectedWithSession,
                savedSession = finalActiveSession ?: it.savedSession,
                allSavedSessions = allSessions,
                serverProfiles = updatedProfiles,
                errorCode = null,
                participants = keptParticipants,
                serverName = uiServerName,
                serverVersion = serverVersion,
                serverId = finalActiveSession?.serverId ?: it.serverId,
                customServerName = finalActiveSession?.customName ?: customOverride,
                reconnectAttempt = 0
            )
        }

        // Audio starts only after the state shows CONNECTED, and the voice range is sent once the
        // server has accepted the session.
        audioEngine.startSession(hasMicrophonePermission())
        webSocketClient.sendVoiceRange(_uiState.value.voiceRange)

        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onSessionInvalidated(reasonCode: String, message: String?) {
        // A blank serverId is passed as null, which clears by base URL alone.
        sessionStore.clearSession(
            _uiState.value.serverBaseUrl,
            _uiState.value.serverId.takeIf { it.isNotBlank() }
        )
        // While the overlay is shown, capture stays warm instead of being torn down.
        val hasActiveOverlay = _uiState.value.overlayVisible
        if (hasActiveOverlay) {
            audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
        } else {
            audioEngine.stopSession()
        }
        val refreshedSessions = sessionStore.loadAllValidSessions()
        val refreshedProfiles = sessionStore.loadSavedServerProfiles()
        val activeSession = sessionStore.loadActiveSession()
        _uiState.update {
            it.copy(
                hasActiveVoiceSession = false,
                errorCode = reasonCode,
                statusMessage = message,
                savedSession = activeSession,
                allSavedSessions = refreshedSessions,
                serverProfiles = refreshedProfiles
            )
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    override fun onCapabilitiesNegotiated(selectedProtocol: String, micProtocol: String, opusConfig: OpusConfig) {
        audioEngine.setNegotiatedMicProtocol(micProtocol)
        audioEngine.updateOpusConfig(opusConfig)
        _uiState.update { it.copy(selectedProtocol = selectedProtocol, micProtocol = micProtocol, opusConfig = opusConfig) }
    }

    companion object {
        @Volatile private var INSTANCE: VoiceSessionRepository? = null
        /**
         * Double-checked locking gives one instance. Keeping the application context avoids
         * holding on to an Activity.
         */
        fun getInstance(context: Context): VoiceSessionRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: VoiceSessionRepository(context.applicationContext).also { INSTANCE = it }
        }
    }
}
