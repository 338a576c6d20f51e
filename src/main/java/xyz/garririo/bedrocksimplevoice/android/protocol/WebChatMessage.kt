/*
 * Immutable chat entry whose timestamp defaults to wall-clock milliseconds at construction.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class WebChatMessage(
    val id: String,
    val sender: String,
    val message: String,
    val timestampEpochMs: Long = System.currentTimeMillis(),
)
