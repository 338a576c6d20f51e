package xyz.garririo.bedrocksimplevoice.android.audio

/**
 * Suppresses microphone frames that look like an echo of recent playback.
 * The RMS of each played frame is kept with its timestamp and used as the
 * reference level for the microphone.
 *
 * Call [recordPlaybackFrame] after writing a playback frame and call
 * [isLikelyEcho] before encoding a microphone frame.
 */
class AcousticEchoGate(
    private val referenceWindowMs: Long = DEFAULT_REFERENCE_WINDOW_MS,
) {
    /**
     * Guards only the history arrays; the coupling estimate and frame counter are written outside
     * it.
     */
    private val lock = Any()
    /**
     * Ring buffer of the last 40 playback frames; the oldest slot is overwritten.
     */
    private val rmsHistory = FloatArray(HISTORY_SIZE)
    private val timeHistory = LongArray(HISTORY_SIZE)
    private var writeIndex = 0

    @Volatile
    var couplingEstimate: Float = INITIAL_COUPLING
        private set

    private var louderThanEchoFrames = 0

    @Volatile
    var hardwareAecReferenceAvailable = false
        set(available) {
            // Setting the same value keeps the learned coupling instead of resetting it.
            if (field == available) return
            field = available
            // A verified hardware AEC reference starts from a lower coupling estimate.
            couplingEstimate = if (available) INITIAL_COUPLING_WITH_HW_AEC else INITIAL_COUPLING
            louderThanEchoFrames = 0
        }

    fun reset() {
        synchronized(lock) {
            rmsHistory.fill(0f)
            timeHistory.fill(0L)
            writeIndex = 0
        }
        // Restarts from the initial coupling matching the current hardware AEC flag.
        couplingEstimate = if (hardwareAecReferenceAvailable) INITIAL_COUPLING_WITH_HW_AEC else INITIAL_COUPLING
        louderThanEchoFrames = 0
    }

    fun recordPlaybackFrame(rms: Float, nowMs: Long) {
        synchronized(lock) {
            rmsHistory[writeIndex] = rms.coerceIn(0f, 1f)
            timeHistory[writeIndex] = nowMs
            writeIndex = (writeIndex + 1) % HISTORY_SIZE
        }
    }

    fun referenceRms(nowMs: Long): Float {
        synchronized(lock) {
            return rmsHistory.indices.asSequence()
                .filter { index ->
                    val writtenAt = timeHistory[index]
                    // A zero timestamp marks an empty slot. Future timestamps are excluded. With
                    // 500 ms, a frame at 1000 counts for now 1000..1500.
                    writtenAt != 0L && (nowMs - writtenAt) in 0..referenceWindowMs
                }
                .maxOfOrNull { rmsHistory[it] }
                ?: 0f
        }
    }

    fun isLikelyEcho(
        micRms: Float,
        nowMs: Long,
        currentlyTransmitting: Boolean,
    ): Boolean {
        val reference = referenceRms(nowMs)
        // Quiet playback cannot produce echo, so the mic frame always passes.
        if (reference < MIN_REFERENCE_RMS) {
            louderThanEchoFrames = 0
            return false
        }

        // Mic energy clearly above the expected echo level counts as local
        // speech. When not yet transmitting, it has to stay above for
        // DOUBLE_TALK_CONFIRM_FRAMES frames before it passes.
        val hardwareVerified = hardwareAecReferenceAvailable
        val currentCoupling = couplingEstimate
        val margin = when {
            hardwareVerified && currentlyTransmitting -> HW_DOUBLE_TALK_CONTINUE_MARGIN
            hardwareVerified -> HW_DOUBLE_TALK_START_MARGIN
            currentlyTransmitting -> DOUBLE_TALK_CONTINUE_MARGIN
            else -> DOUBLE_TALK_START_MARGIN
        }
        // Reference 0.1, coupling 1.0, start margin 2.6 needs mic ≥ 0.26. With hardware AEC,
        // coupling 0.3 and margin 2.0 give 0.06.
        val couplingTimesReference = reference * currentCoupling * margin
        if (micRms >= couplingTimesReference) {
            louderThanEchoFrames += 1
            // While transmitting, the frame passes at once. Otherwise the first loud frame is
            // still gated (1 < 2) and the second passes.
            return !currentlyTransmitting && louderThanEchoFrames < DOUBLE_TALK_CONFIRM_FRAMES
        }

        // The frame is echo: adapt the coupling estimate towards the observed mic/reference ratio.
        louderThanEchoFrames = 0
        // Between 0.0025 and 0.005 the frame is gated, but the estimate is not adapted.
        if (reference >= MIN_LEARNING_REFERENCE_RMS) {
            val observedRatio = micRms / reference
            val isUpward = observedRatio > currentCoupling
            val rate = when {
                isUpward -> COUPLING_RISE_RATE
                hardwareVerified -> HW_COUPLING_FALL_RATE
                else -> COUPLING_FALL_RATE
            }
            // Falls slowly and rises fast. Coupling 1.0 with ratio 0.5 and no hardware AEC gives
            // 0.9925. Coupling 0.3 with ratio 0.8 gives 0.35. The result is clamped to 0.02..3.0.
            couplingEstimate = (
                currentCoupling + (observedRatio - currentCoupling) * rate
                ).coerceIn(MIN_COUPLING, MAX_COUPLING)
        }
        return true
    }

    companion object {
        const val DEFAULT_REFERENCE_WINDOW_MS = 500L
        private const val HISTORY_SIZE = 40

        private const val MIN_LEARNING_REFERENCE_RMS = 0.005f
        const val MIN_REFERENCE_RMS = 0.0025f
        const val INITIAL_COUPLING = 1.0f
        const val INITIAL_COUPLING_WITH_HW_AEC = 0.3f

        private const val DOUBLE_TALK_CONTINUE_MARGIN = 1.8f
        private const val DOUBLE_TALK_START_MARGIN = 2.6f
        private const val HW_DOUBLE_TALK_CONTINUE_MARGIN = 1.3f
        private const val HW_DOUBLE_TALK_START_MARGIN = 2.0f
        private const val DOUBLE_TALK_CONFIRM_FRAMES = 2

        private const val COUPLING_RISE_RATE = 0.100f
        private const val COUPLING_FALL_RATE = 0.015f  // applied when no hw AEC ref
        private const val HW_COUPLING_FALL_RATE = 0.04f  // applied when hw AEC ref verified
        private const val MIN_COUPLING = 0.020f
        private const val MAX_COUPLING = 3.0f
    }
}
