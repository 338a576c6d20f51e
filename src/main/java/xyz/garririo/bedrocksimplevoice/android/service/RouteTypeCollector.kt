package xyz.garririo.bedrocksimplevoice.android.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteType

internal class RouteTypeCollector(
    private val repository: VoiceSessionRepository,
) : FlowCollector<AudioRouteType> {
    override suspend fun emit(value: AudioRouteType) {
        // Only selectedAudioRoute changes; the atomic update keeps fields written concurrently by
        // other collectors.
        repository._uiState.update { it.copy(selectedAudioRoute = value) }
    }
}
