package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class AudioFlagCollector6(
    private val repository: VoiceSessionRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // This flag goes to voiceChatAudioEnabled, while AudioFlagCollector7 feeds
        // globalVoiceAudioEnabled instead.
        repository._uiState.update { it.copy(voiceChatAudioEnabled = value) }
    }
}
