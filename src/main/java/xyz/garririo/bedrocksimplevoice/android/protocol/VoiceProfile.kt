/*
 * Maps voice-profile names sent as strings to enum values and back through wireValue.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class VoiceProfile(val wireValue: String) {
    NORMAL("normal"),
    QUIET_MOBILE("quiet-mobile"),
    ;

    companion object {
        /**
         * Only a case-insensitive match on "quiet-mobile" gives QUIET_MOBILE; null, empty or
         * unknown input falls back to NORMAL.
         */
        fun fromWire(value: String?): VoiceProfile = when {
            value.equals(QUIET_MOBILE.wireValue, ignoreCase = true) -> QUIET_MOBILE
            else -> NORMAL
        }
    }
}
