/*
 * Immutable Opus encoder settings: bitrate, forward error correction toggle and expected
 * packet-loss percentage.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class OpusConfig(
    val bitrate: Int = 32_000,
    val fec: Boolean = true,
    val packetLossPercentage: Int = 5
)
