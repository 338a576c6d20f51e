/*
 * Point-in-time jitter buffer statistics with Long frame counters; with no data every field is
 * zero except targetDelayMs, which defaults to 60.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class JitterBufferSnapshot(
    val activeStreams: Int = 0,
    val targetDelayMs: Int = 60,
    val estimatedJitterMs: Double = 0.0,
    val queuedFrames: Int = 0,
    val receivedFrames: Long = 0,
    val playedFrames: Long = 0,
    val lostFrames: Long = 0,
    val lateFrames: Long = 0,
    val duplicateFrames: Long = 0,
    val droppedStaleFrames: Long = 0,
    val underruns: Long = 0,
)
