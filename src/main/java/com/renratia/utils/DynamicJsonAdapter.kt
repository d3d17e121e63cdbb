/*
 * Reads and writes Dynamic as a JSON object whose only known key is data, and hands the nested map
 * to a Moshi adapter for Map<String, Any>. Reading skips any other key and fails if data is absent
 * or null. Writing emits just the data key and rejects a null Dynamic.
 */
package com.renratia.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("NullableProblems", "DEPRECATION", "unused")
class DynamicJsonAdapter(moshi: Moshi) : JsonAdapter<Dynamic>() {

    /**
     * selectName returns 0 for data and -1 for any name not in this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
                    Any::class.java), emptySet(), "data")

    override fun fromJson(reader: JsonReader): Dynamic? {
        var data: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    data = mapOfStringAnyAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'data' was null at ${reader.path}")
                }
                -1 -> {
                    // An unknown key is skipped together with its value, so the reader stays lined
                    // up on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without data, such as {"x":1}, reaches here with data still null and throws.
        return Dynamic(data ?: throw JsonDataException("Required property 'data' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: Dynamic?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        mapOfStringAnyAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Dynamic)"
    }
}
