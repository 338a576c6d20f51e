package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class OutputLevelCollector(
    private val repository: VoiceSessionRepository,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Only outputLevel changes here; update retries on contention, keeping sibling collectors'
        // writes.
        repository._uiState.update { it.copy(outputLevel = value) }
    }
}
