/*
 * Holds one recognized word from JSON with its bounding boxes, plus the size of the page those
 * boxes were measured on. A word may span several boxes.
 */
package com.velrotor.reader.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Word {

    private final List<WordBox> boxes = new ArrayList<>();

    private final String word;

    private final int pageWidth;

    private final int pageHeight;

    /**
     * Requires "word" and "boxes"; a missing key, or a box without one of its coordinates, throws
     * JSONException. Boxes keep the array's order.
     */
    public Word(JSONObject json, int pageWidth, int pageHeight) throws JSONException {
        this.word = json.getString("word");
        final JSONArray jsonArray = json.getJSONArray("boxes");
        for (int i = 0; i < jsonArray.length(); ++i) {
            boxes.add(new WordBox(jsonArray.getJSONObject(i)));
        }
        this.pageHeight = pageHeight;
        this.pageWidth = pageWidth;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this word.
     */
    public List<WordBox> getBoxes() {
        return this.boxes;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    @Override
    public String toString() {
        return "Word{" +
                "boxes=" + boxes +
                ", word='" + word + '\'' +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                '}';
    }
}
