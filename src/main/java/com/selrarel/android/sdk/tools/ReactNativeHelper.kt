/*
 * Converts data between React Native bridge maps and arrays, org.json objects, plain Kotlin maps
 * and lists, and the SDK's media types, through extension functions. The Readable-to-JSON and
 * JSON-to-Writable converters recurse into nested maps and arrays and call each other when maps
 * and arrays are mixed. Kotlin lists become WritableArrays, with albums and track lists reduced to
 * their numeric ids. No state is shared: each call fills a fresh container.
 */
package com.selrarel.android.sdk.tools

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.selrarel.android.sdk.data.SWFavoriteTracks
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWTrack
import com.selrarel.android.sdk.data.media.SWTrackList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Visits each key through the key iterator and copies it by its bridge type. Null is stored as
 * JSONObject.NULL so the key stays present, and any unmatched type is skipped, leaving that key
 * absent.
 */
fun ReadableMap.convertMapToJsonObject(): JSONObject {
    val jsonObject = JSONObject()
    val iterator = this.keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (this.getType(key)) {
            ReadableType.Null -> jsonObject.put(key, JSONObject.NULL)
            ReadableType.Boolean -> jsonObject.put(key, this.getBoolean(key))
            ReadableType.Number -> jsonObject.put(
                key,
                this.getDouble(key)
            ) // Get both Double and Float as Double
            ReadableType.String -> jsonObject.put(key, this.getString(key))
            // Nested maps and arrays recurse. If the getter yields null, JSONObject.put with a
            // null value leaves the key out.
            ReadableType.Map -> jsonObject.put(key, this.getMap(key)?.convertMapToJsonObject())
            ReadableType.Array -> jsonObject.put(key, this.getArray(key)?.convertArrayToJsonArray())
            else -> {
            }
        }
    }
    return jsonObject
}

/**
 * Unlike the map version, there is no Null branch, so null elements are dropped and later ones
 * shift left. For example, [1, null, 2] becomes [1.0, 2.0].
 */
fun ReadableArray.convertArrayToJsonArray(): JSONArray {
    val jsonArray = JSONArray()
    for (index in 0 until this.size()) {
        when (this.getType(index)) {
            ReadableType.Boolean -> jsonArray.put(this.getBoolean(index))
            ReadableType.Number -> jsonArray.put(
                this.getDouble(index)
            ) // Get both Double and Float as Double
            ReadableType.String -> jsonArray.put(this.getString(index))
            ReadableType.Map -> jsonArray.put(this.getMap(index)?.convertMapToJsonObject())
            ReadableType.Array -> jsonArray.put(this.getArray(index)?.convertArrayToJsonArray())
            else -> {
            }
        }
    }
    return jsonArray
}

/**
 * Dispatches on each value's runtime type. A Long goes through Double, so values beyond 2^53 lose
 * precision. An Int stays an int, and any other type, including a nested Map or List, is written
 * as null.
 */
fun Map<String, Any>.convertToWritableMap(): WritableMap {

    val writeMap = Arguments.createMap()

    this.keys.forEach { key ->

        when (val value = this[key]) {
            is String -> writeMap.putString(key, value)
            is Boolean -> writeMap.putBoolean(key, value)
            is Double -> writeMap.putDouble(key, value)
            is Long -> writeMap.putDouble(key, value.toDouble())
            is WritableArray -> writeMap.putArray(key, value)
            is WritableMap -> writeMap.putMap(key, value)
            is Int -> writeMap.putInt(key, value)
            else -> writeMap.putNull(key)
        }
    }

    return writeMap
}

/**
 * Returns the id field of the known media types as a string, and plain toString for anything else.
 */
fun Any.getId(): String = when (this) {
    is SWAlbum -> this.album_id.toString()
    is SWFavoriteTracks -> this.id_generated_from_uuid.toString()
    is SWTrackList -> this.tracklist_id.toString()
    is SWTrack -> this.track_id.toString()
    else -> this.toString()
}

/**
 * Builds a new array and recurses into nested lists. Any element type not listed throws
 * IllegalArgumentException, and elements already pushed are discarded with the container.
 */
@Throws(IllegalArgumentException::class)
fun List<Any?>.toWritableArray(): WritableArray? {
    val container: WritableArray = Arguments.createArray()

    for (value in this) {
        when (value) {
            null -> {
                container.pushNull()
            }

            else -> {
                when {
                    // Java arrays are checked first and are handed whole to Arguments.fromArray.
                    value.javaClass.isArray ->
                        container.pushArray(Arguments.fromArray(value))

                    value is Bundle ->
                        container.pushMap(Arguments.fromBundle(value))

                    value is List<*> ->
                        container.pushArray(value.toWritableArray())

                    value is String ->
                        container.pushString(value)

                    // Int must be tested before Number so that ints stay ints. Long, Float and
                    // other numbers are then pushed as doubles, e.g. 3L becomes 3.0.
                    value is Int ->
                        container.pushInt(value)

                    value is Number ->
                        container.pushDouble(value.toDouble())

                    value is Boolean ->
                        container.pushBoolean(value)

                    // Albums and track lists are pushed as their id, not as a map.
                    value is SWAlbum ->
                        container.pushDouble(value.album_id.toDouble())

                    value is SWTrackList ->
                        container.pushDouble(value.tracklist_id.toDouble())

                    else ->
                        throw IllegalArgumentException("Unknown value type " + value.javaClass)
                }
            }
        }
    }

    return container
}

/**
 * Maps each element by its runtime type. Values such as Long or JSONObject.NULL fall to the else
 * branch as strings, so 5000000000L is pushed as "5000000000" and JSONObject.NULL as "null".
 */
fun JSONArray.convertJsonToWritableArray(): WritableArray {
    val array: WritableArray = WritableNativeArray()
    for (i in 0 until this.length()) {
        val value = get(i)
        when (value) {
            is JSONObject -> array.pushMap(value.convertJsonToMap())
            is JSONArray -> array.pushArray(value.convertJsonToWritableArray())
            is Boolean -> array.pushBoolean(value)
            is Int -> array.pushInt(value)
            is Double -> array.pushDouble(value)
            is String -> array.pushString(value)
            else -> array.pushString(value.toString())
        }
    }

    return array
}

/**
 * Applies the same type rules per key, in the order given by keys().
 */
fun JSONObject.convertJsonToMap(): WritableMap {
    val map: WritableMap = WritableNativeMap()
    val iterator: Iterator<String> = this.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value: Any = this.get(key)
        when (value) {
            is JSONObject -> map.putMap(key, value.convertJsonToMap())
            is JSONArray -> map.putArray(key, value.convertJsonToWritableArray())
            is Boolean -> map.putBoolean(key, value)
            is Int -> map.putInt(key, value)
            is Double -> map.putDouble(key, value)
            is String -> map.putString(key, value)
            else -> map.putString(key, value.toString())
        }
    }
    return map
}
