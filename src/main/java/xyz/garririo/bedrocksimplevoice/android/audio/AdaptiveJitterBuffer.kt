/*
 * Keeps a per-stream jitter buffer that reorders incoming frames by 32-bit sequence number with
 * wrap-around, holds them back until an adaptive delay is reached, and counts lost, late,
 * duplicate, stale and underrun frames. enqueue updates a smoothed inter-arrival jitter estimate
 * that sets the stream's target delay, inserts the frame in sequence order and trims frames that
 * are too old or too many. poll releases the head frame once the stream is primed. Every method
 * that reads or changes the shared stream map holds one lock. snapshot combines all streams into
 * one set of figures.
 */
package xyz.garririo.bedrocksimplevoice.android.audio

import xyz.garririo.bedrocksimplevoice.android.protocol.JitterBufferSnapshot
import kotlin.math.abs
import kotlin.math.roundToInt

class AdaptiveJitterBuffer(
    private val frameDurationMs: Int = 20,
    private val minTargetDelayMs: Int = 40,
    private val maxTargetDelayMs: Int = 200,
    private val initialTargetDelayMs: Int = 60,
    private val maxQueueFrames: Int = 32,
    private val maxPacketAgeMs: Long = 500,
) {
    data class QueuedFrame<T>(
        val sequenceNumber: Long,
        val timestampMicros: Long,
        val receivedAtMs: Long,
        val payload: T,
    )

    private class StreamState<T>(
        initialTargetDelayMs: Int,
    ) {
        val queue = ArrayList<QueuedFrame<T>>()
        var expectedSeq: Long? = null
        var lastPlayoutSeq: Long? = null
        var jitterMs: Double = 0.0
        var targetDelayMs: Int = initialTargetDelayMs
        var primed: Boolean = false
        var lastActivityMs: Long = 0
        var lastArrivalMs: Long? = null
        var lastTransitDiffMs: Double? = null
        var receivedFrames: Long = 0
        var playedFrames: Long = 0
        var lostFrames: Long = 0
        var lateFrames: Long = 0
        var duplicateFrames: Long = 0
        var droppedStaleFrames: Long = 0
        var underruns: Long = 0
    }

    private val streams = HashMap<Long, StreamState<Any>>()
    private val lock = Any()

    fun <T : Any> enqueue(
        streamId: Long,
        sequenceNumber: Long,
        timestampMicros: Long,
        payload: T,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        synchronized(lock) {
            // Masking to the low 32 bits keeps every sequence value in the unsigned range that the
            // wrap-around comparisons below expect.
            val seq = sequenceNumber and 0xFFFF_FFFFL
            val state = streams.getOrPut(streamId) { StreamState(initialTargetDelayMs) }
            state.lastActivityMs = nowMs
            state.receivedFrames++

            state.lastArrivalMs?.let { lastArrival ->
                val deviation = abs((nowMs - lastArrival).toDouble() - frameDurationMs)
                // This is a moving average with a gain of 1/16. For example, with jitter at 0, 20
                // ms frames and an arrival 30 ms after the previous one, the deviation is 10 and
                // jitter becomes 0.625.
                state.jitterMs += (deviation - state.jitterMs) / 16.0
                val rawTarget = (
                    initialTargetDelayMs + state.jitterMs * 2.5
                ).roundToInt()
                // This rounds to the nearest whole frame before clamping. For example, jitterMs 10
                // gives a raw target of 60 + 25 = 85, then (85 + 10) / 20 * 20 = 80.
                val quantized = ((rawTarget + frameDurationMs / 2) / frameDurationMs) * frameDurationMs
                state.targetDelayMs = quantized.coerceIn(minTargetDelayMs, maxTargetDelayMs)
            }
            state.lastArrivalMs = nowMs

            val lastPlayed = state.lastPlayoutSeq
            // A frame at or behind the last played or dropped sequence can no longer be used. An
            // equal sequence counts as a duplicate and an earlier one counts as late.
            if (lastPlayed != null && isSeqBeforeOrEqual(seq, lastPlayed)) {
                when (seq) {
                    lastPlayed -> state.duplicateFrames++
                    else -> state.lateFrames++
                }
                return
            }
            if (state.queue.any { it.sequenceNumber == seq }) {
                state.duplicateFrames++
                return
            }

            val frame = QueuedFrame<Any>(seq, timestampMicros, nowMs, payload)
            var inserted = false
            // A linear scan keeps the queue sorted in ascending wrap-around order, with the
            // earliest frame at index 0.
            for (index in state.queue.indices) {
                if (isSeqBefore(seq, state.queue[index].sequenceNumber)) {
                    state.queue.add(index, frame)
                    inserted = true
                    break
                }
            }
            if (!inserted) {
                state.queue.add(frame)
            }

            val cutoff = nowMs - maxPacketAgeMs
            // Dropping stale head frames moves lastPlayoutSeq and expectedSeq past them. A late
            // copy of a dropped frame is then rejected as late, and poll does not count it as
            // lost.
            while (state.queue.isNotEmpty() && state.queue.first().receivedAtMs < cutoff) {
                val dropped = state.queue.removeAt(0)
                state.droppedStaleFrames++
                state.lastPlayoutSeq = dropped.sequenceNumber
                state.expectedSeq = (dropped.sequenceNumber + 1) and 0xFFFF_FFFFL
            }
            // When the queue exceeds its capacity, the earliest sequences are dropped first, and
            // the playout markers are updated in the same way as for stale frames.
            while (state.queue.size > maxQueueFrames) {
                val dropped = state.queue.removeAt(0)
                state.droppedStaleFrames++
                state.lastPlayoutSeq = dropped.sequenceNumber
                state.expectedSeq = (dropped.sequenceNumber + 1) and 0xFFFF_FFFFL
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> poll(streamId: Long, nowMs: Long = System.currentTimeMillis()): QueuedFrame<T>? {
        synchronized(lock) {
            val state = streams[streamId] ?: return null
            val cutoff = nowMs - maxPacketAgeMs
            while (state.queue.isNotEmpty() && state.queue.first().receivedAtMs < cutoff) {
                val dropped = state.queue.removeAt(0)
                state.droppedStaleFrames++
                state.lastPlayoutSeq = dropped.sequenceNumber
                state.expectedSeq = (dropped.sequenceNumber + 1) and 0xFFFF_FFFFL
            }

            // An underrun is counted only when a primed stream runs dry. The stream then has to
            // prime again before playing.
            if (state.queue.isEmpty()) {
                if (state.primed) {
                    state.primed = false
                    state.underruns++
                }
                return null
            }

            // Priming waits until the queue holds targetDelay/frameDuration frames or the head
            // frame has waited the target delay. For example, with a 60 ms target and 20 ms
            // frames, it waits for 3 frames or a head frame 60 ms old.
            val minimumQueuedFrames = maxOf(1, state.targetDelayMs / frameDurationMs)
            val queuedAge = nowMs - state.queue.first().receivedAtMs
            if (!state.primed) {
                if (state.queue.size < minimumQueuedFrames && queuedAge < state.targetDelayMs) {
                    return null
                }
                state.primed = true
            }

            // The cast is unchecked, so the caller must ask for the same payload type that was
            // passed to enqueue for this stream.
            val frame = state.queue.removeAt(0) as QueuedFrame<T>
            state.expectedSeq?.let { expected ->
                if (frame.sequenceNumber != expected) {
                    val missing = seqDistance(expected, frame.sequenceNumber)
                    // A gap larger than 64, or a backward jump, for which seqDistance returns 0,
                    // is not added to lostFrames.
                    if (missing in 1..64) {
                        state.lostFrames += missing
                    }
                }
            }
            state.lastPlayoutSeq = frame.sequenceNumber
            state.expectedSeq = (frame.sequenceNumber + 1) and 0xFFFF_FFFFL
            state.playedFrames++
            state.lastActivityMs = nowMs
            return frame
        }
    }

    fun activeStreamIds(nowMs: Long = System.currentTimeMillis(), idleTimeoutMs: Long = 2_000): List<Long> {
        synchronized(lock) {
            val active = ArrayList<Long>()
            val iterator = streams.iterator()
            while (iterator.hasNext()) {
                val (streamId, state) = iterator.next()
                // A stream with an empty queue and no activity for idleTimeoutMs is left out of
                // the result. After 15 seconds without activity it is removed, and its counters
                // are lost.
                if (state.queue.isEmpty() && nowMs - state.lastActivityMs > idleTimeoutMs) {
                    if (nowMs - state.lastActivityMs > 15_000) {
                        iterator.remove()
                    }
                    continue
                }
                active.add(streamId)
            }
            return active
        }
    }

    fun removeStream(streamId: Long) {
        synchronized(lock) {
            streams.remove(streamId)
        }
    }

    fun clear() {
        synchronized(lock) {
            streams.clear()
        }
    }

    fun snapshot(): JitterBufferSnapshot {
        synchronized(lock) {
            if (streams.isEmpty()) {
                return JitterBufferSnapshot()
            }
            var targetDelay = initialTargetDelayMs
            var jitter = 0.0
            var queued = 0
            var received = 0L
            var played = 0L
            var lost = 0L
            var late = 0L
            var duplicate = 0L
            var dropped = 0L
            var underruns = 0L
            for (state in streams.values) {
                // Target delay and jitter report the worst stream, with the target delay never
                // below initialTargetDelayMs, while the counters are summed. Jitter is rounded to
                // one decimal place below.
                targetDelay = maxOf(targetDelay, state.targetDelayMs)
                jitter = maxOf(jitter, state.jitterMs)
                queued += state.queue.size
                received += state.receivedFrames
                played += state.playedFrames
                lost += state.lostFrames
                late += state.lateFrames
                duplicate += state.duplicateFrames
                dropped += state.droppedStaleFrames
                underruns += state.underruns
            }
            return JitterBufferSnapshot(
                streams.size,
                targetDelay,
                (jitter * 10.0).roundToInt() / 10.0,
                queued,
                received,
                played,
                lost,
                late,
                duplicate,
                dropped,
                underruns,
            )
        }
    }

    companion object {
        private const val HALF_UINT32 = 0x80000000L

        fun isSeqBeforeOrEqual(a: Long, b: Long): Boolean = a == b || isSeqBefore(a, b)

        // Wrap-around aware comparison of 32-bit sequence numbers.
        fun isSeqBefore(a: Long, b: Long): Boolean {
            if (a == b) {
                return false
            }
            // a comes before b when the forward distance from a to b is between 1 and 2^31 - 1.
            // For example, a = 0xFFFFFFFF and b = 1 gives a forward distance of 2, so a is before
            // b.
            val forward = (b - a) and 0xFFFF_FFFFL
            return forward in 1 until HALF_UINT32
        }

        fun seqDistance(from: Long, to: Long): Long {
            val forward = (to - from) and 0xFFFF_FFFFL
            // A forward distance of half the range or more means to is effectively behind from, so
            // the distance is reported as 0.
            return if (forward < HALF_UINT32) forward else 0
        }
    }
}
