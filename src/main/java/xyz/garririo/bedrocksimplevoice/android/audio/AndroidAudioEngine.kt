/*
 * Runs two daemon threads around shared state. A capture thread reads mono PCM frames and passes
 * each through processCapturedFrame, which meters, gates, encodes and sends it. A playback thread
 * polls one frame per active speaker from the jitter buffer, mixes them and writes stereo to an
 * AudioTrack, while handleIncomingBinaryAudio fills that buffer and starts playback when no thread
 * is alive. The paths meet in echoGate: playback records what it played, and capture asks it
 * whether the microphone level is likely that playback. startSession enables sending before
 * starting threads, prewarmCaptureInForeground starts them with sending off, and stopSession
 * interrupts both and resets codec, detector and gate.
 */
package xyz.garririo.bedrocksimplevoice.android.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteDevice
import xyz.garririo.bedrocksimplevoice.android.protocol.AudioRouteType
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec
import xyz.garririo.bedrocksimplevoice.android.protocol.JitterBufferSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Captures the microphone, gates it by voice activity or push-to-talk, encodes it with Opus and
 * hands BsvAudioFrameCodec client frames to [sendFrame]. Incoming server frames are decoded, held
 * per speaker in an AdaptiveJitterBuffer and mixed into one AudioTrack.
 */
