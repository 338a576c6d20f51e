package xyz.garririo.bedrocksimplevoice.android.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import xyz.garririo.bedrocksimplevoice.android.audio.AndroidAudioEngine
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.overlay.InGameOverlayManager
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionQualityRating
import xyz.garririo.bedrocksimplevoice.android.protocol.JoinCredentials
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedServerProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceGroupState
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore
import xyz.garririo.bedrocksimplevoice.android.util.BatteryOptimizationHelper

class VoiceSessionRepository private constructor(private val appContext: Context) : BsvWebSocketClient.Listener {

    private val _uiState = MutableStateFlow(VoiceUiState())

    private var autoScannerIndex = 0
    private var autoScanNextJob: Job? = null

    // Custom server name chosen for the pending connection
    @Volatile private var pendingCustomServerName: String? = null

    private val sessionStore = SecureSessionStore(appContext.applicationContext)

    private val audioEngine = AndroidAudioEngine(appContext, this)

    private val webSocketClient = BsvWebSocketClient(appContext, this)

    fun renameServerProfile(profile: SavedServerProfile, newCustomName: String) {
        sessionStore.upsertServerProfile(
            customName = newCustomName.trim(),
            baseUrl = profile.serverBaseUrl,
            serverId = profile.serverId,
            username = profile.lastUsername,
        )
        refreshSavedServersAndSessions()
        // Update live state if this is the currently selected server
        if (_uiState.value.serverBaseUrl.equals(profile.serverBaseUrl, ignoreCase = true) &&
            _uiState.value.serverId == (profile.serverId ?: "")
        ) {
            // A blank new name keeps the current serverName, but customServerName still becomes
            // the trimmed, possibly empty, string.
            _uiState.update { it.copy(serverName = newCustomName.trim().ifBlank { it.serverName }, customServerName = newCustomName.trim()) }
        }
    }

    fun deleteServerProfile(profileId: String) {
        sessionStore.deleteServerProfile(profileId)
        refreshSavedServersAndSessions()
    }

    fun selectOrConnectServerProfile(profile: SavedServerProfile): Boolean {
        // The name is recorded before any connect, so that it is available when the connection
        // reports back.
        pendingCustomServerName = profile.customName

        val matchingSession = sessionStore.findSession(
            baseUrl = profile.serverBaseUrl,
            serverId = profile.serverId,
        )

        _uiState.update {
            it.copy(
                serverBaseUrl = profile.serverBaseUrl,
                serverId = profile.serverId.orEmpty(),
                serverName = profile.customName?.ifBlank { it.serverName } ?: it.serverName,
                customServerName = profile.customName,
                savedSession = matchingSession ?: it.savedSession,
            )
        }
        persistCurrentPreferences()

        // The server is selected and preferences are persisted even when this returns false.
        // Without a stored session, or with an expired one, the caller must ask for a pairing
        // code.
        if (matchingSession == null || matchingSession.isExpired()) return false
        connectWithSpecificSession(matchingSession)
        return true
    }

