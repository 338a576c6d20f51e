/*
 * Maps range-mode names sent as strings to enum values and back through wireValue.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class VoiceRangeMode(val wireValue: String) {
    NORMAL("normal"),
    WHISPER("whisper"),
    ;

    companion object {
        /**
         * Only a case-insensitive match on "whisper" gives WHISPER; null, empty or unknown input
         * falls back to NORMAL.
         */
        fun fromWire(value: String?): VoiceRangeMode = when {
            value.equals(WHISPER.wireValue, ignoreCase = true) -> WHISPER
            else -> NORMAL
        }
    }
}
