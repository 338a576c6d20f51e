/*
 * Each emitted microphone level replaces micLevelPercent in the repository's shared UI state, and
 * every other field keeps its current value.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InputLevelCollector(
    private val repository: VoiceSessionRepository,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // update reapplies this copy if another writer changed the state in the meantime, so
        // writes from other collectors are not lost.
        repository._uiState.update { it.copy(micLevelPercent = value) }
    }
}
