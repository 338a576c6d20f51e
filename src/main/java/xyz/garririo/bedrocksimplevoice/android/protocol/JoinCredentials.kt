/*
 * Immutable bundle of a server base URL plus optional server ID, pairing code, tokens and legacy
 * login fields, each defaulting to null.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class JoinCredentials(
    val serverBaseUrl: String = "https://chat-server.example",
    val serverId: String? = null,
    val pairingCode: String? = null,
    val sessionToken: String? = null,
    val handoffToken: String? = null,
    val legacyUsername: String? = null,
    val legacyPassword: String? = null
)
