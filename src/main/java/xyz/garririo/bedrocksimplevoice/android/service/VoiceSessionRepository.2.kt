package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore

/**
 * Holds the voice session UI state: mirrors the audio engine's flows into it,
 * refreshes saved servers and sessions, and updates onboarding, auto-join and
 * named server profile settings.
 */
class VoiceSessionRepository(
    context: android.content.Context
) : BsvWebSocketClient.Listener {

    /**
     * The application context lets the long-lived repository avoid holding an Activity.
     */
    private val appContext = context.applicationContext
    private val sessionStore = SecureSessionStore(appContext)
    /**
     * SupervisorJob keeps one failed collector from cancelling the other collectors and the
     * diagnostics loop.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _uiState = MutableStateFlow(VoiceUiState())

    private fun observeAudioEngineFlows() {
        repoScope.launch {
            // Returning current when the value is equal skips the copy.
            audioEngine.micLevelPercent.collect { level ->
                _uiState.update { current ->
                    if (current.audioDebugLevelPercent == level) current else current.copy(audioDebugLevelPercent = level)
                }
            }
        }
        repoScope.launch {
            audioEngine.vadThresholdPercent.collect { threshold ->
                _uiState.update { current ->
                    if (current.audioDebugVadPercent == threshold) current else current.copy(audioDebugVadPercent = threshold)
                }
            }
        }
        repoScope.launch {
            audioEngine.isReceivingAudio.collect { receiving ->
                _uiState.update { current ->
                    if (current.micReceivingMetersEnabled == receiving) current else current.copy(micReceivingMetersEnabled = receiving)
                }
            }
        }
        repoScope.launch {
            audioEngine.availableRoutes.collect { routes ->
                _uiState.update { current ->
                    if (current.availableRoutes == routes) current else current.copy(availableRoutes = routes)
                }
            }
        }
        repoScope.launch {
            audioEngine.selectedRouteType.collect { route ->
                _uiState.update { current ->
                    if (current.selectedRoute == route) current else current.copy(selectedRoute = route)
                }
            }
        }
        repoScope.launch {
            audioEngine.micTestActive.collect { active ->
                _uiState.update { current ->
                    if (current.isTestingMic == active) current else current.copy(isTestingMic = active)
                }
            }
        }
        repoScope.launch {
            audioEngine.speakerTestActive.collect { active ->
                _uiState.update { current ->
                    if (current.isTestingSpeaker == active) current else current.copy(isTestingSpeaker = active)
                }
            }
        }
        // Polls until repoScope is cancelled. The first snapshot comes one second after start, not
        // immediately.
        repoScope.launch {
            while (isActive) {
                delay(1_000)
                updateDiagnosticsSnapshot()
            }
        }
    }

    fun refreshSavedServersAndSessions() {
        val active = sessionStore.loadActiveSession()
        val sessions = sessionStore.loadAllValidSessions()
        val profiles = sessionStore.loadSavedServerProfiles()
        _uiState.update { it.copy(activeSession = active, savedSessions = sessions, savedServers = profiles) }
    }

    fun completeOnboarding() {
        _uiState.update { it.copy(hasCompletedOnboarding = true) }
        // Persisting after the update writes the new flag.
        persistCurrentPreferences()
    }

    fun reopenOnboardingGuide() {
        // Unlike completeOnboarding, this change is not persisted.
        _uiState.update { it.copy(hasCompletedOnboarding = false) }
    }

    fun setAutoJoinSavedServers(enabled: Boolean) {
        _uiState.update { it.copy(autoJoinSavedServersEnabled = enabled) }
        persistCurrentPreferences()
        // Reads the state after the update, so auto-connect only starts when no connection phase
        // is in progress.
        if (enabled && _uiState.value.phase == ConnectionPhase.DISCONNECTED) {
            tryStartAutoConnectToSavedServers()
        }
    }

    fun saveNamedServerProfile(customName: String, serverBaseUrl: String, serverId: String? = null) {
        // If normalization returns null, a fixed default URL is saved and applied instead of the
        // raw input.
        val trimmedUrl = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl) ?: "https://voice-server.example"
        // A blank or whitespace-only id is stored as null rather than as an empty string.
        val cleanServerId = serverId?.trim()?.takeIf(String::isNotEmpty)
        sessionStore.upsertServerProfile(customName = customName.trim(), serverBaseUrl = trimmedUrl, serverId = cleanServerId)
        // Refreshing first lets the saved list show the new profile before the URL is applied.
        refreshSavedServersAndSessions()
        updateServerBaseUrl(rawUrl = trimmedUrl, serverId = cleanServerId, customName = customName.trim())
    }

    companion object {
        @Volatile
        private var INSTANCE: VoiceSessionRepository? = null
    }

}
