package xyz.garririo.bedrocksimplevoice.android.overlay

// Maps a list index to the content type of the item at that index
fun overlayPlayersTabContentTypeIndex(contentType: (Any?) -> Any?, list: List<Any?>): (Int) -> Any? =
    { index -> contentType(list[index]) }
