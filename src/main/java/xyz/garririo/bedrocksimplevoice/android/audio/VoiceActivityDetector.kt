/*
 * Decides frame by frame whether 16-bit PCM audio holds speech worth transmitting, and suggests
 * settings from calibration levels. Each frame can first pass through a first-order high-pass
 * filter in place. Its RMS, peak and zero crossings are then measured and compared against a
 * threshold built from the slider value and profile and raised by a tracked noise floor. Filter
 * memory, noise floor, attack score, candidate count and hold countdown all carry over between
 * calls, so frames must arrive in stream order, and reset() clears them before a new stream. The
 * calibration helper inverts the same threshold formulas to map measured levels back to a slider
 * value.
 */
package xyz.garririo.bedrocksimplevoice.android.audio

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile

class VoiceActivityDetector(
    voiceProfile: VoiceProfile = VoiceProfile.NORMAL,
    sensitivity: Float = 0.25f
) {
    companion object {
        const val HOLD_FRAMES_AFTER_SPEECH = 12
        private const val HPF_ALPHA = 0.9889f

        /**
         * Linear in the clamped slider value, e.g. 0.25 gives 0.0038 + 0.011 = 0.0148 for NORMAL
         * and 0.0022 + 0.007 = 0.0092 for QUIET_MOBILE.
         */
        fun computeBaseThresholdRms(thresholdSliderValue: Float, profile: VoiceProfile): Float {
            // Higher slider values raise the RMS threshold.
            val value = thresholdSliderValue.coerceIn(0.1f, 0.9f)
            return when (profile) {
                VoiceProfile.NORMAL -> (0.0038f + value * 0.044f)
                VoiceProfile.QUIET_MOBILE -> (0.0022f + value * 0.028f)
            }
        }
    }

    data class VadFrameMetrics(
        val rms: Float,
        val peak: Float,
        val levelPercent: Int,
        val thresholdRms: Float,
        val noiseFloorRms: Float,
        val shouldTransmit: Boolean,
        val activelySpeaking: Boolean
    )

    data class CalibrationResult(
        val averageRms: Float,
        val peakRms: Float,
        val recommendedSensitivity: Float,
        val recommendedProfile: VoiceProfile
    )

    @Volatile
    var voiceProfile: VoiceProfile = voiceProfile

    @Volatile
    var sensitivity: Float = sensitivity.coerceIn(0.1f, 0.9f)

    /**
     * Starting noise estimate, later kept within 0.0008..0.035 by the adaptation step.
     */
    private var noiseFloorRms = 0.003f
    private var smoothedLevel = 0f
    /**
     * Builds toward speech onset, capped at 4 and floored at 0.
     */
    private var attackScore = 0f
    private var consecutiveSpeechCandidateFrames = 0
    private var holdFramesRemaining = 0
    private var activeSpeech = false
    private var hpfPrevInput = 0f
    private var hpfPrevOutput = 0f

    fun reset() {
        noiseFloorRms = 0.003f
        smoothedLevel = 0f
        attackScore = 0f
        consecutiveSpeechCandidateFrames = 0
        holdFramesRemaining = 0
        activeSpeech = false
        hpfPrevInput = 0f
        hpfPrevOutput = 0f
    }

    /**
     * Runs y = a·(y_prev + x − x_prev) with the previous sample and output kept in fields, so
     * consecutive frames filter as one continuous signal. Length is capped at the array size, and
     * outputs are rounded and clamped to the Short range so they cannot wrap.
     */
    fun applyHighPassFilterInPlace(pcmFrame: ShortArray, length: Int = pcmFrame.size) {
        val sampleCount = length.coerceAtMost(pcmFrame.size)
        var previousInput = hpfPrevInput
        var previousOutput = hpfPrevOutput
        for (index in 0 until sampleCount) {
            val x = pcmFrame[index].toFloat()
            val y = HPF_ALPHA * (previousOutput + x - previousInput)
            previousInput = x
            previousOutput = y
            pcmFrame[index] = y.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        hpfPrevInput = previousInput
        hpfPrevOutput = previousOutput
    }

    fun processFrame(pcmFrame: ShortArray, length: Int = pcmFrame.size, applyHighPass: Boolean = true): VadFrameMetrics {
        // A zero or negative length changes no state and reports the base threshold rather than
        // the adaptive one.
        if (length <= 0) {
            val baseThreshold = computeBaseThresholdRms(sensitivity, voiceProfile)
            return VadFrameMetrics(
                rms = 0f,
                peak = 0f,
                levelPercent = 0,
                thresholdRms = baseThreshold,
                noiseFloorRms = noiseFloorRms,
                shouldTransmit = false,
                activelySpeaking = false
            )
        }

        val sampleCount = length.coerceAtMost(pcmFrame.size)
        if (applyHighPass) {
            applyHighPassFilterInPlace(pcmFrame, sampleCount)
        }

        var sumSquares = 0.0
        var peakAbsolute = 0
        var zeroCrossings = 0
        // Seeding with the first sample means index 0 never counts as a crossing, and zero is
        // treated as positive.
        var previousSample = pcmFrame[0]
        for (index in 0 until sampleCount) {
            val sample = pcmFrame[index].toInt()
            val absValue = abs(sample)
            if (absValue > peakAbsolute) {
                peakAbsolute = absValue
            }
            if ((pcmFrame[index] >= 0) != (previousSample >= 0)) {
                zeroCrossings += 1
            }
            val normalized = pcmFrame[index].toDouble() / 32768.0
            sumSquares += normalized * normalized
            previousSample = pcmFrame[index]
        }

        // Samples are divided by 32768, so a full-scale square wave gives an RMS near 1.
        val rms = sqrt(sumSquares / sampleCount.toDouble()).toFloat()
        val peak = (peakAbsolute.toFloat() / 32768f).coerceIn(0f, 1f)

        val currentProfile = voiceProfile
        val baseThreshold = computeBaseThresholdRms(sensitivity, currentProfile)
        smoothedLevel += (rms - smoothedLevel) * if (rms > smoothedLevel) 0.38f else 0.18f

        // The floor adapts only while idle and clearly below threshold, with the candidate capped
        // so one loud frame moves it little: floor 0.003 and rms 0.01 give candidate 0.0055 and a
        // new floor of about 0.00304.
        if (!activeSpeech && rms < baseThreshold * 0.9f) {
            val noiseCandidate = min(rms, noiseFloorRms * 1.5f + 0.001f)
            noiseFloorRms = (noiseFloorRms * 0.985f + noiseCandidate * 0.015f).coerceIn(0.0008f, 0.035f)
        }

        // The threshold stays between base and 1.6× base. With base 0.0148 on NORMAL, a floor of
        // 0.003 gives 0.0148, while a floor of 0.01 gives 0.0225.
        val noiseAdaptiveFloor = maxOf(
            baseThreshold,
            min(baseThreshold * 1.6f, noiseFloorRms * if (currentProfile == VoiceProfile.QUIET_MOBILE) 1.75f else 2.25f)
        )
        // A lower level is enough to keep speech going once it has started, giving hysteresis
        // against the onset threshold.
        val lowerHoldThreshold = max(baseThreshold * 0.55f, noiseFloorRms * 1.35f)
        // The guard keeps near-silent frames from producing a huge ratio.
        val crestFactor = if (rms > 0.0005f) peak / rms else 1f
        // A sharp, spiky first frame with few zero crossings looks like a key press rather than speech.
        val likelyKeyboardImpact = !activeSpeech &&
            consecutiveSpeechCandidateFrames == 0 &&
            (crestFactor > 5.8f || zeroCrossings < 8)

        val metricsSpeaking = if (!activeSpeech) {
            if (rms >= noiseAdaptiveFloor && !likelyKeyboardImpact) {
                consecutiveSpeechCandidateFrames += 1
                attackScore = min(4f, attackScore + 1f)
            } else if (rms >= noiseAdaptiveFloor && likelyKeyboardImpact) {
                // A key-like frame still counts as a first candidate, so a following real frame
                // can reach the two-frame minimum.
                consecutiveSpeechCandidateFrames = 1
                attackScore = min(4f, attackScore + 0.25f)
            } else if (rms >= noiseAdaptiveFloor * if (currentProfile == VoiceProfile.QUIET_MOBILE) 0.65f else 0.75f) {
                attackScore = min(4f, attackScore + 0.35f)
            } else {
                consecutiveSpeechCandidateFrames = 0
                attackScore = max(0f, attackScore - 0.65f)
            }

            val attackThreshold = when (currentProfile) {
                VoiceProfile.QUIET_MOBILE -> 1.45f
                VoiceProfile.NORMAL -> 1.8f
            }
            // Onset needs both the score and two candidate frames. On NORMAL, two clean loud
            // frames score 2.0 and trigger on the second. If the first looked like a key press,
            // the score is only 1.25 after two frames and onset waits for a third.
            if (attackScore >= attackThreshold && consecutiveSpeechCandidateFrames >= 2) {
                activeSpeech = true
                holdFramesRemaining = HOLD_FRAMES_AFTER_SPEECH
                attackScore = 0f
                true
            } else {
                false
            }
        } else {
            // Each frame above the lower threshold refills the hold, and quieter frames count it
            // down, so transmission continues through 12 quiet frames and stops on the 13th.
            if (rms >= lowerHoldThreshold) {
                holdFramesRemaining = HOLD_FRAMES_AFTER_SPEECH
                true
            } else if (holdFramesRemaining > 0) {
                holdFramesRemaining -= 1
                true
            } else {
                activeSpeech = false
                consecutiveSpeechCandidateFrames = 0
                false
            }
        }

        // Unlike shouldTransmit, this is false during the quiet hangover frames and true on the
        // onset frame, where the hold was just refilled.
        val currentlyActiveSpeech = activeSpeech &&
            (rms >= lowerHoldThreshold || holdFramesRemaining == HOLD_FRAMES_AFTER_SPEECH)

        val levelMeterGain = when (currentProfile) {
            VoiceProfile.QUIET_MOBILE -> 5.2f
            VoiceProfile.NORMAL -> 4.2f
        }
        // The square root expands low levels for the meter, e.g. rms 0.05 on NORMAL gives
        // sqrt(0.21) ≈ 0.458, shown as 46.
        val levelPercent = (sqrt((rms * levelMeterGain).coerceIn(0f, 1f)) * 100f)
            .roundToInt()
            .coerceIn(0, 100)

        return VadFrameMetrics(
            rms = rms,
            peak = peak,
            levelPercent = levelPercent,
            thresholdRms = noiseAdaptiveFloor,
            noiseFloorRms = noiseFloorRms,
            shouldTransmit = metricsSpeaking,
            activelySpeaking = currentlyActiveSpeech
        )
    }

    /**
     * With no samples, it returns zero levels, sensitivity 0.28 and NORMAL.
     */
    fun recommendFromSamples(rmsSamples: List<Float>): CalibrationResult {
        if (rmsSamples.isEmpty()) {
            return CalibrationResult(0f, 0f, 0.28f, VoiceProfile.NORMAL)
        }

        val averageRms = rmsSamples.average().toFloat()
        val peakRms = rmsSamples.maxOrNull() ?: 0f
        val sorted = rmsSamples.sorted()
        // The index is truncated, so 8 samples pick sorted[6].
        val percentile75 = sorted[(sorted.size * 0.75).toInt().coerceIn(0, sorted.lastIndex)]
        val inferredProfile = if (percentile75 < 0.014f) {
            VoiceProfile.QUIET_MOBILE
        } else {
            VoiceProfile.NORMAL
        }
        // Worked example: a 75th percentile of 0.02 means NORMAL and a threshold of 0.0116. That
        // gives (0.0116 − 0.0038)/0.044 ≈ 0.177, which is rounded to the nearest 0.05 step, giving
        // 0.20.
        val recommendedThreshold = (percentile75 * 0.58f).coerceIn(0.0035f, 0.035f)
        val recommendedSensitivity = when (inferredProfile) {
            VoiceProfile.NORMAL -> {
                ((recommendedThreshold - 0.0038f) / 0.044f).coerceIn(0.15f, 0.85f)
            }
            VoiceProfile.QUIET_MOBILE -> {
                ((recommendedThreshold - 0.0022f) / 0.028f).coerceIn(0.15f, 0.85f)
            }
        }
        return CalibrationResult(
            averageRms = averageRms,
            peakRms = peakRms,
            recommendedSensitivity = ((recommendedSensitivity * 20f).roundToInt().toFloat() / 20f).coerceIn(0.10f, 0.90f),
            recommendedProfile = inferredProfile
        )
    }
}
