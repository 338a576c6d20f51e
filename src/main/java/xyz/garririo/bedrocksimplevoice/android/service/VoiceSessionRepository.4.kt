package xyz.garririo.bedrocksimplevoice.android.service

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import xyz.garririo.bedrocksimplevoice.android.audio.AndroidAudioEngine
import xyz.garririo.bedrocksimplevoice.android.network.BsvWebSocketClient
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteType
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.protocol.ParticipantAudioPreference
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode
import xyz.garririo.bedrocksimplevoice.android.storage.SecureSessionStore

class VoiceSessionRepository private constructor(appContext: Context) : BsvWebSocketClient.Listener {
    companion object {
        @Volatile private var INSTANCE: VoiceSessionRepository? = null
        /**
         * Double-checked locking on the volatile field builds only one instance across threads.
         * The application context is kept so the singleton holds no Activity.
         */
        fun getInstance(context: Context): VoiceSessionRepository = INSTANCE ?: synchronized(this) { INSTANCE ?: VoiceSessionRepository(context.applicationContext).also { INSTANCE = it } }
    }

    private val appContext = appContext
    private val sessionStore = SecureSessionStore(appContext)
    private var participantPrefsMap: MutableMap<String, ParticipantAudioPreference> = mutableMapOf()

    private val _uiState = MutableStateFlow(VoiceUiState())

    private val audioEngine = AndroidAudioEngine(appContext)
    private val webSocketClient = BsvWebSocketClient(appContext, this)

