/*
 * Holds one saved server entry; only id and customName must be given, and lastConnectedEpochMs
 * starts at zero.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class SavedServerProfile(
    val id: String,
    val customName: String,
    val serverBaseUrl: String = "https://voice.example",
    val serverId: String? = null,
    val isManagedRelay: Boolean = true,
    val lastUsername: String = "",
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val lastConnectedEpochMs: Long = 0L,
)
