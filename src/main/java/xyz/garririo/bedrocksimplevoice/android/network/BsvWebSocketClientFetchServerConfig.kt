/*
 * Fetches the server's configuration JSON over HTTP and returns it as a ServerConfigJson. On a
 * non-success status or any exception it builds a minimal config from the base URL instead, where
 * relay mode is inferred from whether the URL contains a fixed host name.
 */
package xyz.garririo.bedrocksimplevoice.android.network

import okhttp3.Request
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.protocol.ServerConfigJson

internal fun BsvWebSocketClient.fetchServerConfigBody(serverBaseUrl: String): ServerConfigJson {
    val url = PairingUrlParser.resolveConfigJsonUrl(serverBaseUrl)
    val request = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .get()
        .build()

    return try {
        // execute() is synchronous and blocks the calling thread; use closes the response on every
        // path, including the early return.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ServerConfigJson(
                    serverVersion = BsvWebSocketClient.PRODUCT_VERSION_FALLBACK,
                    publicUrl = serverBaseUrl,
                    relayMode = serverBaseUrl.contains("voice.bsv-server.example", ignoreCase = true)
                )
            }
            // A missing body becomes an empty string before parsing.
            parseConfigJson(response.body?.string().orEmpty(), serverBaseUrl)
        }
    } catch (_: Exception) {
        // Catches network and parsing failures alike and returns the same fallback as a
        // non-success status.
        ServerConfigJson(
            serverVersion = BsvWebSocketClient.PRODUCT_VERSION_FALLBACK,
            publicUrl = serverBaseUrl,
            relayMode = serverBaseUrl.contains("voice.bsv-server.example", ignoreCase = true)
        )
    }
}