    // micMuted represents the local hardware microphone state (manual mute)
    // outputMuted represents the global output mute state (Deafen mode)
    // transmitMode handles voice transmission intent (automatic vs PTT)
    fun setMicMuted(muted: Boolean) {
        audioEngine.setMicMuted(muted)
        _uiState.update { it.copy(micMuted = muted) }
        webSocketClient.sendClientStatus(
            muted = muted,
            deafened = _uiState.value.outputMuted,
            speaking = if (muted) false else _uiState.value.localSpeaking
        )
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    fun setOutputMuted(muted: Boolean) {
        audioEngine.setOutputMuted(muted)
        _uiState.update { it.copy(outputMuted = muted) }
        persistCurrentPreferences()
        webSocketClient.sendClientStatus(
            muted = _uiState.value.micMuted,
            deafened = muted,
            speaking = _uiState.value.localSpeaking
        )
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    fun toggleDeafenBoth() {
        // Both outputs must already be muted to count as deafened. If only one is muted, the
        // toggle mutes both instead of unmuting.
        val isCurrentlyDeafened = _uiState.value.micMuted && _uiState.value.outputMuted
        val targetMuted = !isCurrentlyDeafened
        audioEngine.setMicMuted(targetMuted)
        audioEngine.setOutputMuted(targetMuted)
        _uiState.update { it.copy(micMuted = targetMuted, outputMuted = targetMuted) }
        persistCurrentPreferences()
        webSocketClient.sendClientStatus(
            muted = targetMuted,
            deafened = targetMuted,
            speaking = if (targetMuted) false else _uiState.value.localSpeaking
        )
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    fun setPushToTalkPressed(pressed: Boolean) {
        audioEngine.setPushToTalkPressed(pressed)
        _uiState.update { it.copy(pushToTalkPressed = pressed) }
    }

    fun setVoiceRange(mode: VoiceRangeMode) {
        _uiState.update { it.copy(voiceRangeMode = mode) }
        persistCurrentPreferences()
        webSocketClient.sendVoiceRange(mode)
    }

    fun setMasterVolumePercent(volumePercent: Int) {
        // Volume stays within 0..200 percent, so 250 becomes 200 and -5 becomes 0.
        val safeVolume = volumePercent.coerceIn(0, 200)
        audioEngine.setMasterVolumePercent(safeVolume)
        _uiState.update { it.copy(masterVolumePercent = safeVolume) }
        persistCurrentPreferences()
    }

    fun setTransmitMode(mode: TransmitMode) {
        audioEngine.setTransmitMode(mode)
        _uiState.update { it.copy(transmitMode = mode) }
        // Switching mode clears any held push-to-talk state, so a press from the old mode does not
        // keep transmitting.
        audioEngine.setPushToTalkPressed(false)
        persistCurrentPreferences()
    }

    fun setVoiceProfile(profile: VoiceProfile) {
        _uiState.update { it.copy(voiceProfile = profile) }
        // This reads the state after the update above, so the engine gets the new profile together
        // with the current mode, sensitivity, volume and output mute.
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
        // Sensitivity stays within 0.1..0.9, so 0.0 becomes 0.1 and 1.0 becomes 0.9.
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

    fun setHardwareAudioProcessing(aec: Boolean, ns: Boolean, agc: Boolean) {
        _uiState.update { it.copy(aecEnabled = aec, nsEnabled = ns, agcEnabled = agc) }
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
        webSocketClient.setAutoReconnectEnabled(enabled)
        _uiState.update { it.copy(autoReconnectEnabled = enabled) }
        persistCurrentPreferences()
    }

    fun setLanguage(lang: String) {
        // Only "en" is kept as given. Every other value, including blank, falls back to "de".
        val safeLang = if (lang == "en") "en" else "de"
        _uiState.update { it.copy(selectedLanguage = safeLang) }
        persistCurrentPreferences()
        VoiceChatForegroundService.notifyStateChanged(appContext)
    }

    fun updateServerBaseUrl(rawUrl: String, serverId: String? = null, customName: String? = null) {
        // A URL that cannot be normalized falls back to the default relay. The session lookup
        // below then uses that fallback.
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
        val safeVol = volumePercent.coerceIn(0, 200)
        val newPref = ParticipantAudioPreference(playerKey, safeVol, muted)
        participantPrefsMap[playerKey] = newPref
        // The preference is stored and later sent to the server even when no listed participant
        // has this key.
        sessionStore.saveParticipantAudioPreferences(participantPrefsMap)

        // Update participant state
        var updatedParticipant: VoiceParticipant? = null
        // updatedParticipant stays null when no participant matches playerKey. The engine call
        // below is then skipped.
        _uiState.update { old ->
            val newParticipants = old.participants.map {
                if (it.playerKey == playerKey) it.copy(volumePercent = safeVol, muted = muted).also { updated -> updatedParticipant = updated } else it
            }
            old.copy(participants = newParticipants)
        }

        // Send native mute or gain adjustment to AudioEngine
        val targetParticipant = updatedParticipant
        // Only a positive sourceId refers to a stream the engine can adjust.
        if (targetParticipant != null && targetParticipant.sourceId > 0) {
            // For decoded fallbacks via software mixing, we pass safe volume multiplier (e.g. 0.5 for 50%)
            val fallbackGain = if (targetParticipant.uuid == null) (safeVol / 100f) else 1.0f
            audioEngine.setStreamLocalMuteAndFallbackGain(
                sourceId = targetParticipant.sourceId,
                muted = muted,
                gain = fallbackGain
            )
        }

        // Sync the preference with the server
        webSocketClient.sendParticipantAudio(playerKey, safeVol, muted)
    }

    fun resetAllParticipantVolumes() {
        // This snapshot is taken before the reset. Server resets go only to players listed now,
        // while stored preferences for absent players are cleared locally.
        val activeParticipants = _uiState.value.participants
        participantPrefsMap.clear()
        sessionStore.saveParticipantAudioPreferences(emptyMap())

        _uiState.update { old ->
            val resetParticipants = old.participants.map {
                it.copy(volumePercent = 100, muted = false)
            }
            old.copy(participants = resetParticipants)
        }

        for (p in activeParticipants) {
            if (p.sourceId > 0) {
                audioEngine.setStreamLocalMuteAndFallbackGain(
                    sourceId = p.sourceId,
                    muted = false,
                    gain = 1.0f
                )
            }
            webSocketClient.sendParticipantAudio(p.playerKey, 100, false)
        }
    }

    fun joinGroup(groupId: String? = null, groupName: String? = null, password: String? = null) {
        webSocketClient.joinGroup(groupId, groupName, password)
    }
}
