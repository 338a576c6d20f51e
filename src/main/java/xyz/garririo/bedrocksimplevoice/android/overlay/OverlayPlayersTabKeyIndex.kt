package xyz.garririo.bedrocksimplevoice.android.overlay

// Maps a list index to the key of the item at that index
fun overlayPlayersTabKeyIndex(key: (Any?) -> Any?, list: List<Any?>): (Int) -> Any? =
    { index -> key(list[index]) }
