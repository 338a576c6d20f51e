/*
 * Maps each group kind to its lowercase wire string and back.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class GroupType(val wireValue: String) {
    OPEN("open"),
    NORMAL("normal"),
    ISOLATED("isolated");

    companion object {
        /**
         * Matching ignores case; null or any unknown string, such as "Normal " with a trailing
         * space, falls back to OPEN.
         */
        fun fromWire(value: String?): GroupType = when (value?.lowercase()) {
            "normal" -> NORMAL
            "isolated" -> ISOLATED
            else -> OPEN
        }
    }
}