    fun connectWithSpecificSession(session: SavedVoiceSession, isAutoBackgroundScan: Boolean = false) {
        // Any scheduled auto-scan job is cancelled before this connection overwrites the state.
        autoScanNextJob?.cancel()
        pendingCustomServerName = session.customName
        _uiState.update {
            it.copy(
                phase = if (isAutoBackgroundScan) {
                    // Background scans never show CONNECTING. Only DISCONNECTED moves to
                    // WAITING_FOR_GAME; any other phase, such as AUTH_FAILED, stays as it is until
                    // the client reports back.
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
        val credentials = JoinCredentials(
            serverBaseUrl = session.serverBaseUrl,
            serverId = session.serverId,
            sessionToken = session.sessionToken,
        )
        startServiceAndPrewarmAudio()
        webSocketClient.connect(credentials, true)
    }

    fun tryStartAutoConnectToSavedServers() {
        if (!_uiState.value.autoJoinSavedServers) return
        // A new scan starts only from idle or failed phases, so that it never replaces an active
        // or in-progress connection.
        if (_uiState.value.phase in setOf(ConnectionPhase.CONNECTING, ConnectionPhase.AUTHENTICATING, ConnectionPhase.CONNECTED, ConnectionPhase.HANDOFF_IN_PROGRESS)) return
        val allSessions = sessionStore.loadAllValidSessions()
        if (allSessions.isNotEmpty()) {
            // Every scan restarts at the first valid session.
            autoScannerIndex = 0
            connectWithSpecificSession(allSessions[0], isAutoBackgroundScan = true)
        }
    }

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

    fun setOverlayVisibleState(visible: Boolean) {
        _uiState.update {
            it.copy(
                overlayPermissionGranted = InGameOverlayManager.canDrawOverlays(appContext),
                overlayVisible = visible,
            )
        }
    }

    fun showInGameOverlay() {
        val overlayAllowed = InGameOverlayManager.canDrawOverlays(appContext)
        _uiState.update {
            it.copy(
                overlayPermissionGranted = overlayAllowed,
            )
        }
        // Permission state is recorded first, so the UI reflects a denial even though this returns
        // early to open settings.
        if (!overlayAllowed) {
            InGameOverlayManager.openOverlayPermissionSettings(appContext)
            return
        }
        if (hasMicrophonePermission()) {
            audioEngine.prewarmCaptureInForeground(openInputCapture = true)
        }
        VoiceChatForegroundService.showInGameOverlay(appContext)
        // Overlay scanning starts only from DISCONNECTED, so that an existing connection or
        // failure is left alone.
        if (_uiState.value.autoJoinSavedServers && _uiState.value.phase == ConnectionPhase.DISCONNECTED) {
            tryStartAutoConnectToSavedServers()
        }
    }

    fun hideInGameOverlay() {
        VoiceChatForegroundService.hideInGameOverlay(appContext)
    }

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

    fun connectWithPairingInput(rawCodeOrUrl: String, overrideServerBaseUrl: String? = null, overrideServerId: String? = null, customServerName: String? = null) {
        autoScanNextJob?.cancel()
        val baseUrl = overrideServerBaseUrl?.takeIf { it.isNotBlank() } ?: _uiState.value.serverBaseUrl
        val parsed = PairingUrlParser.parsePairingInput(rawCodeOrUrl, baseUrl)
        if (parsed == null) {
            _uiState.update {
                it.copy(
                    phase = ConnectionPhase.AUTH_FAILED,
                    errorMessage = if (it.language == "de") "Ungültiger Verbindungscode oder Link (4–9 Ziffern erwartet)." else "Invalid connection code or link (expected 4–9 digits).",
                    errorCode = "PAIRING_CODE_INVALID",
                )
            }
            return
        }

        // A serverId from the parsed input wins over the override. A blank override counts as
        // null.
        val serverId = parsed.serverId ?: overrideServerId?.trim()?.ifEmpty { null }

        // If the caller provided a name, pre-set the pending custom name
        if (!customServerName.isNullOrBlank()) {
            pendingCustomServerName = customServerName.trim()
        }

        updateServerBaseUrl(parsed.serverBaseUrl, serverId, customServerName)
        val existingSession = sessionStore.findSession(parsed.serverBaseUrl, serverId)
        // A pairing code takes precedence. Any stored token for the same server is still sent
        // alongside it.
        val credentials = if (!parsed.pairingCode.isNullOrBlank()) {
            JoinCredentials(
                serverBaseUrl = parsed.serverBaseUrl,
                serverId = serverId,
                pairingCode = parsed.pairingCode,
                sessionToken = existingSession?.sessionToken,
            )
        } else if (existingSession != null) {
            // Without a pairing code, the stored session's token is reused. Its serverId is used
            // only when none was resolved above.
            JoinCredentials(
                serverBaseUrl = existingSession.serverBaseUrl,
                serverId = serverId ?: existingSession.serverId,
                sessionToken = existingSession.sessionToken,
            )
        } else {
            // With neither a pairing code nor a stored session, the phase goes to AUTH_FAILED and
            // no connection is attempted.
            _uiState.update {
                it.copy(
                    phase = ConnectionPhase.AUTH_FAILED,
                    errorMessage = if (it.language == "de") {
                        "Bitte gib den 4–9-stelligen /voice-Code ein oder scanne den QR-Code."
                    } else {
                        "Please enter the 4–9 digit /voice code or scan the QR code."
                    },
                    errorCode = "PAIRING_CODE_REQUIRED",
                )
            }
            return
        }
        startServiceAndPrewarmAudio()
        webSocketClient.connect(credentials, false)
    }

    fun connectWithSavedSession() {
        // The session already in the UI state is preferred over the store's active session. With
        // neither, nothing happens.
        val session = _uiState.value.savedSession ?: sessionStore.loadActiveSession() ?: return
        connectWithSpecificSession(session)
    }

    private fun startServiceAndPrewarmAudio() {
        // With overlay permission, the overlay path replaces a plain service start. The input
        // stream is opened only if RECORD_AUDIO is granted; otherwise capture is only prewarmed.
        if (InGameOverlayManager.canDrawOverlays(appContext)) {
            VoiceChatForegroundService.showInGameOverlay(appContext)
        } else {
            VoiceChatForegroundService.startOrUpdateService(appContext)
        }
        audioEngine.prewarmCaptureInForeground(openInputCapture = hasMicrophonePermission())
    }

    fun disconnectSession(stopForegroundService: Boolean = true) {
        autoScanNextJob?.cancel()
        // When the service stays up and the overlay is visible, capture is kept warm and only
        // transmission is paused. Every other case stops the audio session fully.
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
        webSocketClient.disconnect("User left voice chat")
        _uiState.update {
            it.copy(
                phase = ConnectionPhase.DISCONNECTED,
                reconnecting = false,
                errorMessage = null,
                errorCode = null,
                speaking = false,
                transmitting = false,
                remoteParticipants = emptyList(),
                groupState = VoiceGroupState(),
                pingMs = null,
                connectionQuality = ConnectionQualityRating.UNKNOWN,
            )
        }
        // The service is either stopped or only told to refresh. This runs after the state update
        // so that it sees DISCONNECTED.
        if (stopForegroundService) {
            VoiceChatForegroundService.stopService(appContext)
        } else {
            VoiceChatForegroundService.notifyStateChanged(appContext)
        }
    }

    fun revokeAndRemoveSavedSession() {
        // The revoke goes out before disconnectSession closes the socket. It is sent only while
        // CONNECTED; otherwise the sessions are cleared locally only.
        if (_uiState.value.phase == ConnectionPhase.CONNECTED) {
            webSocketClient.sendRevokeSession()
        }
        sessionStore.clearAllSessions()
        refreshSavedServersAndSessions()
        disconnectSession(stopForegroundService = true)
    }

    /**
     * Stored sessions are cleared, but the live connection and the service are left untouched.
     */
    fun forgetSavedSessionOnly() {
        sessionStore.clearAllSessions()
        refreshSavedServersAndSessions()
    }

    fun toggleMicMuted() {
        setMicMuted(!_uiState.value.micMuted)
    }

    companion object {
        @Volatile private var INSTANCE: VoiceSessionRepository? = null

        /**
         * Double-checked locking ensures one instance. Storing applicationContext keeps an
         * Activity from being retained by the singleton.
         */
        fun getInstance(context: Context): VoiceSessionRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VoiceSessionRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
