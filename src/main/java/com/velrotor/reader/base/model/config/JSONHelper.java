package com.velrotor.reader.base.model.config;

import org.json.JSONArray;

public final class JSONHelper {
  private JSONHelper() {
  }

  /** The array's values as strings; empty for a missing array. */
  public static String[] toStringArray(JSONArray array) {
    // A null array yields length 0, so the loop never dereferences it.
    String[] strings = new String[array == null ? 0 : array.length()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = array.optString(i);
    }
    return strings;
  }
}
