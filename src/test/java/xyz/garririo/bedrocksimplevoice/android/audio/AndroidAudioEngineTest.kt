/*
 * Checks the audio engine with no microphone. The three callbacks given to the engine append sent
 * packets, transmit-state changes and speaker levels to lists. Each test hands frames straight to
 * processCapturedFrame or handleIncomingBinaryAudio, then checks those lists and the engine's
 * counters. Sent packets are checked by decoding them with the frame codec and a separate
 * OpusCodecManager.
 */
package xyz.garririo.bedrocksimplevoice.android.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.garririo.bedrocksimplevoice.android.freshApp
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AndroidAudioEngineTest {
    private val sent = ArrayList<ByteArray>()
    private val transmitting = ArrayList<Boolean>()
    private val speakers = ArrayList<Pair<Long, Float>>()
    /**
     * JUnit builds a new test instance for each test, so every test gets its own engine, empty
     * lists and a freshApp with the permissions granted.
     */
    private val engine = AndroidAudioEngine(freshApp(), { sent += it }, { transmitting += it }, { id, level -> speakers += id to level })

    /**
     * One frame of a 440 Hz sine at 48 kHz with peak 12000; seed shifts the sample index by seed ×
     * 960, so tone(2) starts at index 1920 and each seed gives a different frame.
     */
    private fun tone(seed: Int = 0) = ShortArray(BsvAudioFrameCodec.FRAME_SAMPLES) { i ->
        (sin((i + seed * 960) * 2 * Math.PI * 440 / 48_000) * 12_000).toInt().toShort()
    }

    private fun pushToTalkSession() {
        // Push-to-talk makes the pressed state decide transmission in the tests below.
        engine.startSession(hasMicrophonePermission = false)
        engine.setTransmitMode(TransmitMode.PUSH_TO_TALK)
    }

    @Test
    fun capturedPcmIsSentAsADecodableClientFrame() {
        pushToTalkSession()
        engine.setPushToTalkPressed(true)
        engine.processCapturedFrame(tone())
        // single() fails unless exactly one packet was sent, and !! fails if the codec rejects it.
        val packet = BsvAudioFrameCodec.decodeIncomingSpeakerPacket(sent.single())!!
        assertEquals("bsv-v3", packet.protocol)
        assertEquals(BsvAudioFrameCodec.CODEC_OPUS, packet.codec)
        assertNotNull(OpusCodecManager().decodeOpusFrame(1, packet.payload))
        assertEquals(listOf(true), transmitting)
        assertEquals(1L, engine.sentFramesCount.value)
    }

    @Test
    fun nothingIsSentWhileMutedReleasedOrPaused() {
        pushToTalkSession()
        // Each frame meets one blocker: first the key not yet pressed, then mic mute, then admin
        // mute, then the network pause, with each earlier blocker lifted before the next.
        engine.processCapturedFrame(tone())
        engine.setPushToTalkPressed(true)
        engine.setMicMuted(true)
        engine.processCapturedFrame(tone(1))
        engine.setMicMuted(false)
        engine.setAdminMuted(true)
        engine.processCapturedFrame(tone(2))
        engine.setAdminMuted(false)
        engine.pauseNetworkTransmissionKeepCaptureWarm()
        engine.processCapturedFrame(tone(3))
        assertTrue(sent.isEmpty())
        assertTrue(transmitting.isEmpty())
    }

    @Test
    fun incomingServerFrameIsDecodedReportedAndCounted() {
        val opus = OpusCodecManager().encodePcmFrame(tone())!!
        engine.handleIncomingBinaryAudio(BsvAudioFrameCodec.encodeClientBsv3Frame(opus, 5, 100_000, streamId = 42))
        assertEquals(42L, speakers.single().first)
        assertTrue(speakers.single().second > 0f)
        assertEquals(1L, engine.receivedFramesCount.value)
        assertTrue(engine.isReceivingAudio.value)
        // A frame the codec rejects is neither counted nor reported.
        engine.handleIncomingBinaryAudio(byteArrayOf(1, 2, 3))
        assertEquals(1L, engine.receivedFramesCount.value)
        engine.stopSession()
    }

    @Test
    fun microphoneCalibrationRecommendsOrRefuses() {
        // Starts as Unit, not null, so assertNull proves the callback ran and passed null.
        var refused: Any? = Unit
        engine.startMicrophoneTest(hasPermission = false) { refused = it }
        assertNull(refused)
        val done = CountDownLatch(1)
        var result: VoiceActivityDetector.CalibrationResult? = null
        // The result may arrive later, so the latch waits up to 20 seconds for it.
        engine.startMicrophoneTest(hasPermission = true) { result = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertNotNull(result)
        assertTrue(result!!.recommendedSensitivity in 0.1f..0.9f)
    }
}
