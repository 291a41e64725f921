package com.velvilia.player.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A missing, null or non-array element yields a fresh empty array instead of failing.
 */
internal fun JsonElement?.asArrayOrEmpty(): JsonArray {
    return if (this != null && isJsonArray) asJsonArray else JsonArray()
}

/**
 * A missing key or JSON null gives "", so callers never see null.
 */
internal fun JsonObject?.string(key: String): String {
    return this?.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
}

// Reads a primitive or the first element of an array; blank values become "".
internal fun JsonObject?.firstString(key: String): String {
    return this?.get(key)?.takeIf { !it.isJsonNull }?.let { value ->
        when {
            // Only the first array element is read; an empty array or a null first element gives
            // "".
            value.isJsonArray -> value.asJsonArray.firstOrNull()?.takeIf { !it.isJsonNull }?.asString
            value.isJsonPrimitive -> value.asString
            else -> null
        }
    }?.takeIf { it.isNotBlank() }.orEmpty()
}
