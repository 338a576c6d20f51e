package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class AudioFlagCollector7(
    private val repository: VoiceSessionRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // This flag goes to globalVoiceAudioEnabled, kept apart from voiceChatAudioEnabled, which
        // AudioFlagCollector6 sets.
        repository._uiState.update { it.copy(globalVoiceAudioEnabled = value) }
    }
}
