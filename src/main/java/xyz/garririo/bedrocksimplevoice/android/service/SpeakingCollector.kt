/*
 * Copies each emitted local speaking flag into localSpeaking in the repository's shared UI state,
 * leaving other fields unchanged.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpeakingCollector(
    private val repository: VoiceSessionRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        repository._uiState.update { it.copy(localSpeaking = value) }
    }
}
