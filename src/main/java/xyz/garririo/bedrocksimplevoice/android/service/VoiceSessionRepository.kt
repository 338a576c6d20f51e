/*
 * Keeps one process-wide voice session: a single state flow for the UI that the WebSocket client,
 * the audio engine and the stored preferences and sessions all feed. User actions enter through
 * the public methods, which usually update the audio engine, then the state, then persist
 * preferences and report status to the server. Server events come back through the
 * BsvWebSocketClient.Listener overrides, which rewrite the same state and wake the foreground
 * service. Engine flows are copied into the state by coroutines on the main dispatcher, and a
 * one-second loop rebuilds the diagnostics snapshot. Auto-join scanning uses a cancellable job and
 * an index, which connectWithSpecificSession and onPhaseChanged share.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import xyz.garririo.bedrocksimplevoice.android.audio.AndroidAudioEngine
import xyz.garririo.bedrocksimplevoice.android.audio.OpusCodecManager
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.overlay.InGameOverlayManager
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteDevice
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteType
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionQualityRating
import xyz.garririo.bedrocksimplevoice.android.protocol.DiagnosticsSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupType
import xyz.garririo.bedrocksimplevoice.android.protocol.JitterBufferSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.JoinCredentials
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.protocol.ParticipantAudioPreference
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedServerProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.ServerConfigJson
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceGroupState
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode
import xyz.garririo.bedrocksimplevoice.android.protocol.WebChatMessage
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore
import xyz.garririo.bedrocksimplevoice.android.util.BatteryOptimizationHelper

/**
 * Simple service-level repository.
 * Holds websocket client + audio engine and exposes compose-friendly state.
 */
