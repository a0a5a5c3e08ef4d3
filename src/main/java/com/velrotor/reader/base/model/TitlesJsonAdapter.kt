/*
 * Converts a Titles value to and from a JSON object with two required fields: "generated", a
 * string, and "titles", a list of TitleItem. Each field is handled by an adapter taken from the
 * Moshi instance given to the constructor. Reading matches each name against the options, keeps
 * the values in locals and builds Titles only after both have been seen. Writing always emits both
 * fields in the same fixed order.
 */
package com.velrotor.reader.base.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class TitlesJsonAdapter(moshi: Moshi) : JsonAdapter<Titles>() {
    /**
     * selectName returns the position in this list, so 0 means "generated" and 1 means "titles";
     * reordering these strings would swap the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("generated","titles")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "generated")

    private val listOfTitleItemAdapter: JsonAdapter<List<TitleItem>> = moshi.adapter(Types.newParameterizedType(List::class.java, TitleItem::class.java), emptySet(), "titles")

    override fun fromJson(reader: JsonReader): Titles {

        var generated: String? = null
        var titles: List<TitleItem>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    generated = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'generated' was null at ${reader.path}")
                }
                1 -> {
                    titles = listOfTitleItemAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'titles' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field that held JSON null has already failed inside the loop, so only absent fields
        // fail here; for example {"generated":"x"} throws for the missing 'titles'. When a name
        // appears twice, the later value wins because the local is overwritten.
        return Titles(
                generated = generated ?: throw JsonDataException("Required property 'generated' missing at ${reader.path}"),
                titles = titles ?: throw JsonDataException("Required property 'titles' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: Titles?) {
        // Null cannot be written as an object here; callers that need null output wrap the adapter
        // with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("generated")
        stringAdapter.toJson(writer, value.generated)
        writer.name("titles")
        listOfTitleItemAdapter.toJson(writer, value.titles)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Titles)"
}
