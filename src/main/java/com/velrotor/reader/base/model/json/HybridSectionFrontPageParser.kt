package com.velrotor.reader.base.model.json

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.velrotor.reader.base.model.ProvisionalImage
import com.velrotor.reader.base.model.ProvisionalSectionFrontPage
import com.velrotor.reader.base.utils.Replace

/**
 * Moshi reader of the "sections" entries of the available answer. An entry is either a bare front page number or
 * `{"front_page": n, "page_teaser_image_alternatives": [{"url", "width", "height"}]}`; a [PAGE] placeholder in an
 * image URL is filled with the page number.
 */
class HybridSectionFrontPageParser {

    @FromJson
    fun fromJson(reader: JsonReader): ProvisionalSectionFrontPage {
        // A bare number is the short form: it has no images, so there is nothing to fill.
        if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
            return ProvisionalSectionFrontPage(reader.nextInt(), emptyList())
        }
        // The page stays 0 when the object has no front_page key.
        var page = 0
        val images = mutableListOf<ProvisionalImage>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "front_page" -> page = reader.nextInt()
                "page_teaser_image_alternatives" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        images.add(readImage(reader))
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Placeholders are filled only after the whole object is read, because front_page may come
        // after the image list.
        return ProvisionalSectionFrontPage(page, images.map {
            it.copy(url = Replace.of(it.url).put("PAGE", page).getResult().toString())
        })
    }

    /**
     * Missing keys leave the url empty and the sizes 0. Unknown keys are skipped, so new server
     * fields don't stop reading.
     */
    private fun readImage(reader: JsonReader): ProvisionalImage {
        var url = ""
        var width = 0
        var height = 0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "url" -> url = reader.nextString()
                "width" -> width = reader.nextInt()
                "height" -> height = reader.nextInt()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return ProvisionalImage(url, width, height)
    }
}