class VoiceSessionRepository private constructor(
    private val appContext: Context
) : BsvWebSocketClient.Listener {
    /**
     * Lazy singleton, so every caller shares one engine, one socket and one state flow.
     */
    companion object {
        @Volatile
        private var instance: VoiceSessionRepository? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * inside the lock stops two racing threads from each building an instance.
         */
        fun getInstance(context: Context): VoiceSessionRepository {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so an Activity passed as context is not
                // retained for the life of the process.
                instance ?: VoiceSessionRepository(context.applicationContext).also { repository ->
                    instance = repository
                }
            }
        }
    }

    /**
     * Pending step of the auto-join rotation. It is cancelled by every explicit connect, by
     * disconnect and by successful authentication.
     */
    private var autoScanNextJob: Job? = null
    /**
     * Position in the list from loadAllValidSessions that the rotation last tried. It is reset to
     * 0 when a scan starts and advanced modulo the list size.
     */
    private var autoScannerIndex = 0

    /**
     * Main.immediate runs collectors and the rotation job on the main thread, without a redispatch
     * when already there. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val sessionStore = SecureSessionStore(appContext)

    /**
     * These snapshots are read once during construction and seed both the initial UI state and the
     * engine setup in init.
     */
    private val initialPrefs = sessionStore.loadPreferences()
    private val initialSavedSession = sessionStore.loadActiveSession()
    private val initialSavedSessions = sessionStore.loadAllValidSessions()
    private val initialSavedServers = sessionStore.loadSavedServerProfiles()
    /**
     * In-memory copy of per-player volume and mute. It is mutated by setParticipantVolume and
     * resetAllParticipantVolumes and written back to the store as a whole map each time.
     */
    private var participantPrefsMap = sessionStore.loadParticipantAudioPreferences().toMutableMap()

    @Volatile
    private var pendingCustomServerName = ""

    /**
     * Initial state takes server fields from the active saved session when there is one, and falls
     * back to the stored preferences otherwise. Mic mute is not seeded, so it starts unmuted after
     * every process start.
     */
    internal val _uiState = MutableStateFlow(
        VoiceUiState(
            serverBaseUrl = initialSavedSession?.serverBaseUrl ?: initialPrefs.serverBaseUrl,
            serverId = initialSavedSession?.serverId.orEmpty(),
            serverName = initialSavedSession?.displayName ?: "Bedrock Simple Voice",
            customServerName = initialSavedSession?.customName.orEmpty(),
            username = initialSavedSession?.username.orEmpty(),
            savedSession = initialSavedSession,
            savedSessions = initialSavedSessions,
            savedServers = initialSavedServers,
            autoJoinSavedServers = initialPrefs.autoJoinSavedServers,
            onboardingCompleted = initialPrefs.onboardingCompleted,
            language = initialPrefs.language,
            outputMuted = initialPrefs.outputMuted,
            transmitMode = initialPrefs.transmitMode,
            voiceProfile = initialPrefs.voiceProfile,
            sensitivity = initialPrefs.sensitivity,
            masterVolumePercent = initialPrefs.masterVolumePercent,
            voiceRange = initialPrefs.voiceRange,
            autoReconnect = initialPrefs.autoReconnect,
            hardwareAec = initialPrefs.hardwareAec,
            hardwareNs = initialPrefs.hardwareNs,
            hardwareAgc = initialPrefs.hardwareAgc,
            batteryOptimizationIgnored = BatteryOptimizationHelper.isIgnoringBatteryOptimizations(appContext),
            overlayPermissionGranted = InGameOverlayManager.canDrawOverlays(appContext)
        )
    )
    /**
     * Read-only view for the UI. All writes go through _uiState, which stays internal to the
     * module.
     */
    val uiState: StateFlow<VoiceUiState> = _uiState.asStateFlow()

    /**
     * The three lambdas read webSocketClient only when invoked. That property is assigned just
     * below, so they depend on the engine not calling them before construction finishes.
     */
    val audioEngine: AndroidAudioEngine = AndroidAudioEngine(
        appContext,
        { data -> webSocketClient.sendBinaryAudioFrame(data) },
        { transmitting ->
            _uiState.update {
                // Transmit state is written to the UI state before the status message, so the
                // message and the UI agree.
                it.copy(localSpeaking = transmitting)
            }
            // Reports the full client status, including transmit mode and master volume, each time
            // local transmission starts or stops.
            webSocketClient.sendClientStatus(
                _uiState.value.micMuted,
                _uiState.value.outputMuted,
                transmitting,
                _uiState.value.transmitMode.wireValue,
                _uiState.value.masterVolumePercent
            )
        },
        { speakerId, level ->
            webSocketClient.notifySpeakerActivity(speakerId, level)
        }
    )

    /**
     * The client gets its own IO-dispatched scope, separate from repoScope. Listener callbacks can
     * therefore come from that scope while UI calls arrive on main, and shared state changes go
     * through the atomic _uiState.update.
     */
    val webSocketClient = BsvWebSocketClient(
        listener = this,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )

    /**
     * Guard for registerNetworkCallbackIfNeeded. It is set only after a registration attempt
     * returns without throwing.
     */
    private var networkCallbackRegistered = false
    /**
     * Safe cast, so a missing service gives null and registration is then skipped quietly.
     */
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Any network with internet capability becoming available is forwarded to the client. It
        // decides whether to reconnect.
        override fun onAvailable(network: Network) {
            webSocketClient.onNetworkAvailable()
        }
    }

    /**
     * Runs after every property initializer above, so the engine, client and initial prefs all
     * exist when it starts.
     */
    init {
        with(audioEngine) {
            // Pushes all stored voice and hardware-processing settings into the engine before any
            // session starts.
            configureVoiceSettings(
                initialPrefs.transmitMode,
                initialPrefs.voiceProfile,
                initialPrefs.sensitivity,
                initialPrefs.masterVolumePercent,
                initialPrefs.outputMuted,
                initialPrefs.hardwareAec,
                initialPrefs.hardwareNs,
                initialPrefs.hardwareAgc
            )
        }
        webSocketClient.autoReconnectEnabled = initialPrefs.autoReconnect
        // Registers for network changes once per repository. Because of the singleton, that means
        // once per process in practice.
        registerNetworkCallbackIfNeeded()
        // Starts collectors that live as long as repoScope.
        observeAudioEngineFlows()
    }

    /**
     * Mirrors engine flows into the UI state and starts the periodic diagnostics refresh.
     */
    private fun observeAudioEngineFlows() {
        repoScope.launch { audioEngine.micLevelPercent.collect(InputLevelCollector(this@VoiceSessionRepository)) }
        repoScope.launch { audioEngine.speaking.collect(SpeakingCollector(this@VoiceSessionRepository)) }
        repoScope.launch {
            // The equality check returns the same state object when nothing changed, so an equal
            // value does not produce a new state.
            audioEngine.vadThresholdPercent.collect { threshold ->
                _uiState.update { current ->
                    if (current.vadThresholdPercent == threshold) current else current.copy(vadThresholdPercent = threshold)
                }
            }
        }
        repoScope.launch {
            audioEngine.isReceivingAudio.collect { receiving ->
                _uiState.update { current ->
                    if (current.isReceivingAudio == receiving) current else current.copy(isReceivingAudio = receiving)
                }
            }
        }
        repoScope.launch { audioEngine.availableRoutes.collect(RouteDevicesCollector(this@VoiceSessionRepository)) }
        repoScope.launch { audioEngine.selectedRouteType.collect(RouteTypeCollector(this@VoiceSessionRepository)) }
        repoScope.launch {
            audioEngine.micTestActive.collect { active ->
                _uiState.update { current ->
                    if (current.micTestActive == active) current else current.copy(micTestActive = active)
                }
            }
        }
        repoScope.launch {
            audioEngine.speakerTestActive.collect { active ->
                _uiState.update { current ->
                    if (current.speakerTestActive == active) current else current.copy(speakerTestActive = active)
                }
            }
        }
        repoScope.launch {
            // isActive ends the loop when repoScope is cancelled. delay is also a cancellation
            // point.
            while (isActive) {
                delay(1_000)
                // One refresh per second also re-reads the battery-optimization and overlay
                // permission flags.
                updateDiagnosticsSnapshot()
            }
        }
    }

    /**
     * Re-reads the active session, all valid sessions and the server profiles from the store in
     * one update. Other methods call it after every store mutation.
     */
    fun refreshSavedServersAndSessions() {
        val active = sessionStore.loadActiveSession()
        val sessions = sessionStore.loadAllValidSessions()
        val profiles = sessionStore.loadSavedServerProfiles()
        _uiState.update { it.copy(savedSession = active, savedSessions = sessions, savedServers = profiles) }
    }

    /**
     * Only completion is persisted. Reopening the guide below changes the state alone, so the
     * stored flag stays true.
     */
    fun completeOnboarding() {
        _uiState.update { it.copy(onboardingCompleted = true) }
        persistCurrentPreferences()
    }

    fun reopenOnboardingGuide() {
        _uiState.update { it.copy(onboardingCompleted = false) }
    }

    fun setAutoJoinSavedServers(enabled: Boolean) {
        _uiState.update { it.copy(autoJoinSavedServers = enabled) }
        persistCurrentPreferences()
        // Enabling auto-join starts a scan at once, but only from DISCONNECTED.
        // tryStartAutoConnectToSavedServers checks the busy phases again itself.
        if (enabled && _uiState.value.phase == ConnectionPhase.DISCONNECTED) {
            tryStartAutoConnectToSavedServers()
        }
    }

    fun saveNamedServerProfile(customName: String, serverBaseUrl: String, serverId: String? = null) {
        // A URL that does not normalize falls back to a fixed default, so a profile is always
        // stored with some URL.
        val trimmedUrl = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl) ?: "https://voice-server.example"
        // A blank or whitespace-only server id becomes null rather than an empty string.
        val cleanServerId = serverId?.trim()?.takeIf(String::isNotEmpty)
        sessionStore.upsertServerProfile(customName = customName.trim(), serverBaseUrl = trimmedUrl, serverId = cleanServerId)
        refreshSavedServersAndSessions()
        // The newly saved profile also becomes the selected server in the live state and in the
        // stored preferences.
        updateServerBaseUrl(rawUrl = trimmedUrl, serverId = cleanServerId, customName = customName.trim())
    }

    fun renameServerProfile(profile: SavedServerProfile, newCustomName: String) {
        // Upserting with the existing URL and id replaces the name on the same profile. The last
        // username is carried over.
        sessionStore.upsertServerProfile(
            customName = newCustomName.trim(),
            serverBaseUrl = profile.serverBaseUrl,
            serverId = profile.serverId,
            username = profile.lastUsername,
        )
        // Refreshes the lists first, so the rename shows even when the profile is not the selected
        // one.
        refreshSavedServersAndSessions()
        // Update live state if this is the currently selected server
        if (_uiState.value.serverBaseUrl.equals(profile.serverBaseUrl, ignoreCase = true) &&
            _uiState.value.serverId == (profile.serverId ?: "")
        ) {
            // A blank new name clears customServerName but leaves the shown serverName as it was.
            _uiState.update { it.copy(serverName = newCustomName.trim().ifBlank { it.serverName }, customServerName = newCustomName.trim()) }
        }
    }

    /**
     * Deleting a profile refreshes the lists but does not touch the live connection.
     */
    fun deleteServerProfile(profileId: String) {
        sessionStore.deleteServerProfile(profileId)
        refreshSavedServersAndSessions()
    }

    /**
     * Returns true only when a stored session for the profile exists and is not expired and a
     * connect was started. Otherwise it only selects the server, and the caller must pair.
     */
    fun selectOrConnectServerProfile(profile: SavedServerProfile): Boolean {
        // Set before connecting, so onAuthenticated applies this profile name to the session it
        // saves.
        pendingCustomServerName = profile.customName

        val matchingSession = sessionStore.findSession(
            serverBaseUrl = profile.serverBaseUrl,
            serverId = profile.serverId,
        )

        // The selection is written whether or not a session exists. With no match, the previous
        // savedSession is kept.
        _uiState.update {
            it.copy(
                serverBaseUrl = profile.serverBaseUrl,
                serverId = profile.serverId.orEmpty(),
                serverName = profile.customName.ifBlank { it.serverName },
                customServerName = profile.customName,
                savedSession = matchingSession ?: it.savedSession,
            )
        }
        // Persists the newly selected server URL as the preferred server.
        persistCurrentPreferences()

        if (matchingSession == null || matchingSession.isExpired()) return false
        connectWithSpecificSession(matchingSession)
        return true
    }

    /**
     * Connects with a stored token. A background scan shows WAITING_FOR_GAME instead of CONNECTING
     * and never overrides a phase that is not DISCONNECTED.
     */
    fun connectWithSpecificSession(session: SavedVoiceSession, isAutoBackgroundScan: Boolean = false) {
        // When the rotation job itself calls this method, it cancels its own job. No suspension
        // follows, so the call still runs to the end.
        autoScanNextJob?.cancel()
        pendingCustomServerName = session.customName
        _uiState.update {
            it.copy(
                phase = if (isAutoBackgroundScan) {
                    if (it.phase == ConnectionPhase.DISCONNECTED) ConnectionPhase.WAITING_FOR_GAME else it.phase
                } else {
                    ConnectionPhase.CONNECTING
                },
                serverBaseUrl = session.serverBaseUrl,
                serverId = session.serverId.orEmpty(),
                serverName = session.displayName,
                customServerName = session.customName,
                savedSession = session,
            )
        }
        // Token-only credentials: no pairing code is sent on this path.
        val credentials = JoinCredentials(
            serverBaseUrl = session.serverBaseUrl,
            serverId = session.serverId,
            sessionToken = session.sessionToken,
        )
        // Starts the service and audio before the socket opens, so capture is ready when
        // authentication completes.
        startServiceAndPrewarmAudio()
        // Passes true here, whereas the pairing path passes false.
        webSocketClient.connect(credentials, true)
    }

    /**
     * Entry point of the auto-join scan. It does nothing when auto-join is off or a connection is
     * already in progress or established.
     */
    fun tryStartAutoConnectToSavedServers() {
        if (!_uiState.value.autoJoinSavedServers) return
        // RECONNECTING, NETWORK_WAITING, WAITING_FOR_GAME and the failure phases are not in this
        // set, so a scan can restart from them.
        if (_uiState.value.phase in setOf(ConnectionPhase.CONNECTING, ConnectionPhase.AUTHENTICATING, ConnectionPhase.CONNECTED, ConnectionPhase.HANDOFF_IN_PROGRESS)) return
        val allSessions = sessionStore.loadAllValidSessions()
        if (allSessions.isNotEmpty()) {
            autoScannerIndex = 0
            // The scan always begins with the first stored session. onPhaseChanged advances it
            // later if that server keeps waiting for the game.
            connectWithSpecificSession(allSessions[0], isAutoBackgroundScan = true)
        }
    }

    /**
     * Permissions can change while the app is away, so the UI calls this to re-read both flags.
     * The one-second diagnostics loop refreshes them too.
     */
    fun refreshBatteryOptimizationState() {
        val batteryOptimizationIgnored = BatteryOptimizationHelper.isIgnoringBatteryOptimizations(appContext)
        val overlayPermissionGranted = InGameOverlayManager.canDrawOverlays(appContext)
        _uiState.update {
            it.copy(
                batteryOptimizationIgnored = batteryOptimizationIgnored,
                overlayPermissionGranted = overlayPermissionGranted,
            )
        }
    }

    /**
     * Re-reads the overlay permission whenever visibility is reported, so the two flags stay
     * consistent.
     */
    fun setOverlayVisibleState(visible: Boolean) {
        _uiState.update {
            it.copy(
                overlayPermissionGranted = InGameOverlayManager.canDrawOverlays(appContext),
                overlayVisible = visible,
            )
        }
    }

    /**
     * Without overlay permission it opens the settings screen and returns before anything starts.
     * With permission it warms capture, shows the overlay and may start auto-join.
     */
    fun showInGameOverlay() {
        val overlayAllowed = InGameOverlayManager.canDrawOverlays(appContext)
        _uiState.update {
            it.copy(
                overlayPermissionGranted = overlayAllowed,
            )
        }
        if (!overlayAllowed) {
            InGameOverlayManager.openOverlayPermissionSettings(appContext)
            return
        }
        // Capture is warmed only when RECORD_AUDIO is granted, and this happens before the overlay
        // is shown.
        if (hasMicrophonePermission()) {
            audioEngine.prewarmCaptureInForeground(openInputCapture = true)
        }
        VoiceChatForegroundService.showInGameOverlay(appContext)
        if (_uiState.value.autoJoinSavedServers && _uiState.value.phase == ConnectionPhase.DISCONNECTED) {
            tryStartAutoConnectToSavedServers()
        }
    }

    fun hideInGameOverlay() {
        VoiceChatForegroundService.hideInGameOverlay(appContext)
    }

    /**
     * Chooses the action from overlayVisible in the state, which setOverlayVisibleState keeps up
     * to date.
     */
    fun toggleInGameOverlay() {
        if (_uiState.value.overlayVisible) {
            hideInGameOverlay()
        } else {
            showInGameOverlay()
        }
    }

    fun hasMicrophonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Connects from a pairing code or link typed or scanned by the user. Invalid input and input
     * with neither a code nor a stored session both end in AUTH_FAILED with a distinct error code,
     * without touching the socket.
     */
    fun connectWithPairingInput(rawCodeOrUrl: String, overrideServerBaseUrl: String? = null, overrideServerId: String? = null, customServerName: String? = null) {
        // An explicit connect stops any pending auto-join rotation step.
        autoScanNextJob?.cancel()
        // A blank override counts as absent, so parsing falls back to the currently selected
        // server URL.
        val baseUrl = overrideServerBaseUrl?.takeIf { it.isNotBlank() } ?: _uiState.value.serverBaseUrl
        val parsed = PairingUrlParser.parsePairingInput(rawCodeOrUrl, baseUrl)
        if (parsed == null) {
            _uiState.update {
                it.copy(
                    phase = ConnectionPhase.AUTH_FAILED,
                    statusMessage = if (it.language == "de") "Ungültiger Verbindungscode oder Link (4–9 Ziffern erwartet)." else "Invalid connection code or link (expected 4–9 digits).",
                    lastErrorCode = "PAIRING_CODE_INVALID",
                )
            }
            return
        }

        // The server id from the parsed input wins over the override. The override is trimmed, and
        // an empty result becomes null.
        val serverId = parsed.serverId ?: overrideServerId?.trim()?.ifEmpty { null }

        // If the caller provided a name, pre-set the pending custom name
        if (!customServerName.isNullOrBlank()) {
            pendingCustomServerName = customServerName.trim()
        }

        // Selects and persists the parsed server before the connect, even when the connect later
        // fails.
        updateServerBaseUrl(parsed.serverBaseUrl, serverId, customServerName)
        val existingSession = sessionStore.findSession(parsed.serverBaseUrl, serverId)
        // A pairing code takes priority, and any stored token for the same server is sent along
        // with it. Without a code, the stored session is used on its own.
        val credentials = if (!parsed.pairingCode.isNullOrBlank()) {
            JoinCredentials(
                serverBaseUrl = parsed.serverBaseUrl,
                serverId = serverId,
                pairingCode = parsed.pairingCode,
                sessionToken = existingSession?.sessionToken,
            )
        } else if (existingSession != null) {
            JoinCredentials(
                serverBaseUrl = existingSession.serverBaseUrl,
                serverId = serverId ?: existingSession.serverId,
                sessionToken = existingSession.sessionToken,
            )
        } else {
            _uiState.update {
                it.copy(
                    phase = ConnectionPhase.AUTH_FAILED,
                    statusMessage = if (it.language == "de") {
                        "Bitte gib den 4–9-stelligen /voice-Code ein oder scanne den QR-Code."
                    } else {
                        "Please enter the 4–9 digit /voice code or scan the QR code."
                    },
                    lastErrorCode = "PAIRING_CODE_REQUIRED",
                )
            }
            return
        }
        // Reached only with valid credentials, so failed input never starts the service or audio.
        startServiceAndPrewarmAudio()
        webSocketClient.connect(credentials, false)
    }

    fun connectWithSavedSession() {
        // Uses the session in memory first and the store second. With neither, it returns without
        // changing anything.
        val session = _uiState.value.savedSession ?: sessionStore.loadActiveSession() ?: return
        connectWithSpecificSession(session)
    }

    /**
     * With overlay permission the service is started through the overlay path. Without it, the
     * plain service is started or updated.
     */
    private fun startServiceAndPrewarmAudio() {
        if (InGameOverlayManager.canDrawOverlays(appContext)) {
            VoiceChatForegroundService.showInGameOverlay(appContext)
        } else {
            VoiceChatForegroundService.startOrUpdateService(appContext)
        }
        // Capture is always warmed, but the input stream is opened only when RECORD_AUDIO is
        // granted.
        audioEngine.prewarmCaptureInForeground(openInputCapture = hasMicrophonePermission())
    }

    /**
     * Leaves voice chat. With stopForegroundService false and the overlay visible, the microphone
     * stays warm and only network sending stops.
     */
    fun disconnectSession(stopForegroundService: Boolean = true) {
        autoScanNextJob?.cancel()
        if (stopForegroundService) {
            audioEngine.stopSession()
        } else {
            // Während das Overlay sichtbar ist, bleibt die Aufnahme warm, statt den Mic-Stream komplett zu schließen.
            if (_uiState.value.overlayVisible) {
                audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
            } else {
                audioEngine.stopSession()
            }
        }
        // The audio engine is dealt with before the socket closes.
        webSocketClient.disconnect("User left voice chat")
        // Resets connection-scoped fields only. Saved sessions, settings and server selection
        // survive a disconnect.
        _uiState.update {
            it.copy(
                phase = ConnectionPhase.DISCONNECTED,
                reconnectAttempt = 0,
                statusMessage = null,
                lastErrorCode = null,
                localSpeaking = false,
                participants = emptyList(),
                groupState = VoiceGroupState(),
                rttMs = null,
                connectionQuality = ConnectionQualityRating.UNKNOWN,
            )
        }
        if (stopForegroundService) {
            VoiceChatForegroundService.stopService(appContext)
        } else {
            VoiceChatForegroundService.notifyStateChanged(appContext)
        }
    }

    /**
     * The revoke message goes out while the socket is still open, and only when CONNECTED.
     * Clearing the store and disconnecting follow.
     */
    fun revokeAndRemoveSavedSession() {
        if (_uiState.value.phase == ConnectionPhase.CONNECTED) {
            webSocketClient.sendRevokeSession()
        }
        sessionStore.clearAllSessions()
        refreshSavedServersAndSessions()
        disconnectSession(stopForegroundService = true)
    }

    /**
     * Removes stored sessions without telling the server and without disconnecting.
     */
    fun forgetSavedSessionOnly() {
        sessionStore.clearAllSessions()
        refreshSavedServersAndSessions()
    }

    /**
     * Inverts the mute in the UI state, not the engine's own value.
     */
    fun toggleMicMuted() {
        setMicMuted(!_uiState.value.micMuted)
    }


    // micMuted represents the local hardware microphone state (manual mute)
    // outputMuted represents the global output mute state (Deafen mode)
    // transmitMode handles voice transmission intent (automatic vs PTT)
    fun setMicMuted(muted: Boolean) {
        // Mic mute is not persisted, unlike output mute below.
        audioEngine.setMicMuted(muted)
        _uiState.update { it.copy(micMuted = muted) }
        // Speaking is reported as false while muted, whatever localSpeaking currently says.
        webSocketClient.sendClientStatus(
            micMuted = muted,
            outputMuted = _uiState.value.outputMuted,
            speaking = if (muted) false else _uiState.value.localSpeaking
        )
        // The service is told so it can redraw its notification or overlay from the new state.
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Output mute is persisted, reported to the server and shown by the service, in that order.
     */
    fun setOutputMuted(muted: Boolean) {
        audioEngine.setOutputMuted(muted)
        _uiState.update { it.copy(outputMuted = muted) }
        persistCurrentPreferences()
        webSocketClient.sendClientStatus(
            micMuted = _uiState.value.micMuted,
            outputMuted = muted,
            speaking = _uiState.value.localSpeaking
        )
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Both mutes move together. For example, mic muted with output unmuted is not deafened, so
     * both become muted. Only when both are already muted does the toggle unmute both.
     */
    fun toggleDeafenBoth() {
        val isCurrentlyDeafened = _uiState.value.micMuted && _uiState.value.outputMuted
        val targetMuted = !isCurrentlyDeafened
        audioEngine.setMicMuted(targetMuted)
        audioEngine.setOutputMuted(targetMuted)
        _uiState.update { it.copy(micMuted = targetMuted, outputMuted = targetMuted) }
        persistCurrentPreferences()
        webSocketClient.sendClientStatus(
            micMuted = targetMuted,
            outputMuted = targetMuted,
            speaking = if (targetMuted) false else _uiState.value.localSpeaking
        )
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Pressed state goes to the engine first, then to the UI state.
     */
    fun setPushToTalkPressed(pressed: Boolean) {
        audioEngine.setPushToTalkPressed(pressed)
        _uiState.update { it.copy(pushToTalkPressed = pressed) }
    }

    /**
     * The range is persisted and sent to the server. onVoiceRangeUpdated handles the server
     * echoing a range back.
     */
    fun setVoiceRange(mode: VoiceRangeMode) {
        _uiState.update { it.copy(voiceRange = mode) }
        persistCurrentPreferences()
        webSocketClient.sendVoiceRange(mode)
    }

    fun setMasterVolumePercent(volumePercent: Int) {
        // Clamped to 0 to 200 percent, so 250 becomes 200 and -10 becomes 0.
        val safeVolume = volumePercent.coerceIn(0, 200)
        audioEngine.setMasterVolumePercent(safeVolume)
        _uiState.update { it.copy(masterVolumePercent = safeVolume) }
        persistCurrentPreferences()
    }

    /**
     * Switching mode releases push-to-talk in the engine, so a press held in the old mode does not
     * stay active.
     */
    fun setTransmitMode(mode: TransmitMode) {
        audioEngine.setTransmitMode(mode)
        _uiState.update { it.copy(transmitMode = mode) }
        audioEngine.setPushToTalkPressed(false)
        persistCurrentPreferences()
    }

    /**
     * The state is updated first, because the engine call below reads its other arguments back
     * from the state.
     */
    fun setVoiceProfile(profile: VoiceProfile) {
        _uiState.update { it.copy(voiceProfile = profile) }
        audioEngine.configureVoiceSettings(
            mode = _uiState.value.transmitMode,
            profile = profile,
            sensitivity = _uiState.value.sensitivity,
            outputVolumePercent = _uiState.value.masterVolumePercent,
            outputMuted = _uiState.value.outputMuted
        )
        persistCurrentPreferences()
    }

    fun setSensitivity(sensitivity: Float) {
        // Clamped to 0.1 to 0.9, so 0.05 becomes 0.1.
        val clamped = sensitivity.coerceIn(0.1f, 0.9f)
        _uiState.update { it.copy(sensitivity = clamped) }
        audioEngine.configureVoiceSettings(
            mode = _uiState.value.transmitMode,
            profile = _uiState.value.voiceProfile,
            sensitivity = clamped,
            outputVolumePercent = _uiState.value.masterVolumePercent,
            outputMuted = _uiState.value.outputMuted
        )
        persistCurrentPreferences()
    }

    /**
     * Unlike the two setters above, this call passes all three hardware-processing flags to the
     * engine.
     */
    fun setHardwareAudioProcessing(aec: Boolean, ns: Boolean, agc: Boolean) {
        _uiState.update { it.copy(hardwareAec = aec, hardwareNs = ns, hardwareAgc = agc) }
        audioEngine.configureVoiceSettings(
            mode = _uiState.value.transmitMode,
            profile = _uiState.value.voiceProfile,
            sensitivity = _uiState.value.sensitivity,
            outputVolumePercent = _uiState.value.masterVolumePercent,
            outputMuted = _uiState.value.outputMuted,
            aecEnabled = aec,
            nsEnabled = ns,
            agcEnabled = agc
        )
        persistCurrentPreferences()
    }

    fun setAutoReconnect(enabled: Boolean) {
        // The client reads this flag when deciding whether to retry after a drop.
        webSocketClient.autoReconnectEnabled = enabled
        _uiState.update { it.copy(autoReconnect = enabled) }
        persistCurrentPreferences()
    }

    fun setLanguage(lang: String) {
        // Only "en" is kept. Any other value, such as "fr", is stored as "de".
        val safeLang = if (lang == "en") "en" else "de"
        _uiState.update { it.copy(language = safeLang) }
        persistCurrentPreferences()
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Selects a server: it normalizes the URL, looks up a stored session for it and persists the
     * choice. A null server id keeps the old id, and savedSession is replaced only when a stored
     * session is found.
     */
    fun updateServerBaseUrl(rawUrl: String, serverId: String? = null, customName: String? = null) {
        // A URL that does not normalize falls back to a fixed default instead of failing.
        val normalized = PairingUrlParser.normalizeServerBaseUrl(rawUrl) ?: "https://relay.example"
        val storedSession = sessionStore.findSession(normalized, serverId)
        _uiState.update { old ->
            val effectiveServerId = serverId ?: old.serverId
            // A stored session's name wins over the previous one, even when it has none
            val effectiveCustomName = customName?.takeIf { it.isNotBlank() }
                ?: if (storedSession != null) storedSession.customName else old.customServerName
            old.copy(
                serverBaseUrl = normalized,
                serverId = effectiveServerId,
                customServerName = effectiveCustomName,
                savedSession = storedSession ?: old.savedSession
            )
        }
        persistCurrentPreferences()
    }

    fun selectAudioRoute(routeType: AudioRouteType) {
        audioEngine.selectAudioRoute(routeType)
    }

    fun setParticipantVolume(playerKey: String, volumePercent: Int, muted: Boolean) {
        // Clamped to 0 to 200 percent. The preference map is updated and stored whole before the
        // UI and the engine are touched.
        val safeVol = volumePercent.coerceIn(0, 200)
        val newPref = ParticipantAudioPreference(playerKey, safeVol, muted)
        participantPrefsMap[playerKey] = newPref
        sessionStore.saveParticipantAudioPreferences(participantPrefsMap)

        // Update participant state
        var updatedParticipant: VoiceParticipant? = null
        // update may rerun this lambda under contention. updatedParticipant ends up holding the
        // copy from the run that was committed.
        _uiState.update { old ->
            val newParticipants = old.participants.map {
                if (it.playerKey == playerKey) it.copy(localVolumePercent = safeVol, localMuted = muted).also { updated -> updatedParticipant = updated } else it
            }
            old.copy(participants = newParticipants)
        }

        // Send native mute or gain adjustment to AudioEngine
        val targetParticipant = updatedParticipant
        // Only participants with a positive sourceId have an engine stream to adjust. Others get
        // only the state change and the server sync.
        if (targetParticipant != null && targetParticipant.sourceId > 0) {
            // For decoded fallbacks via software mixing, we pass safe volume multiplier (e.g. 0.5 for 50%)
            val fallbackGain = if (targetParticipant.uuid == null) (safeVol / 100f) else 1.0f
            audioEngine.setStreamLocalMuteAndFallbackGain(
                sourceId = targetParticipant.sourceId,
                muted = muted,
                fallbackGainLinear = fallbackGain
            )
        }

        // Sync the preference with the server
        webSocketClient.sendParticipantAudio(playerKey, safeVol, muted)
    }

    /**
     * The participant list is read before the update, so the loop below targets exactly the
     * players that were reset.
     */
    fun resetAllParticipantVolumes() {
        val activeParticipants = _uiState.value.participants
        participantPrefsMap.clear()
        // An empty map is stored, so no saved volumes come back on the next session.
        sessionStore.saveParticipantAudioPreferences(emptyMap())

        _uiState.update { old ->
            val resetParticipants = old.participants.map {
                it.copy(localVolumePercent = 100, localMuted = false)
            }
            old.copy(participants = resetParticipants)
        }

        for (p in activeParticipants) {
            if (p.sourceId > 0) {
                audioEngine.setStreamLocalMuteAndFallbackGain(
                    sourceId = p.sourceId,
                    muted = false,
                    fallbackGainLinear = 1.0f
                )
            }
            // Each current participant is reset on the server individually at 100 percent and
            // unmuted. Saved preferences for absent players are dropped only locally.
            webSocketClient.sendParticipantAudio(p.playerKey, 100, false)
        }
    }

    /**
     * A null id, name or password is passed through unchanged. The client decides what a join with
     * missing fields means.
     */
    fun joinGroup(groupId: String? = null, groupName: String? = null, password: String? = null) {
        webSocketClient.joinGroup(groupId, groupName, password)
    }

    fun createGroup(name: String, password: String?, type: GroupType, persistent: Boolean) =
        webSocketClient.createGroup(name, password, type, persistent)
    fun leaveGroup() = webSocketClient.leaveGroup()
    fun refreshGroupState() = webSocketClient.requestGroupState()
    fun sendChatMessage(message: String) = webSocketClient.sendChatMessage(message)
    fun runSpeakerTest() = audioEngine.playSpeakerTestTone()
    /**
     * Clears the previous message first, so the UI can tell a new run from an old result.
     */
    fun runMicrophoneCalibrationTest() {
        _uiState.update { it.copy(calibrationMessage = null) }
        // The engine reports null when the test could not run or failed. Otherwise it returns a
        // recommended profile and sensitivity.
        audioEngine.startMicrophoneTest(hasMicrophonePermission()) { result ->
            val lang = _uiState.value.language
            if (result != null) {
                // Each setter reconfigures the engine and persists, so a successful test saves its
                // recommendation.
                setVoiceProfile(result.recommendedProfile)
                setSensitivity(result.recommendedSensitivity)
                // The percentage truncates, so 0.257 is shown as 25 percent.
                val msg = if (lang == "de") {
                    "Kalibrierung abgeschlossen: Empfindlichkeit auf ${(result.recommendedSensitivity * 100).toInt()}% angepasst."
                } else {
                    "Calibration complete: sensitivity adjusted to ${(result.recommendedSensitivity * 100).toInt()}%."
                }
                _uiState.update { it.copy(calibrationMessage = msg) }
            } else {
                val msg = if (lang == "de") {
                    "Mikrofontest fehlgeschlagen – bitte Mikrofonberechtigung prüfen."
                } else {
                    "Microphone test failed – please check microphone permission."
                }
                _uiState.update { it.copy(calibrationMessage = msg) }
            }
        }
    }

    /**
     * Rebuilds the snapshot first, so the JSON matches the current state rather than the last
     * one-second tick. Only the diagnostics object is serialized.
     */
    fun buildSanitizedDiagnosticsJson(): String {
        updateDiagnosticsSnapshot()
        return GsonBuilder().setPrettyPrinting().create().toJson(_uiState.value.diagnostics)
    }

    /**
     * Applies a phase from the client. Transitional phases keep the microphone warm but stop
     * sending, and WAITING_FOR_GAME can schedule the next step of the auto-join rotation.
     */
    override fun onPhaseChanged(phase: ConnectionPhase, statusMessage: String?, errorCode: String?) {
        if (phase in setOf(ConnectionPhase.RECONNECTING, ConnectionPhase.HANDOFF_IN_PROGRESS,
                ConnectionPhase.NETWORK_WAITING, ConnectionPhase.WAITING_FOR_GAME)) {
            audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
        }

        // Rotation needs auto-join and more than one valid session. With a single session the
        // client's own waiting handles it.
        if (phase == ConnectionPhase.WAITING_FOR_GAME &&
            _uiState.value.autoJoinSavedServers &&
            sessionStore.loadAllValidSessions().size > 1) {
            autoScanNextJob?.cancel()
            // If still waiting for the game after a pause, rotate to the next saved session
            autoScanNextJob = repoScope.launch {
                // After 3.5 seconds the phase is checked again, and the rotation moves on only if
                // the same server is still waiting for the game.
                delay(3500L)
                if (_uiState.value.phase == ConnectionPhase.WAITING_FOR_GAME) {
                    val availableList = sessionStore.loadAllValidSessions()
                    if (availableList.size > 1) {
                        // The list is re-read, so the index wraps over its current size. With
                        // three sessions, the index runs 0, 1, 2, 0.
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
                lastErrorCode = errorCode
            )
        }

        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Name order: the user's custom name, then the server's advertised name, then the current
     * name. A blank server version keeps the current one.
     */
    override fun onServerConfigLoaded(config: ServerConfigJson, wsUrl: String, originHeader: String) {
        _uiState.update {
            it.copy(
                serverName = it.customServerName.ifBlank { config.serverName.ifBlank { it.serverName } },
                serverVersion = config.serverVersion.ifBlank { it.serverVersion },
                serverBuildId = config.buildId,
                relayMode = config.relayMode,
                legacyPasswordEnabled = config.legacyPasswordEnabled,
                webChatEnabled = config.webChatEnabled,
                wsUrl = wsUrl,
                originHeader = originHeader
            )
        }
    }

    /**
     * Completes a join: it saves the session under the pending or current custom name, refreshes
     * stored lists, marks the state CONNECTED and then starts audio and sends the voice range.
     */
    override fun onAuthenticated(
        username: String,
        serverName: String,
        serverVersion: String,
        authMode: String,
        reconnectedWithSession: Boolean,
        savedSession: SavedVoiceSession?
    ) {
        autoScanNextJob?.cancel()
        // The pending name from the call that started this connect wins over the current custom
        // name. It is cleared at once, so it applies to one authentication only.
        val customOverride = pendingCustomServerName.takeIf { it.isNotBlank() } ?: _uiState.value.customServerName.takeIf { it.isNotBlank() } ?: ""
        pendingCustomServerName = ""

        // A session from the server is copied with the custom name. Without one, finalSession is
        // null and nothing is saved.
        val finalSession = savedSession?.let {
            if (customOverride.isNotBlank()) it.copy(customName = customOverride) else it
        }

        finalSession?.let { sessionStore.saveSession(it) }
        val allSessions = sessionStore.loadAllValidSessions()
        val updatedProfiles = sessionStore.loadSavedServerProfiles()

        // The store's active session, as just written, is preferred over the local copy.
        val finalActiveSession = sessionStore.loadActiveSession() ?: finalSession
        // Shown name order: the session's display name, then the custom name, then the name the
        // server sent.
        val uiServerName = finalActiveSession?.displayName?.takeIf { it.isNotBlank() } ?: customOverride.takeIf { it.isNotBlank() } ?: serverName

        _uiState.update {
            // Removes any participant whose name matches the authenticated user, ignoring case. A
            // blank username removes nobody.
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
                savedSessions = allSessions,
                savedServers = updatedProfiles,
                lastErrorCode = null,
                participants = keptParticipants,
                serverName = uiServerName,
                serverVersion = serverVersion,
                serverId = finalActiveSession?.serverId ?: it.serverId,
                customServerName = finalActiveSession?.customName ?: customOverride,
                reconnectAttempt = 0
            )
        }

        // Audio starts only after the state says CONNECTED. Capture opens only with RECORD_AUDIO
        // granted.
        audioEngine.startSession(hasMicrophonePermission())
        // Re-sends the locally chosen range after every authentication, reconnects included.
        webSocketClient.sendVoiceRange(_uiState.value.voiceRange)

        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Drops the stored session for the current server, where a blank server id counts as none. The
     * phase is left to onPhaseChanged.
     */
    override fun onSessionInvalidated(reasonCode: String, message: String) {
        sessionStore.clearSession(
            _uiState.value.serverBaseUrl,
            _uiState.value.serverId.takeIf { it.isNotBlank() }
        )
        val hasActiveOverlay = _uiState.value.overlayVisible
        // With the overlay visible the microphone stays warm, so a new pairing can start without
        // reopening capture.
        if (hasActiveOverlay) {
            audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
        } else {
            audioEngine.stopSession()
        }
        // Lists are re-read after the clear, so the removed session disappears from the UI.
        val refreshedSessions = sessionStore.loadAllValidSessions()
        val refreshedProfiles = sessionStore.loadSavedServerProfiles()
        val activeSession = sessionStore.loadActiveSession()
        _uiState.update {
            it.copy(
                hasActiveVoiceSession = false,
                lastErrorCode = reasonCode,
                statusMessage = message,
                savedSession = activeSession,
                savedSessions = refreshedSessions,
                savedServers = refreshedProfiles
            )
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * The engine gets the negotiated mic protocol and Opus settings before the state shows them.
     */
    override fun onCapabilitiesNegotiated(selectedProtocol: String, micProtocol: String, opusConfig: OpusConfig) {
        audioEngine.setNegotiatedMicProtocol(micProtocol)
        audioEngine.updateOpusConfig(opusConfig)
        _uiState.update { it.copy(selectedProtocol = selectedProtocol, micProtocol = micProtocol, opusConfig = opusConfig) }
    }

    override fun onParticipantsUpdated(participants: Map<String, VoiceParticipant>) {
        // The username match below ignores case, and a blank username removes nobody. The sort
        // puts speaking participants first, then connected ones, then orders by username, ignoring
        // case.
        val localUsername = _uiState.value.username
        // Applies local mute and gain to every entry with an engine stream, including the local
        // player's entry, before the filtering below.
        participants.values.forEach { participant ->
            if (participant.sourceId > 0L) {
                // Gain from the participant's own volume applies only when there is no uuid. For
                // example, 80 percent becomes 0.8.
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
                localUsername.isNotBlank() && participant.username.equals(localUsername, ignoreCase = true)
            }
            .sortedWith(ParticipantUsernameComparator(ParticipantConnectedComparator(ParticipantSpeakingComparator())))
        // The whole list is replaced on each update. Participants missing from the map disappear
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

    /**
     * The action name is not stored. A blank message is stored as null, so the UI can hide the
     * feedback.
     */
    override fun onGroupActionFeedback(ok: Boolean, action: String, message: String) {
        _uiState.update { current ->
            current.copy(
                groupFeedbackSuccess = ok,
                groupFeedbackMessage = message.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * A range pushed by the server is persisted as if the user had picked it, but it is not sent
     * back.
     */
    override fun onVoiceRangeUpdated(mode: VoiceRangeMode) {
        _uiState.update { current ->
            current.copy(voiceRange = mode)
        }
        persistCurrentPreferences()
    }

    /**
     * Applies audio settings pushed by the server to the engine and the state and persists them.
     * Master volume is clamped like the local setter and stays unchanged when null.
     */
    override fun onClientAudioSettingReceived(micMuted: Boolean, outputMuted: Boolean, masterVolume: Int?) {
        audioEngine.setMicMuted(micMuted)
        audioEngine.setOutputMuted(outputMuted)
        masterVolume?.let { audioEngine.setMasterVolumePercent(it.coerceIn(0, 200)) }
        _uiState.update { current ->
            current.copy(
                micMuted = micMuted,
                outputMuted = outputMuted,
                masterVolumePercent = masterVolume?.coerceIn(0, 200) ?: current.masterVolumePercent
            )
        }
        persistCurrentPreferences()
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Admin mute reaches the engine and the UI but is not persisted and not reported back.
     */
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
        // Keeps only the newest 100 messages. A 101st message drops the oldest.
        _uiState.update { current ->
            current.copy(chatMessages = (current.chatMessages + message).takeLast(100))
        }
    }

    override fun onPongReceived(rttMs: Long, quality: ConnectionQualityRating) {
        _uiState.update { current -> current.copy(rttMs = rttMs, connectionQuality = quality) }
    }

    /**
     * Called while the client waits for a target network or server. The message is preferred over
     * the target name for the status text.
     */
    override fun onNetworkWaiting(targetServer: String?, message: String?) {
        audioEngine.pauseNetworkTransmissionKeepCaptureWarm()
        _uiState.update { current ->
            current.copy(
                phase = ConnectionPhase.NETWORK_WAITING,
                statusMessage = message ?: targetServer
            )
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * A null reason keeps the previous error code, so the reason for the drop stays visible across
     * attempts.
     */
    override fun onReconnectScheduled(attempt: Int, delayMs: Long, reasonCode: String?) {
        _uiState.update { current ->
            current.copy(reconnectAttempt = attempt, lastErrorCode = reasonCode ?: current.lastErrorCode)
        }
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    /**
     * Incoming binary frames go straight to the engine without touching the UI state.
     */
    override fun onBinaryAudioFrame(bytes: ByteArray) {
        audioEngine.handleIncomingBinaryAudio(bytes)
    }

    /**
     * First value is micMuted, second is outputMuted.
     */
    override fun provideClientStatus(): Pair<Boolean, Boolean> {
        return _uiState.value.let { state -> state.micMuted to state.outputMuted }
    }

    override fun provideLocalSpeaking(): Boolean {
        return _uiState.value.localSpeaking
    }

    override fun provideJitterSnapshot(): JitterBufferSnapshot {
        return audioEngine.jitterSnapshot()
    }

    /**
     * Hands out a copy, so the client's reads are not affected by later changes to the map.
     */
    override fun provideParticipantAudioPrefs(): Map<String, ParticipantAudioPreference> {
        return HashMap(participantPrefsMap)
    }

    /**
     * Builds the snapshot from one state read plus live engine counters, and also refreshes the
     * battery and overlay flags in the same update.
     */
    private fun updateDiagnosticsSnapshot() {
        val state = _uiState.value
        val jitterSnapshot = audioEngine.jitterSnapshot()
        val opusStats: OpusCodecManager.DecodeStatsSnapshot = audioEngine.opusCodec.statsSnapshot()
        // Arguments are positional, so their order must match the DiagnosticsSnapshot constructor
        // exactly. A blank server id is stored as null.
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
            audioEngine.sentFramesCount.value,
            audioEngine.receivedFramesCount.value,
            opusStats.decodeErrors,
            jitterSnapshot,
            state.selectedAudioRoute,
            BatteryOptimizationHelper.isIgnoringBatteryOptimizations(appContext),
            VoiceChatForegroundService.isRunning()
        )
        _uiState.update { current ->
            current.copy(
                batteryOptimizationIgnored = diagnostics.batteryOptimizationIgnored,
                overlayPermissionGranted = InGameOverlayManager.canDrawOverlays(appContext),
                diagnostics = diagnostics
            )
        }
    }

    /**
     * Stores the settings subset of the current state. Mic mute, admin mute, server id and
     * participants are not part of it, so they are not restored on the next start.
     */
    private fun persistCurrentPreferences() {
        val state = _uiState.value
        sessionStore.savePreferences(
            SecureSessionStore.UserPreferences(
                serverBaseUrl = state.serverBaseUrl,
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

    /**
     * Registers once. A thrown exception leaves the flag false. A null manager still sets the flag
     * without registering anything.
     */
    private fun registerNetworkCallbackIfNeeded() {
        if (networkCallbackRegistered) return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // The request asks only for internet capability, so any such network, Wi-Fi or
            // cellular, triggers onAvailable.
            connectivityManager?.registerNetworkCallback(request, networkCallback)
            networkCallbackRegistered = true
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Immutable snapshot of everything the UI shows. Every change makes a copy through
     * _uiState.update, and the defaults apply before preferences and server data arrive.
     */
    data class VoiceUiState(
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
