/*
 * Reads and writes LifeShopServerContent as a JSON object with the keys map, packs and categories.
 * Each list goes through its own Moshi adapter for the element type, built once in the
 * constructor. fromJson accepts the keys in any order and skips unknown ones, then builds the
 * object only if all three lists arrived non-null. toJson always writes the keys in the fixed
 * order map, packs, categories.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class LifeShopServerContentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LifeShopServerContent>() {
  /**
   * The key order sets the indices that selectName returns: map is 0, packs is 1 and categories is
   * 2, matching the when branches below; any other name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("map", "packs", "categories")

  private val listOfServerMapItemAdapter: JsonAdapter<List<ServerMapItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ServerMapItem::class.java),
      emptySet(), "map")

  private val listOfLifeShopServerItemAdapter: JsonAdapter<List<LifeShopServerItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, LifeShopServerItem::class.java),
      emptySet(), "packs")

  private val listOfLifeShopCategoryAdapter: JsonAdapter<List<LifeShopCategory>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, LifeShopCategory::class.java),
      emptySet(), "categories")

  override fun fromJson(reader: JsonReader): LifeShopServerContent {
    // Null here means the key has not been read yet, so a missing key is caught after the loop.
    var map: List<ServerMapItem>? = null
    var packs: List<LifeShopServerItem>? = null
    var categories: List<LifeShopCategory>? = null
    reader.beginObject()
    // If a key appears twice, its branch runs again and the last value replaces the earlier one.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A key given an explicit JSON null fails here at once, with a message that differs from
          // the later missing-key error.
          map = listOfServerMapItemAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'map' was null at " + reader.path)
        }
        1 -> {
          packs = listOfLifeShopServerItemAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'packs' was null at " + reader.path)
        }
        2 -> {
          categories = listOfLifeShopCategoryAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'categories' was null at " + reader.path)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // For example, an object with only map and packs passes the loop but throws "Required property
    // 'categories' missing" here.
    return LifeShopServerContent(
        map = map ?: throw JsonDataException("Required property 'map' missing at " + reader.path),
        packs = packs ?: throw JsonDataException("Required property 'packs' missing at " + reader.path),
        categories = categories ?: throw JsonDataException("Required property 'categories' missing at " + reader.path)
        )
  }

  override fun toJson(writer: JsonWriter, value: LifeShopServerContent?) {
    // Null is rejected outright; callers that need to write null must wrap this adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("map")
    listOfServerMapItemAdapter.toJson(writer, value.map)
    writer.name("packs")
    listOfLifeShopServerItemAdapter.toJson(writer, value.packs)
    writer.name("categories")
    listOfLifeShopCategoryAdapter.toJson(writer, value.categories)
    writer.endObject()
  }

  /**
   * The 42 is only the builder's starting capacity; the text itself is fixed and names the adapted
   * type.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("LifeShopServerContent").append(')') }
}
