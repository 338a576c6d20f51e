/*
 * Pairs each transmit mode with its wire string and parses that string back.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class TransmitMode(val wireValue: String) {
    VOICE_ACTIVATION("vad"),
    PUSH_TO_TALK("ptt");

    companion object {
        fun fromWire(value: String?): TransmitMode {
            // Null and every string other than "ptt", ignoring case, fall back to
            // VOICE_ACTIVATION.
            return if (value.equals("ptt", ignoreCase = true)) {
                PUSH_TO_TALK
            } else {
                VOICE_ACTIVATION
            }
        }
    }
}
