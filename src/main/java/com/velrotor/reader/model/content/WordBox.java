/*
 * Rectangle read from JSON keys x1, y1, x2 and y2. The values are kept as given, so nothing
 * guarantees that left is less than right.
 */
package com.velrotor.reader.model.content;

import org.json.JSONException;
import org.json.JSONObject;

public class WordBox {

    private final int left, top, right, bottom;

    public WordBox(JSONObject json) throws JSONException {
        left = json.getInt("x1");
        right = json.getInt("x2");
        top = json.getInt("y1");
        bottom = json.getInt("y2");
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        // Prints the JSON key names rather than the field names.
        return "WordBox{" +
                "x1=" + left +
                ", y1=" + top +
                ", x2=" + right +
                ", y2=" + bottom +
                '}';
    }
}
