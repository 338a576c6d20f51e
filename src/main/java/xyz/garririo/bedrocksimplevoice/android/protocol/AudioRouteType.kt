/*
 * Lists the four kinds of route an AudioRouteDevice can report.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class AudioRouteType {
    SPEAKER,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH
}
