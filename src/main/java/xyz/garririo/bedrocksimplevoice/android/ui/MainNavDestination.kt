package xyz.garririo.bedrocksimplevoice.android.ui

/**
 * Top-level navigation targets.
 */
enum class MainNavDestination {
    /**
     * Declaration order sets each ordinal, so reordering shifts any ordinal-based lookup.
     */
    VOICE,
    GROUPS,
    SETTINGS,
}
