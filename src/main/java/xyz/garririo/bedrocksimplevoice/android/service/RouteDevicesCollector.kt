/*
 * Each emitted list of audio route devices replaces availableAudioRoutes in the repository's
 * shared UI state as a whole, and the other state fields are kept.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteDevice

internal class RouteDevicesCollector(
    private val repository: VoiceSessionRepository,
) : FlowCollector<List<AudioRouteDevice>> {
    override suspend fun emit(value: List<AudioRouteDevice>) {
        // The list is stored as received, so an empty emission clears the available routes.
        repository._uiState.update { it.copy(availableAudioRoutes = value) }
    }
}
