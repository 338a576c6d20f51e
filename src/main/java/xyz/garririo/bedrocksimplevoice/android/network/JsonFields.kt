/*
 * Reads Gson JsonObject fields without throwing. Each reader returns the value when the key exists
 * and has the expected JSON shape; otherwise it returns a fallback, or null for objects and
 * arrays.
 */
package xyz.garririo.bedrocksimplevoice.android.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun optString(obj: JsonObject, key: String, fallback: String = ""): String {
    val value = obj.get(key) ?: return fallback
    // Any primitive is turned into text, so 5 gives "5"; JSON null, objects and arrays give the
    // fallback.
    return if (value.isJsonPrimitive) value.asString else fallback
}

internal fun optBoolean(obj: JsonObject, key: String, fallback: Boolean = false): Boolean {
    val value = obj.get(key) ?: return fallback
    return try {
        // A primitive that is not a boolean is parsed as text, so "yes" or 1 gives false rather
        // than the fallback.
        if (value.isJsonPrimitive) value.asBoolean else fallback
    } catch (_: Exception) {
        fallback
    }
}

internal fun optInt(obj: JsonObject, key: String, fallback: Int = 0): Int {
    val value = obj.get(key) ?: return fallback
    return try {
        // A numeric 4.5 is cut down to 4; the string "abc" throws and yields the fallback.
        if (value.isJsonPrimitive) value.asInt else fallback
    } catch (_: Exception) {
        fallback
    }
}

internal fun optLong(obj: JsonObject, key: String, fallback: Long = 0L): Long {
    val value = obj.get(key) ?: return fallback
    return try {
        if (value.isJsonPrimitive) value.asLong else fallback
    } catch (_: Exception) {
        fallback
    }
}

internal fun optJsonObject(obj: JsonObject, key: String): JsonObject? {
    val value = obj.get(key) ?: return null
    return if (value.isJsonObject) value.asJsonObject else null
}

internal fun optJsonArray(obj: JsonObject, key: String): JsonArray? {
    val value = obj.get(key) ?: return null
    return if (value.isJsonArray) value.asJsonArray else null
}
