/*
 * Turns round-trip time and packet loss into a coarse rating; evaluate returns only GOOD, FAIR,
 * POOR or UNKNOWN.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class ConnectionQualityRating {
    GOOD,
    FAIR,
    POOR,
    OFFLINE,
    UNKNOWN;

    companion object {
        fun evaluate(rttMs: Long, packetLossPercent: Float): ConnectionQualityRating {
            // A zero or negative RTT counts as unmeasured, whatever the loss.
            if (rttMs <= 0L) return UNKNOWN
            return when {
                // Both limits must hold: 100 ms with 3% loss fails GOOD on loss and rates FAIR.
                rttMs <= 110L && packetLossPercent < 2.5f -> GOOD
                rttMs <= 220L && packetLossPercent < 8f -> FAIR
                else -> POOR
            }
        }
    }
}
