/*
 * Supplies a content type function that gives every item the same null type.
 */
package xyz.garririo.bedrocksimplevoice.android.overlay

val OverlayPlayersTabNullContentType: (Any?) -> Any? = { null }
