package xyz.garririo.bedrocksimplevoice.android.protocol

import java.net.URI
import java.net.URLDecoder

object PairingUrlParser {
    const val DEFAULT_MANAGED_RELAY_URL: String = "https://relay.example"
    private val PAIRING_CODE_REGEX = Regex("")

    data class ParsedPairingResult(
        val serverBaseUrl: String,
        val pairingCode: String? = null,
        val serverId: String? = null
    )

    fun parsePairingInput(
        rawInput: String,
        fallbackServerBaseUrl: String = DEFAULT_MANAGED_RELAY_URL
    ): ParsedPairingResult? {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        val directCode = trimmed.replace(Regex(""), "")
        if (PAIRING_CODE_REGEX.matches(directCode)) {
            val fallbackBase = normalizeServerBaseUrl(fallbackServerBaseUrl)
                ?: DEFAULT_MANAGED_RELAY_URL
            return ParsedPairingResult(
                serverBaseUrl = fallbackBase,
                pairingCode = directCode
            )
        }

        if (trimmed.startsWith("bedrocksimplevoice://", ignoreCase = true)) {
            return try {
                val uri = URI(trimmed)
                val queryParams = parseQueryParams(uri.rawQuery)
                val code = queryParams["code"]?.replace(Regex(""), "")
                    ?.takeIf { PAIRING_CODE_REGEX.matches(it) }
                val serverId = queryParams["server"]?.trim()?.takeIf { it.isNotEmpty() }
                val rawServer = queryParams["url"] ?: queryParams["host"]
                val serverBaseUrl = normalizeServerBaseUrl(rawServer ?: fallbackServerBaseUrl)
                    ?: DEFAULT_MANAGED_RELAY_URL

                if (code == null && serverId == null) {
                    null
                } else {
                    ParsedPairingResult(
                        serverBaseUrl = serverBaseUrl,
                        pairingCode = code,
                        serverId = serverId
                    )
                }
            } catch (_: Exception) {
                null
            }
        }

        val shouldAttemptUrlParse =
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) ||
                trimmed.startsWith("", ignoreCase = true) ||
                trimmed.startsWith("", ignoreCase = true) ||
                trimmed.contains("/") ||
                trimmed.contains("?") ||
                trimmed.contains(".")

        if (!shouldAttemptUrlParse) {
            return null
        }

