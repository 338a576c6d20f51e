package xyz.garririo.bedrocksimplevoice.android.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import xyz.garririo.bedrocksimplevoice.android.audio.AndroidAudioEngine
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.overlay.InGameOverlayManager
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore
import xyz.garririo.bedrocksimplevoice.android.util.BatteryOptimizationHelper

/**
 * Simple service-level repository.
 * Holds websocket client + audio engine and exposes compose-friendly state.
 */
class VoiceSessionRepository private constructor(
    private val appContext: Context
) : BsvWebSocketClient.Listener {
    companion object {
        @Volatile
        private var instance: VoiceSessionRepository? = null

        fun getInstance(context: Context): VoiceSessionRepository {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // check inside the lock stops two threads from both constructing. The application
            // context is kept so no Activity is held by the singleton.
            return instance ?: synchronized(this) {
                instance ?: VoiceSessionRepository(context.applicationContext).also { repository ->
                    instance = repository
                }
            }
        }
    }

    private var autoScanNextJob: Job? = null
    private var autoScannerIndex = 0

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val sessionStore = SecureSessionStore(appContext)

    /**
     * Stored data is loaded once, here. The initial state and the engine setup in init both read
     * these snapshots.
     */
    private val initialPrefs = sessionStore.loadPreferences()
    private val initialSavedSession = sessionStore.loadActiveSession()
    private val initialSavedSessions = sessionStore.loadAllValidSessions()
    private val initialSavedServers = sessionStore.loadSavedServerProfiles()
    private var participantPrefsMap = sessionStore.loadParticipantAudioPreferences().toMutableMap()

    @Volatile
    private var pendingCustomServerName = ""

    /**
     * A saved active session takes precedence over preferences for the server URL. The other
     * fields fall back to empty values or the default display name.
     */
    private val _uiState = MutableStateFlow(
        VoiceUiState(
            serverBaseUrl = initialSavedSession?.serverBaseUrl ?: initialPrefs.serverBaseUrl,
            serverId = initialSavedSession?.serverId.orEmpty(),
            displayName = initialSavedSession?.displayName ?: "Bedrock Simple Voice",
            customName = initialSavedSession?.customName.orEmpty(),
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
    val uiState: StateFlow<VoiceUiState> = _uiState.asStateFlow()

    /**
     * These callbacks read webSocketClient only when invoked, which is why the later declaration
     * compiles. The engine must not call them during construction, before that property is
     * assigned.
     */
    val audioEngine: AndroidAudioEngine = AndroidAudioEngine(
        appContext,
        { data -> webSocketClient.sendBinaryAudioFrame(data) },
        { transmitting ->
            _uiState.update {
                it.copy(transmitting = transmitting)
            }
            // Reads _uiState.value after the update, so the status sent matches the state just
            // stored.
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
     * Socket work runs in its own IO scope, separate from repoScope.
     */
    val webSocketClient = BsvWebSocketClient(
        listener = this,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )

    private var networkCallbackRegistered = false
    /**
     * Becomes null if the system service is not a ConnectivityManager.
     */
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            webSocketClient.onNetworkAvailable()
        }
    }

    /**
     * Runs after every property initializer above, so the engine, the client and the connectivity
     * manager already exist. The saved settings are applied before the flows are observed.
     */
    init {
        with(audioEngine) {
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
        with(webSocketClient) {
            setAutoReconnectEnabled(initialPrefs.autoReconnect)
        }
        registerNetworkCallbackIfNeeded()
        observeAudioEngineFlows()
    }

}
