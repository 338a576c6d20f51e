/*
 * Holds server settings with a default for every field, so an instance can be built from any
 * subset of them.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

data class ServerConfigJson(
    val legacyPasswordEnabled: Boolean = false,
    val webChatEnabled: Boolean = false,
    val serverName: String = "Bedrock Simple Voice",
    val serverVersion: String = "0.1.3",
    val buildId: String = "",
    val contextPath: String = "/",
    val publicUrl: String = "https://voice.example",
    val relayMode: Boolean = true,
)
