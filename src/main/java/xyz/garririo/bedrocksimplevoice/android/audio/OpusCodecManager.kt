/*
 * Wraps one Concentus Opus encoder and a map of per-stream Opus decoders for mono voice at the
 * protocol's sample rate and frame size. The encoder, its current config and the shared output
 * buffer are guarded by one lock, so encoding and reconfiguring never overlap. Decoders and the
 * decode counters are guarded by a separate lock, so encoding and decoding can run at the same
 * time. A decoder is created on the first frame for a stream id and lives until removeDecoder or
 * resetAll drops it.
 */
package xyz.garririo.bedrocksimplevoice.android.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec.CHANNELS_MONO
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec.FRAME_SAMPLES
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec.MAX_OPUS_PAYLOAD_BYTES
import xyz.garririo.bedrocksimplevoice.android.protocol.BsvAudioFrameCodec.SAMPLE_RATE
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig

class OpusCodecManager(initialConfig: OpusConfig = OpusConfig()) {
    private val encoderLock = Any()
    /**
     * createEncoder reads only its parameter, so building the encoder before currentConfig is
     * assigned is fine.
     */
    private var encoder: OpusEncoder = createEncoder(initialConfig)
    private var currentConfig: OpusConfig = initialConfig

    fun getEncoderConfig(): OpusConfig = synchronized(encoderLock) { currentConfig }

    private fun createEncoder(config: OpusConfig): OpusEncoder {
        val enc = OpusEncoder(
            SAMPLE_RATE,
            CHANNELS_MONO,
            OpusApplication.OPUS_APPLICATION_VOIP
        )
        applyEncoderSettings(enc, config)
        return enc
    }

    private fun applyEncoderSettings(enc: OpusEncoder, config: OpusConfig) {
        // Out-of-range bitrates are clamped, e.g. 200000 becomes 128000 and 1000 becomes 6000.
        val bitrate = config.bitrate.coerceIn(
            6000,
            128000
        )
        val loss = config.packetLossPercentage.coerceIn(0, 100)
        enc.bitrate = bitrate
        enc.signalType = OpusSignal.OPUS_SIGNAL_VOICE
        enc.setUseInbandFEC(config.fec)
        enc.packetLossPercent = loss
        // DTX and complexity are fixed here and are not taken from the config.
        enc.setUseDTX(false)
        enc.setComplexity(6)
    }

    fun updateEncoderConfig(config: OpusConfig) {
        synchronized(encoderLock) {
            currentConfig = config
            // Settings are applied in place to the existing encoder, so its coding state is kept
            // across a reconfigure.
            applyEncoderSettings(encoder, config)
        }
    }

    /**
     * Encode 960 samples. Returns compressed bytes or null.
     */
    fun encodePcmFrame(pcm960: ShortArray): ByteArray? {
        synchronized(encoderLock) {
            // Shorter arrays are rejected; for longer arrays only the first FRAME_SAMPLES samples
            // are encoded.
            if (pcm960.size < FRAME_SAMPLES) return null
            return try {
                val written = encoder.encode(
                    pcm960,
                    0,
                    FRAME_SAMPLES,
                    encodeBuffer,
                    0,
                    encodeBuffer.size
                )
                // The result is copied because encodeBuffer is reused and overwritten by the next
                // call.
                if (written <= 0) null else encodeBuffer.copyOfRange(0, written)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Scratch output buffer shared by every encode call; only touched while holding encoderLock.
     */
    private val encodeBuffer = ByteArray(MAX_OPUS_PAYLOAD_BYTES)

    private val decoderLock = Any()
    private val decoders = HashMap<Long, OpusDecoder>()

    /**
     * Decode one Opus frame into PCM. Uses PLC when [opusPayload] is null/empty.
     * Returns 960 samples or null on failure.
     */
    fun decodeOpusFrame(streamId: Long, opusPayload: ByteArray?): ShortArray? {
        synchronized(decoderLock) {
            return try {
                // getOrPut also creates a decoder when the first call for a stream is a
                // concealment call with no payload.
                val dec = decoders.getOrPut(streamId) {
                    OpusDecoder(SAMPLE_RATE, CHANNELS_MONO)
                }
                val pcm = ShortArray(FRAME_SAMPLES)
                val n = if (opusPayload == null || opusPayload.isEmpty()) {
                    dec.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false)
                } else {
                    dec.decode(opusPayload, 0, opusPayload.size, pcm, 0, FRAME_SAMPLES, false)
                }
                // Any non-positive sample count counts as an error and yields null, the same as a
                // thrown exception.
                if (n <= 0) {
                    decodeErrorsCount++
                    null
                } else {
                    decodedFramesCount++
                    if (n == FRAME_SAMPLES) pcm else pcm.copyOf(FRAME_SAMPLES)
                }
            } catch (_: Exception) {
                decodeErrorsCount++
                null
            }
        }
    }

    /** Removes and returns the decoder for [streamId], if any. */
    fun removeDecoder(streamId: Long): OpusDecoder? {
        synchronized(decoderLock) { return decoders.remove(streamId) }
    }

    fun resetAll() {
        // The two locks are taken one after the other, so a decode can run between the encoder
        // reset and the map clear.
        synchronized(encoderLock) { encoder.resetState() }
        synchronized(decoderLock) { decoders.clear() }
    }

    /**
     * Both counters are changed and read only under decoderLock, and resetAll does not zero them.
     */
    private var decodedFramesCount: Long = 0L
    private var decodeErrorsCount: Long = 0L

    fun statsSnapshot(): DecodeStatsSnapshot {
        synchronized(decoderLock) {
            return DecodeStatsSnapshot(
                decodedFrames = decodedFramesCount,
                decodeErrors = decodeErrorsCount,
                activeDecoders = decoders.size
            )
        }
    }

    data class DecodeStatsSnapshot(
        val decodedFrames: Long = 0,
        val decodeErrors: Long = 0,
        val activeDecoders: Int = 0
    )
}
