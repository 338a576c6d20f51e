/*
 * Checks the repository through its public methods and uiState. Persistence goes through
 * restarted(), which drops the singleton so getInstance builds a new repository over the same
 * storage; state read from it must have been written, not merely held in memory. The repository
 * field keeps pointing at the first instance, so calls after restarted() still go to that one.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import xyz.garririo.bedrocksimplevoice.android.freshApp
import xyz.garririo.bedrocksimplevoice.android.resetRepository
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant

@RunWith(RobolectricTestRunner::class)
class VoiceSessionRepositoryTest {
    /**
     * Declared before repository, so the singleton is cleared before getInstance runs.
     */
    private val app = freshApp()
    private val repository = VoiceSessionRepository.getInstance(app)

    /** A second repository built over the same storage, as after a restart. */
    private fun restarted(): VoiceSessionRepository {
        resetRepository()
        return VoiceSessionRepository.getInstance(app)
    }

    @Test
    fun onboardingIsPersistedAndReopenIsNot() {
        assertFalse(repository.uiState.value.onboardingCompleted)
        repository.completeOnboarding()
        assertTrue(restarted().uiState.value.onboardingCompleted)
        repository.reopenOnboardingGuide()
        assertFalse(repository.uiState.value.onboardingCompleted)
    }

    @Test
    fun serverProfilesAreAddedRenamedAndDeleted() {
        // The name is given with spaces and the URL with a trailing slash; the stored name is
        // trimmed to "Home" and also becomes the current custom server name.
        repository.saveNamedServerProfile(" Home ", "http://192.168.0.10:8080/")
        val saved = repository.uiState.value.savedServers.single()
        assertEquals("Home", saved.customName)
        assertEquals("Home", repository.uiState.value.customServerName)
        // Renaming the current profile also renames the shown serverName.
        repository.renameServerProfile(saved, "Castle")
        assertEquals(listOf("Castle"), repository.uiState.value.savedServers.map { it.customName })
        assertEquals("Castle", repository.uiState.value.serverName)
        assertEquals(listOf("Castle"), restarted().uiState.value.savedServers.map { it.customName })
        // Profiles are deleted by id, not by object.
        repository.deleteServerProfile(repository.uiState.value.savedServers.single().id)
        assertTrue(repository.uiState.value.savedServers.isEmpty())
    }

    @Test
    fun selectingAProfileWithoutSessionAsksForACode() {
        repository.saveNamedServerProfile("Home", "http://192.168.0.10:8080")
        // A freshly saved profile has no session, so selecting it returns false and the phase
        // stays DISCONNECTED.
        assertFalse(repository.selectOrConnectServerProfile(repository.uiState.value.savedServers.single()))
        assertEquals(ConnectionPhase.DISCONNECTED, repository.uiState.value.phase)
    }

    @Test
    fun pairingInputErrors() {
        repository.connectWithPairingInput("")
        assertEquals("PAIRING_CODE_INVALID", repository.uiState.value.lastErrorCode)
        assertEquals(ConnectionPhase.AUTH_FAILED, repository.uiState.value.phase)
        repository.connectWithPairingInput("bedrocksimplevoice://join?server=survival")
        // A link that names only the server selects it and still asks for the code.
        assertEquals("PAIRING_CODE_REQUIRED", repository.uiState.value.lastErrorCode)
        assertEquals("survival", repository.uiState.value.serverId)
    }

    @Test
    fun preferencesAreAppliedAndPersisted() {
        repository.setLanguage("en")
        repository.setTransmitMode(TransmitMode.PUSH_TO_TALK)
        // 5 is stored and reloaded as 0.9, so a value above 0.9 is cut down to it.
        repository.setSensitivity(5f)
        val state = restarted().uiState.value
        assertEquals("en", state.language)
        assertEquals(TransmitMode.PUSH_TO_TALK, state.transmitMode)
        assertEquals(0.9f, state.sensitivity, 0.0001f)
    }

    @Test
    fun pushToTalkTransmissionShowsLocalSpeaking() {
        // Starts the engine without a microphone, so the frame passed in below is the only input.
        repository.audioEngine.startSession(hasMicrophonePermission = false)
        repository.setTransmitMode(TransmitMode.PUSH_TO_TALK)
        repository.setPushToTalkPressed(true)
        // A ramp that climbs 0, 500 … 19500 and restarts every 40 samples (sample 41 is 500), loud
        // enough to count as speaking.
        repository.audioEngine.processCapturedFrame(ShortArray(BsvAudioFrameCodec.FRAME_SAMPLES) { (it % 40 * 500).toShort() })
        // Checked right after processCapturedFrame returns, with no looper idling.
        assertTrue(repository.uiState.value.localSpeaking)
    }

    @Test
    fun participantVolumeIsKeptAndReset() {
        repository.onParticipantsUpdated(mapOf("steve" to VoiceParticipant(playerKey = "steve", username = "Steve", sourceId = 7)))
        // Lets main-looper work from the update run before participants is read.
        ShadowLooper.idleMainLooper()
        // Sets 150 percent volume with local mute on; resetAllParticipantVolumes then puts the
        // volume back to 100.
        repository.setParticipantVolume("steve", 150, true)
        val steve = repository.uiState.value.participants.single()
        assertEquals(150, steve.localVolumePercent)
        assertTrue(steve.localMuted)
        repository.resetAllParticipantVolumes()
        assertEquals(100, repository.uiState.value.participants.single().localVolumePercent)
    }
}
