package xyz.garririo.bedrocksimplevoice.android.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object BsvAudioFrameCodec {
    const val VERSION_2 = 2
    const val VERSION_3 = 3
    const val CODEC_OPUS = 1
    const val CODEC_PCM16LE = 2
    const val CHANNELS_MONO = 1
    const val CHANNELS_STEREO = 2
    const val SAMPLE_RATE = 48_000
    const val FRAME_DURATION_MS = 20L
    const val FRAME_DURATION_MICROS = FRAME_DURATION_MS * 1_000L
    const val FRAME_SAMPLES = (SAMPLE_RATE * FRAME_DURATION_MS / 1_000).toInt()
    const val BSV3_HEADER_BYTES = 32
    const val SVG_V2_HEADER_BYTES = 20
    const val SVM1_HEADER_BYTES = 16
    const val MAX_OPUS_PAYLOAD_BYTES = 4096

    private val BSV3_MAGIC = byteArrayOf('B'.code.toByte(), 'S'.code.toByte(), 'V'.code.toByte(), '3'.code.toByte())

    fun encodeClientBsv3Frame(
        opusPayload: ByteArray,
        sequenceNumber: Long,
        timestampMicros: Long,
        streamId: Long = 1L,
        flags: Int = 0,
        pan: Float = 0f,
        gain: Float = 1f
    ): ByteArray {
        require(opusPayload.isNotEmpty() && opusPayload.size <= MAX_OPUS_PAYLOAD_BYTES) {
            "Invalid Opus payload length: ${opusPayload.size}"
        }
        // Header is 32 little-endian bytes: magic 0-3, version 4, codec 5, flags 6-7, stream 8-11,
        // sequence 12-15, timestamp 16-23, payload length 24-27, pan 28-29, gain 30-31.
        val frame = ByteBuffer.allocate(BSV3_HEADER_BYTES + opusPayload.size).order(ByteOrder.LITTLE_ENDIAN)
        frame.put(BSV3_MAGIC)
        frame.put(VERSION_3.toByte())
        frame.put(CODEC_OPUS.toByte())
        frame.putShort((flags and 0xFFFF).toShort())
        // Only the low 32 bits are kept, so the value wraps; for example a sequence of
        // 0x1_0000_0005 is written as 5.
        frame.putInt((streamId and 0xFFFF_FFFFL).toInt())
        frame.putInt((sequenceNumber and 0xFFFF_FFFFL).toInt())
        // A negative timestamp is written as 0, because decodeBsv3Packet rejects negative
        // timestamps.
        frame.putLong(max(0L, timestampMicros))
        frame.putInt(opusPayload.size)
        frame.putShort(quantizePanQ15(pan))
        frame.putShort(quantizeGainQ15(gain))
        frame.put(opusPayload)
        return frame.array()
    }

    fun encodeClientSvm1Frame(
        opusPayload: ByteArray,
        sampleRate: Int = SAMPLE_RATE,
        frameSamples: Int = FRAME_SAMPLES
    ): ByteArray {
        // The 16-byte header is "SVM", version byte 1, sample rate at 4-7, frame samples at 8-9,
        // channel count (always mono) at 10-11 and payload length at 12-15.
        val frame = ByteBuffer.allocate(SVM1_HEADER_BYTES + opusPayload.size).order(ByteOrder.LITTLE_ENDIAN)
        frame.put('S'.code.toByte())
        frame.put('V'.code.toByte())
        frame.put('M'.code.toByte())
        frame.put(1.toByte())
        frame.putInt(sampleRate)
        // Only the low 16 bits are written; the default 960 fits.
        frame.putShort(frameSamples.toShort())
        frame.putShort(CHANNELS_MONO.toShort())
        frame.putInt(opusPayload.size)
        frame.put(opusPayload)
        return frame.array()
    }

    /**
     * Picks the parser from the leading bytes: the BSV3 magic first, then "SV" followed by version
     * 2, then headerless PCM; anything else gives null.
     */
    fun decodeIncomingSpeakerPacket(bytes: ByteArray): DecodedSpeakerPacket? {
        if (bytes.isEmpty()) return null
        if (bytes.size >= 4 && bytes[0] == BSV3_MAGIC[0] && bytes[1] == BSV3_MAGIC[1] && bytes[2] == BSV3_MAGIC[2] && bytes[3] == BSV3_MAGIC[3]) {
            // Input starting with the BSV3 magic that fails decoding returns null here and is
            // never tried as PCM.
            return decodeBsv3Packet(bytes)
        }
        if (bytes.size >= 3 && bytes[0] == 'S'.code.toByte() && bytes[1] == 'V'.code.toByte() && (bytes[2].toInt() and 0xFF) == VERSION_2) {
            return decodeSvgV2Packet(bytes)
        }

        // Legacy raw PCM16LE speaker output.
        if (bytes.size >= 1920 && bytes.size % 2 == 0) {
            return DecodedSpeakerPacket(
                protocol = "legacy",
                codec = CODEC_PCM16LE,
                flags = 0,
                streamId = 0,
                sequenceNumber = 0,
                timestampMicros = System.nanoTime() / 1_000L,
                pan = 0f,
                gain = 1f,
                sampleRate = SAMPLE_RATE,
                channels = CHANNELS_MONO,
                payload = bytes
            )
        }

        return null
    }

    private fun decodeBsv3Packet(bytes: ByteArray): DecodedSpeakerPacket? {
        // All the absolute reads below, up to the gain short at offset 30, need the full 32-byte
        // header.
        if (bytes.size < BSV3_HEADER_BYTES) return null
        val frame = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val version = bytes[4].toInt() and 0xFF
        if (version != VERSION_3) return null

        val codec = bytes[5].toInt() and 0xFF
        val flags = frame.getShort(6).toInt() and 0xFFFF
        val streamId = frame.getInt(8).toLong() and 0xFFFF_FFFFL
        val sequenceNumber = frame.getInt(12).toLong() and 0xFFFF_FFFFL
        val timestampMicros = frame.getLong(16)
        val opusBytes = frame.getInt(24)
        val panQ15 = frame.getShort(28)
        val gainQ15 = frame.getShort(30).toInt() and 0xFFFF
        // The payload length must be from 1 to 8192 and must equal exactly the bytes after the
        // header; a trailing or missing byte rejects the packet.
        if (opusBytes <= 0 || opusBytes > 8192) return null
        if (BSV3_HEADER_BYTES + opusBytes != bytes.size) return null
        if (timestampMicros < 0) return null

        return DecodedSpeakerPacket(
            protocol = "bsv-v3",
            codec = codec,
            flags = flags,
            streamId = streamId,
            sequenceNumber = sequenceNumber,
            timestampMicros = timestampMicros,
            pan = (panQ15 / 32767f).coerceIn(-1f, 1f),
            gain = (gainQ15 / 32767f).coerceIn(0f, 2f),
            sampleRate = SAMPLE_RATE,
            channels = CHANNELS_MONO,
            payload = bytes.copyOfRange(BSV3_HEADER_BYTES, bytes.size)
        )
    }

    /**
     * Header is 20 little-endian bytes: "SV" and version at 0-2, flags 3, sequence 4-7, pan 8-9,
     * gain 10-11, sample rate 12-13, channels 14, codec 15, payload length 16-19.
     */
    private fun decodeSvgV2Packet(bytes: ByteArray): DecodedSpeakerPacket? {
        if (bytes.size < SVG_V2_HEADER_BYTES) return null
        val frame = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val flags = bytes[3].toInt() and 0xFF
        val sequenceNumber = frame.getInt(4).toLong() and 0xFFFF_FFFFL
        val panQ15 = frame.getShort(8)
        val gainQ15 = frame.getShort(10).toInt() and 0xFFFF
        val sampleRateRaw = frame.getShort(12).toInt() and 0xFFFF
        // A zero rate field stands for the 48 kHz default; the 16-bit field cannot carry more than
        // 65535.
        val sampleRate = if (sampleRateRaw == 0) SAMPLE_RATE else sampleRateRaw
        // A channel count of 0 is raised to 1.
        val channels = max(1, bytes[14].toInt() and 0xFF)
        val codec = bytes[15].toInt() and 0xFF
        val opusBytes = frame.getInt(16)
        if (opusBytes <= 0 || SVG_V2_HEADER_BYTES + opusBytes != bytes.size) return null

        // This format has no timestamp or stream field, so both come from the sequence: sequence
        // 50 gives 50 × 20,000 = 1,000,000 µs.
        val timestampMicros = sequenceNumber * FRAME_DURATION_MICROS
        return DecodedSpeakerPacket(
            protocol = "svg-v2",
            codec = codec,
            flags = flags,
            streamId = sequenceNumber,
            sequenceNumber = sequenceNumber,
            timestampMicros = timestampMicros,
            pan = (panQ15 / 32767f).coerceIn(-1f, 1f),
            gain = (gainQ15 / 32767f).coerceIn(0f, 2f),
            sampleRate = sampleRate,
            channels = channels,
            payload = bytes.copyOfRange(SVG_V2_HEADER_BYTES, bytes.size)
        )
    }

    /**
     * Uses a constant-power pan law: pan -1 gives angle 0 (left = gain, right = 0), and pan 0
     * gives π/4 (each side about 0.707 × gain); the output is interleaved L,R and twice as long.
     */
    fun spatializeMonoToStereo(monoPcm: ShortArray, pan: Float, gain: Float): ShortArray {
        if (monoPcm.isEmpty()) return ShortArray(0)
        val clampedPan = pan.coerceIn(-1f, 1f)
        val clampedGain = gain.coerceIn(0f, 2f)
        val angle = ((clampedPan + 1f) * (PI / 4.0)) // 0..pi/2
        val leftFactor = (cos(angle) * clampedGain).toFloat()
        val rightFactor = (sin(angle) * clampedGain).toFloat()

        val out = ShortArray(monoPcm.size shl 1)
        for (i in monoPcm.indices) {
            val sample = monoPcm[i].toFloat()
            // Clamping stops overflow from wrapping: 30000 at gain 2, panned fully left, gives
            // 60000, which is stored as 32767.
            val left = (sample * leftFactor).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            val right = (sample * rightFactor).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            val idx = i shl 1
            out[idx] = left
            out[idx + 1] = right
        }
        return out
    }

    /**
     * An odd trailing byte is dropped, because the short count rounds down.
     */
    fun pcm16LeBytesToShorts(bytes: ByteArray): ShortArray {
        val out = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    fun quantizePanQ15(pan: Float): Short {
        val clamped = pan.coerceIn(-1f, 1f)
        // For example 0.5 × 32767 = 16383.5, which rounds to 16384.
        return (clamped * 32767f).roundToInt().toShort()
    }

    fun quantizeGainQ15(gain: Float): Short {
        val clamped = gain.coerceIn(0f, 2f)
        // Gains above 1 exceed 32767 and are stored as negative shorts with the same bits: gain 2
        // gives 65534, stored as -2, and decoders read it back unsigned as 65534/32767 = 2.0.
        return ((clamped * 32767f).roundToInt() and 0xFFFF).toShort()
    }

    /**
     * protocol is "bsv-v3", "svg-v2" or "legacy", depending on which parser built the packet.
     */
    data class DecodedSpeakerPacket(
        val protocol: String,
        val codec: Int,
        val flags: Int,
        val streamId: Long,
        val sequenceNumber: Long,
        val timestampMicros: Long,
        val pan: Float,
        val gain: Float,
        val sampleRate: Int,
        val channels: Int,
        val payload: ByteArray
    )
}
