/*
 * Holds a stored voice login with its token, and derives expiry and a display label from its
 * fields.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class SavedVoiceSession(
    val serverBaseUrl: String,
    val serverId: String? = null,
    val serverName: String = "Bedrock Simple Voice",
    val customName: String = "",
    val username: String,
    val sessionToken: String,
    val expiresAtEpochMs: Long = 0L,
    val savedAtEpochMs: Long = System.currentTimeMillis(),
) {
    // An expiry of 0 (or below) means the session never expires.
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        // A future expiry is still live because the range ends at nowMs: expiry 5000 at now 4000
        // gives false.
        return expiresAtEpochMs in 1..nowMs
    }

    /**
     * Falls back from customName to serverName to serverId, skipping blank ones, then to a fixed
     * label.
     */
    val displayName: String
        get() =
            customName.takeIf { it.isNotBlank() }
                ?: serverName.takeIf { it.isNotBlank() }
                ?: serverId?.takeIf { it.isNotBlank() }
                ?: "Minecraft Server"
}