        val candidateUrl = if (
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("", ignoreCase = true) ||
            trimmed.startsWith("", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }

        return try {
            val uri = URI(candidateUrl)
            if (uri.host.isNullOrBlank()) {
                null
            } else {
                val queryParams = parseQueryParams(uri.rawQuery)
                val code = (queryParams["code"]?.replace(Regex(""), "") ?: "")
                    .takeIf { PAIRING_CODE_REGEX.matches(it) }
                val serverId = queryParams["server"]?.trim()?.takeIf { it.isNotEmpty() }
                val serverBaseUrl = extractBaseServerUrlFromUri(uri)
                    ?: normalizeServerBaseUrl(fallbackServerBaseUrl)
                    ?: DEFAULT_MANAGED_RELAY_URL

                ParsedPairingResult(
                    serverBaseUrl = serverBaseUrl,
                    pairingCode = code,
                    serverId = serverId
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    fun normalizeServerBaseUrl(rawAddress: String?): String? {
        val trimmed = rawAddress?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return null
        }
        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("", ignoreCase = true) ->
                "http://${trimmed.substring(5)}"
            trimmed.startsWith("", ignoreCase = true) ->
                "https://${trimmed.substring(6)}"
            isCleartextLocalHost(trimmed) -> "http://$trimmed"
            else -> "https://$trimmed"
        }

        return try {
            val uri = URI(withScheme)
            extractBaseServerUrlFromUri(uri)
        } catch (_: Exception) {
            null
        }
    }

    fun resolveWebSocketUrl(serverBaseUrl: String, configuredContextPath: String? = null): String? {
        val normalizedBase = normalizeServerBaseUrl(serverBaseUrl) ?: return null
        return try {
            val uri = URI(normalizedBase)
            val websocketScheme = if (uri.scheme.equals("https", ignoreCase = true)) "" else ""
            val authority = uri.rawAuthority ?: uri.host ?: return null
            val normalizedContextPath = configuredContextPath
                ?.trim()
                .orEmpty()

            val resolvedPath = if (normalizedContextPath.isNotEmpty() && normalizedContextPath != "/") {
                val withLeadingSlash = if (normalizedContextPath.startsWith("/")) {
                    normalizedContextPath
                } else {
                    "/$normalizedContextPath"
                }
                withLeadingSlash.replace(Regex("/+"), "/").trimEnd(*charArrayOf())
            } else {
                val basePath = uri.rawPath.orEmpty().trimEnd(*charArrayOf())
                if (basePath.isEmpty() || basePath == "/") "" else basePath
            }
            "$websocketScheme://$authority${if (resolvedPath.isEmpty() || resolvedPath == "/") "" else resolvedPath + ""}"
        } catch (_: Exception) {
            null
        }
    }

    fun resolveConfigJsonUrl(serverBaseUrl: String): String {
        val normalizedBase = normalizeServerBaseUrl(serverBaseUrl) ?: DEFAULT_MANAGED_RELAY_URL
        return "${normalizedBase.trimEnd(*charArrayOf())}/config.json"
    }

    fun resolveOriginHeader(
        serverBaseUrl: String,
        publicUrlFromConfig: String? = null
    ): String {
        val candidate = publicUrlFromConfig
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: (normalizeServerBaseUrl(serverBaseUrl) ?: DEFAULT_MANAGED_RELAY_URL)

        return try {
            val uri = URI(normalizeServerBaseUrl(candidate) ?: DEFAULT_MANAGED_RELAY_URL)
            val scheme = uri.scheme.lowercase()
            val host = uri.host.lowercase()
            val port = uri.port
            if (port < 0 || (scheme == "https" && port == 443) || (scheme == "http" && port == 80)) {
                "$scheme://$host"
            } else {
                "$scheme://$host:$port"
            }
        } catch (_: Exception) {
            DEFAULT_MANAGED_RELAY_URL
        }
    }

    private fun extractBaseServerUrlFromUri(uri: URI): String? {
        // Only plain http survives as cleartext; every other scheme is mapped onto https
        val scheme = when (uri.scheme?.lowercase() ?: "https") {
            "http", "" -> "http"
            "https", "" -> "https"
            else -> "https"
        }
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val port = if (uri.port < 0 || (scheme == "https" && uri.port == 443) || (scheme == "http" && uri.port == 80)) {
            ""
        } else {
            ":${uri.port}"
        }
        val path = uri.rawPath.orEmpty()
        val normalizedPath = when {
            path.endsWith("") -> path.removeSuffix("")
            path.endsWith("") -> path.removeSuffix("")
            path.endsWith("/pair") -> path.removeSuffix("/pair")
            path.endsWith("/pair/") -> path.removeSuffix("/pair/")
            path.endsWith("/index.html") -> path.removeSuffix("/index.html")
            path.endsWith("/config.json") -> path.removeSuffix("/config.json")
            else -> path.trimEnd(*charArrayOf())
        }

        return "$scheme://$host$port$normalizedPath"
    }

    private fun isCleartextLocalHost(address: String): Boolean {
        val host = address.substringBefore('/').substringBefore(':')
        return host.equals("localhost", ignoreCase = true) ||
            host.startsWith("127.") ||
            host.startsWith("10.") ||
            host.startsWith("") ||
            host.matches(Regex(""))
    }

    private fun parseQueryParams(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) {
            return emptyMap()
        }
        val out = mutableMapOf<String, String>()
        rawQuery.split(*charArrayOf()).forEach { pair ->
            if (pair.isBlank()) {
                return@forEach
            }
            val separatorIndex = pair.indexOf('=')
            val key = if (separatorIndex >= 0) {
                decodeComponent(pair.substring(0, separatorIndex))
            } else {
                decodeComponent(pair)
            }
            val value = if (separatorIndex >= 0) {
                decodeComponent(pair.substring(separatorIndex + 1))
            } else {
                ""
            }
            // The first occurrence of a key wins
            if (key.isNotEmpty() && !out.containsKey(key)) {
                out[key] = value
            }
        }
        return out
    }

    private fun decodeComponent(value: String): String {
        return try {
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (_: Exception) {
            value
        }
    }
}