class AndroidAudioEngine(
    context: Context,
    private val sendFrame: (ByteArray) -> Any?,
    private val onTransmitting: (Boolean) -> Unit,
    private val onSpeakerActivity: (Long, Float) -> Unit,
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    val opusCodec = OpusCodecManager()
    private val vad = VoiceActivityDetector()
    private val echoGate = AcousticEchoGate()
    private val jitterBuffer = AdaptiveJitterBuffer()
    /**
     * Per-speaker local mute flag and linear gain, read by the playback loop; a speaker with no
     * entry plays unmuted at gain 1. Entries stay until overwritten.
     */
    private val streamGains = ConcurrentHashMap<Long, Pair<Boolean, Float>>()

    private val _micLevelPercent = MutableStateFlow(0)
    val micLevelPercent: StateFlow<Int> = _micLevelPercent.asStateFlow()
    private val _vadThresholdPercent = MutableStateFlow(0)
    val vadThresholdPercent: StateFlow<Int> = _vadThresholdPercent.asStateFlow()
    private val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()
    private val _isReceivingAudio = MutableStateFlow(false)
    val isReceivingAudio: StateFlow<Boolean> = _isReceivingAudio.asStateFlow()
    private val _sentFramesCount = MutableStateFlow(0L)
    val sentFramesCount: StateFlow<Long> = _sentFramesCount.asStateFlow()
    private val _receivedFramesCount = MutableStateFlow(0L)
    val receivedFramesCount: StateFlow<Long> = _receivedFramesCount.asStateFlow()
    private val _availableRoutes = MutableStateFlow<List<AudioRouteDevice>>(emptyList())
    val availableRoutes: StateFlow<List<AudioRouteDevice>> = _availableRoutes.asStateFlow()
    private val _selectedRouteType = MutableStateFlow(AudioRouteType.SPEAKER)
    val selectedRouteType: StateFlow<AudioRouteType> = _selectedRouteType.asStateFlow()
    private val _micTestActive = MutableStateFlow(false)
    val micTestActive: StateFlow<Boolean> = _micTestActive.asStateFlow()
    private val _speakerTestActive = MutableStateFlow(false)
    val speakerTestActive: StateFlow<Boolean> = _speakerTestActive.asStateFlow()

    @Volatile private var transmitMode = TransmitMode.VOICE_ACTIVATION
    @Volatile private var micMuted = false
    @Volatile private var adminMuted = false
    @Volatile private var outputMuted = false
    @Volatile private var pushToTalkPressed = false
    @Volatile private var masterVolumePercent = 100
    /**
     * The three hardware effect flags are read only when a capture thread starts, so a change
     * applies at the next startCapture after the old thread has ended.
     */
    @Volatile private var hardwareAec = true
    @Volatile private var hardwareNs = true
    @Volatile private var hardwareAgc = false
    /**
     * A value starting with svm in any case switches outgoing frames to the svm1 layout; anything
     * else, including this default, uses bsv3.
     */
    @Volatile private var micProtocol = "bsv-v3"
    /** Capture may run while sending is off (prewarm, network waits). */
    @Volatile private var networkTransmission = false
    /**
     * Last gate decision; setTransmitting compares against it so the speaking flow and callback
     * change only on a real transition.
     */
    @Volatile private var transmitting = false
    /**
     * Advanced on the capture thread only for frames that were actually encoded; nothing in this
     * class resets it, so numbering carries on across sessions of one engine.
     */
    private var sequenceNumber = 0L

    @Volatile private var captureThread: Thread? = null
    @Volatile private var playbackThread: Thread? = null

    /**
     * Applies all settings at once: sensitivity is clamped to 0.1–0.9 and volume to 0–200 percent,
     * and a null effect flag keeps its current value.
     */
    fun configureVoiceSettings(
        mode: TransmitMode,
        profile: VoiceProfile,
        sensitivity: Float,
        outputVolumePercent: Int,
        outputMuted: Boolean,
        aecEnabled: Boolean? = null,
        nsEnabled: Boolean? = null,
        agcEnabled: Boolean? = null,
    ) {
        transmitMode = mode
        vad.voiceProfile = profile
        vad.sensitivity = sensitivity.coerceIn(0.1f, 0.9f)
        masterVolumePercent = outputVolumePercent.coerceIn(0, 200)
        this.outputMuted = outputMuted
        aecEnabled?.let { hardwareAec = it }
        nsEnabled?.let { hardwareNs = it }
        agcEnabled?.let { hardwareAgc = it }
    }

    fun setTransmitMode(mode: TransmitMode) { transmitMode = mode }
    fun setMicMuted(muted: Boolean) { micMuted = muted }
    fun setAdminMuted(muted: Boolean) { adminMuted = muted }
    fun setOutputMuted(muted: Boolean) { outputMuted = muted }
    fun setPushToTalkPressed(pressed: Boolean) { pushToTalkPressed = pressed }
    fun setMasterVolumePercent(volumePercent: Int) { masterVolumePercent = volumePercent.coerceIn(0, 200) }
    fun setNegotiatedMicProtocol(protocol: String) { micProtocol = protocol }
    fun updateOpusConfig(config: OpusConfig) = opusCodec.updateEncoderConfig(config)
    fun jitterSnapshot(): JitterBufferSnapshot = jitterBuffer.snapshot()

    fun setStreamLocalMuteAndFallbackGain(sourceId: Long, muted: Boolean, fallbackGainLinear: Float) {
        // The gain is clamped to 0–2, so a requested 3.5 is stored as 2.
        streamGains[sourceId] = muted to fallbackGainLinear.coerceIn(0f, 2f)
    }

    private fun hasRecordPermission() =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Opens playback and, if asked, capture while networkTransmission stays false, so frames are
     * metered and gated but never sent.
     */
    fun prewarmCaptureInForeground(openInputCapture: Boolean) {
        startPlayback()
        if (openInputCapture) startCapture()
    }

    fun startSession(hasMicrophonePermission: Boolean) {
        // Sending is enabled before the threads start so the first full captured frame can already
        // go out; without permission only playback runs.
        networkTransmission = true
        startPlayback()
        if (hasMicrophonePermission) startCapture()
    }

    /**
     * Stops sending but leaves both threads running; setTransmitting(false) clears the speaking
     * state and notifies the callback.
     */
    fun pauseNetworkTransmissionKeepCaptureWarm() {
        networkTransmission = false
        setTransmitting(false)
    }

    fun stopSession() {
        networkTransmission = false
        setTransmitting(false)
        // Interrupting ends each loop at its next interrupt check or sleep; nulling the references
        // lets a later start create fresh threads even while the old ones are still winding down.
        captureThread?.interrupt()
        captureThread = null
        playbackThread?.interrupt()
        playbackThread = null
        // Emptying the buffer and resetting the codecs means the next session starts with no
        // queued frames and fresh codec state.
        jitterBuffer.clear()
        opusCodec.resetAll()
        vad.reset()
        echoGate.reset()
        _isReceivingAudio.value = false
        _micLevelPercent.value = 0
    }

    private fun setTransmitting(value: Boolean) {
        if (transmitting == value) return
        transmitting = value
        _speaking.value = value
        onTransmitting(value)
    }

    /**
     * Synchronized so two callers cannot both see no live thread and start two recorders; it also
     * does nothing without RECORD_AUDIO.
     */
    @Synchronized
    private fun startCapture() {
        if (captureThread?.isAlive == true || !hasRecordPermission()) return
        captureThread = Thread({ captureLoop() }, "bsv-capture").apply { isDaemon = true; start() }
    }

    private fun captureLoop() {
        // The recorder buffer is FRAME * 4 bytes, that is two frames of 16-bit mono, or the
        // platform minimum if that is larger.
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, FRAME * 4)
            )
        } catch (_: Exception) {
            // A recorder that cannot be created ends the thread quietly; no capture runs until
            // startCapture is called again.
            return
        }
        // Each effect is attached only when its setting is on and the device offers it; create may
        // return null, which listOfNotNull drops.
        val effects = listOfNotNull(
            if (hardwareAec && AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(record.audioSessionId) else null,
            if (hardwareNs && NoiseSuppressor.isAvailable()) NoiseSuppressor.create(record.audioSessionId) else null,
            if (hardwareAgc && AutomaticGainControl.isAvailable()) AutomaticGainControl.create(record.audioSessionId) else null,
        )
        effects.forEach { it.enabled = true }
        // Tells the echo gate whether hardware echo cancellation is active on this recorder.
        echoGate.hardwareAecReferenceAvailable = effects.any { it is AcousticEchoCanceler }
        try {
            record.startRecording()
            val frame = ShortArray(FRAME)
            while (!Thread.currentThread().isInterrupted) {
                var read = 0
                // Loops until one whole frame is filled, since read may return fewer samples than
                // asked.
                while (read < FRAME) {
                    val n = record.read(frame, read, FRAME - read)
                    if (n <= 0) break
                    read += n
                }
                // On a short or failed read the partial samples are dropped, the thread waits one
                // frame length and the next attempt refills from index 0.
                if (read < FRAME) { Thread.sleep(FRAME_MS); continue }
                processCapturedFrame(frame)
            }
        } catch (_: InterruptedException) {
        } catch (_: Exception) {
        } finally {
            // Effects go before the recorder whose session they are attached to; stop is wrapped
            // because it throws if recording never started.
            effects.forEach { it.release() }
            runCatching { record.stop() }
            record.release()
        }
    }

    /** One 20 ms capture frame: level meters, gating, then encode and send. */
    internal fun processCapturedFrame(frame: ShortArray) {
        val metrics = vad.processFrame(frame)
        _micLevelPercent.value = metrics.levelPercent
        // Maps the threshold onto the meter scale: thresholdRms 0.05 gives 0.05 × 4.2 = 0.21,
        // square root about 0.458, shown as 46 percent; any threshold from about 0.238 upward
        // shows 100.
        _vadThresholdPercent.value = (sqrt((metrics.thresholdRms * 4.2f).coerceIn(0f, 1f)) * 100f).roundToInt()
        val wantsToSend = when (transmitMode) {
            TransmitMode.PUSH_TO_TALK -> pushToTalkPressed
            TransmitMode.VOICE_ACTIVATION -> metrics.shouldTransmit
        }
        // The echo check runs only when the frame would otherwise be sent, and gets the frame
        // level, the time and whether we are already transmitting.
        val echo = wantsToSend && echoGate.isLikelyEcho(metrics.rms, System.currentTimeMillis(), transmitting)
        val send = networkTransmission && wantsToSend && !micMuted && !adminMuted && !echo
        // Called before the early returns so the speaking state follows the gate even when
        // encoding fails.
        setTransmitting(send)
        if (!send) return
        // A null encode result drops the frame without consuming a sequence number.
        val opus = opusCodec.encodePcmFrame(frame) ?: return
        val seq = sequenceNumber++
        val packet = if (micProtocol.startsWith("svm", ignoreCase = true)) {
            BsvAudioFrameCodec.encodeClientSvm1Frame(opus)
        } else {
            // The timestamp is derived from the sequence, so frame 3 is stamped 3 ×
            // FRAME_DURATION_MICROS.
            BsvAudioFrameCodec.encodeClientBsv3Frame(opus, seq, seq * BsvAudioFrameCodec.FRAME_DURATION_MICROS)
        }
        sendFrame(packet)
        _sentFramesCount.value += 1
    }

    /** Decodes a server frame, reports the speaker and queues its PCM for the mixer. */
    fun handleIncomingBinaryAudio(bytes: ByteArray) {
        // Unparseable packets are ignored; the received counter counts every parsed packet,
        // including ones whose Opus payload then fails to decode.
        val packet = BsvAudioFrameCodec.decodeIncomingSpeakerPacket(bytes) ?: return
        _receivedFramesCount.value += 1
        // Raw PCM16LE payloads skip Opus; a failed Opus decode drops the frame before it is
        // reported or queued.
        val pcm = if (packet.codec == BsvAudioFrameCodec.CODEC_PCM16LE) {
            BsvAudioFrameCodec.pcm16LeBytesToShorts(packet.payload)
        } else {
            opusCodec.decodeOpusFrame(packet.streamId, packet.payload) ?: return
        }
        // Activity is packet gain times frame RMS, with RMS floored at 0.002 so silence still
        // reports a level: gain 0.5 and RMS 0.1 give 0.05, gain 1 on silence gives 0.002.
        onSpeakerActivity(packet.streamId, packet.gain * rms(pcm).coerceAtLeast(0.002f))
        _isReceivingAudio.value = true
        jitterBuffer.enqueue(packet.streamId, packet.sequenceNumber, packet.timestampMicros, StereoFrame(pcm, packet.pan, packet.gain))
        // Starts the playback thread if none is alive, so incoming audio is heard even when no
        // session or prewarm started one.
        startPlayback()
    }

    /**
     * Mono PCM with the pan and gain it arrived with; it is spatialized only at mix time.
     */
    private class StereoFrame(val pcm: ShortArray, val pan: Float, val gain: Float)

    @Synchronized
    private fun startPlayback() {
        if (playbackThread?.isAlive == true) return
        playbackThread = Thread({ playbackLoop() }, "bsv-playback").apply { isDaemon = true; start() }
    }

    private fun newStereoTrack(): AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
        .setBufferSizeInBytes(FRAME * 2 * 2 * 4)
        .build()

    private fun playbackLoop() {
        val track = try { newStereoTrack() } catch (_: Exception) { return }
        try {
            track.play()
            // Int accumulator so summed streams can exceed the 16-bit range before the clamp
            // below.
            val mix = IntArray(FRAME * 2)
            while (!Thread.currentThread().isInterrupted) {
                mix.fill(0)
                var any = false
                for (streamId in jitterBuffer.activeStreamIds()) {
                    // Each pass takes at most one frame per stream, so every speaker advances one
                    // frame per frame written.
                    val frame = jitterBuffer.poll<StereoFrame>(streamId)?.payload ?: continue
                    val (muted, localGain) = streamGains[streamId] ?: (false to 1f)
                    // A locally muted stream was still polled above, so its queue keeps draining
                    // while it is muted.
                    if (muted) continue
                    val stereo = BsvAudioFrameCodec.spatializeMonoToStereo(frame.pcm, frame.pan, frame.gain * localGain)
                    // Frames longer than the mix are cut and shorter ones fill only its start.
                    for (i in 0 until minOf(stereo.size, mix.size)) mix[i] += stereo[i]
                    any = true
                }
                // Goes false on the first pass with nothing to mix.
                _isReceivingAudio.value = any
                val volume = if (outputMuted) 0f else masterVolumePercent / 100f
                // Volume 0–2 scales the sum before clamping: two streams at 20000 sum to 40000,
                // which at 100% clamps to 32767 and at 50% becomes 20000.
                val out = ShortArray(mix.size) { (mix[it] * volume).roundToInt().coerceIn(-32768, 32767).toShort() }
                // Only frames carrying audio are reported to the echo gate, with their level after
                // volume.
                if (any) echoGate.recordPlaybackFrame(rms(out), System.currentTimeMillis())
                // The short-array write blocks until the data is queued, which paces the loop to
                // real time; silence is written when no stream had a frame, and a failed write
                // waits one frame instead.
                if (track.write(out, 0, out.size) <= 0) Thread.sleep(FRAME_MS)
            }
        } catch (_: InterruptedException) {
        } finally {
            runCatching { track.stop() }
            track.release()
        }
    }

    fun playSpeakerTestTone() {
        // The flag refuses a second tone while one is still playing.
        if (_speakerTestActive.value) return
        _speakerTestActive.value = true
        Thread({
            try {
                // Half a second of 440 Hz on its own track.
                val samples = SAMPLE_RATE / 2
                // Interleaved stereo: i / 2 gives left and right the same sample, at amplitude
                // 8000 of 32767.
                val tone = ShortArray(samples * 2) { i -> (sin(2 * PI * 440.0 * (i / 2) / SAMPLE_RATE) * 8000).toInt().toShort() }
                val track = newStereoTrack()
                track.play()
                track.write(tone, 0, tone.size)
                // Gives the queued half-second tone time to play before the track is stopped.
                Thread.sleep(500)
                track.stop()
                track.release()
            } catch (_: Exception) {
            } finally {
                _speakerTestActive.value = false
            }
        }, "bsv-speaker-test").apply { isDaemon = true }.start()
    }

    /** Records about three seconds and reports VoiceActivityDetector's recommendation; null without permission. */
    fun startMicrophoneTest(hasPermission: Boolean, onResult: (VoiceActivityDetector.CalibrationResult?) -> Unit) {
        // Both the caller's flag and the real runtime permission must hold; otherwise onResult
        // runs at once on the calling thread. Later it runs on the worker thread, with the
        // recommendation or with null on any failure.
        if (!hasPermission || !hasRecordPermission()) {
            onResult(null)
            return
        }
        _micTestActive.value = true
        Thread({
            val samples = ArrayList<Float>()
            try {
                // FRAME * 8 bytes, four frames of 16-bit mono.
                val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME * 8)
                record.startRecording()
                val frame = ShortArray(FRAME)
                repeat(MIC_TEST_FRAMES) {
                    val n = record.read(frame, 0, FRAME)
                    // copyOf(n) limits the RMS to samples actually read; failed reads add nothing,
                    // so fewer than MIC_TEST_FRAMES values may reach the detector.
                    if (n > 0) samples += rms(frame.copyOf(n))
                }
                record.stop()
                record.release()
                onResult(vad.recommendFromSamples(samples))
            } catch (_: Exception) {
                onResult(null)
            } finally {
                _micTestActive.value = false
            }
        }, "bsv-mic-test").apply { isDaemon = true }.start()
    }

    /**
     * Lists outputs that routeTypeOf can classify, one per route type with the first device of
     * each type kept, named by product name or the type name when blank. With notify, a selected
     * type that vanished, such as an unplugged wired headset, is replaced by the first listed
     * route.
     */
    fun refreshAudioRoutes(notify: Boolean) {
        val manager = audioManager ?: return
        val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { device ->
            val type = routeTypeOf(device.type) ?: return@mapNotNull null
            AudioRouteDevice(device.id.toString(), device.productName?.toString().orEmpty().ifBlank { type.name }, type, type == _selectedRouteType.value)
        }.distinctBy { it.type }
        _availableRoutes.value = devices
        if (notify && devices.none { it.type == _selectedRouteType.value }) {
            devices.firstOrNull()?.let { selectAudioRoute(it.type) }
        }
    }

    fun selectAudioRoute(routeType: AudioRouteType) {
        val manager = audioManager
        // From API 31 the communication device is set directly; if none of that type is offered,
        // the system route is left as is but the selection below still updates.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices.firstOrNull { routeTypeOf(it.type) == routeType }
                ?.let { manager.setCommunicationDevice(it) }
        } else if (manager != null) {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = routeType == AudioRouteType.SPEAKER
        }
        _selectedRouteType.value = routeType
        _availableRoutes.value = _availableRoutes.value.map { it.copy(isSelected = it.type == routeType) }
    }

    /**
     * Device types not listed return null and never appear as routes.
     */
    private fun routeTypeOf(deviceType: Int): AudioRouteType? = when (deviceType) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioRouteType.SPEAKER
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioRouteType.EARPIECE
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> AudioRouteType.WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioRouteType.BLUETOOTH
        else -> null
    }

    /**
     * Root mean square of samples scaled by 32768, so the result lies in 0..1: a constant 16384
     * gives 0.5, and an empty array gives 0.
     */
    private fun rms(pcm: ShortArray): Float {
        if (pcm.isEmpty()) return 0f
        var sum = 0.0
        for (s in pcm) { val v = s / 32768.0; sum += v * v }
        return sqrt(sum / pcm.size).toFloat()
    }

    companion object {
        private const val SAMPLE_RATE = BsvAudioFrameCodec.SAMPLE_RATE
        private const val FRAME = BsvAudioFrameCodec.FRAME_SAMPLES
        private const val FRAME_MS = BsvAudioFrameCodec.FRAME_DURATION_MS
        /**
         * Mic test length in frames; at 20 ms per frame this is three seconds.
         */
        private const val MIC_TEST_FRAMES = 150
    }
}
