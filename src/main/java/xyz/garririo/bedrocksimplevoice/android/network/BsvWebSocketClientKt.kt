package xyz.garririo.bedrocksimplevoice.android.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Numbers and booleans come back as their text. Objects, arrays and JSON null give the fallback.
 */
private fun JsonObject.optString(key: String, fallback: String = ""): String {
    val value = get(key) ?: return fallback
    return if (value.isJsonPrimitive) value.asString else fallback
}

private fun JsonObject.optBoolean(key: String, fallback: Boolean = false): Boolean {
    val value = get(key) ?: return fallback
    return try {
        if (value.isJsonPrimitive) value.asBoolean else fallback
    } catch (_: Exception) {
        fallback
    }
}

/**
 * A string that does not parse as a number throws inside `asInt`, which is caught and turned into
 * the fallback.
 */
private fun JsonObject.optInt(key: String, fallback: Int = 0): Int {
    val value = get(key) ?: return fallback
    return try {
        if (value.isJsonPrimitive) value.asInt else fallback
    } catch (_: Exception) {
        fallback
    }
}

private fun JsonObject.optLong(key: String, fallback: Long = 0L): Long {
    val value = get(key) ?: return fallback
    return try {
        if (value.isJsonPrimitive) value.asLong else fallback
    } catch (_: Exception) {
        fallback
    }
}

/**
 * Returns null when the key is missing or holds a non-object, including JSON null.
 */
private fun JsonObject.optJsonObject(key: String): JsonObject? {
    val value = get(key) ?: return null
    return if (value.isJsonObject) value.asJsonObject else null
}

private fun JsonObject.optJsonArray(key: String): JsonArray? {
    val value = get(key) ?: return null
    return if (value.isJsonArray) value.asJsonArray else null
}
