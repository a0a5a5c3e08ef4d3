package com.velrotor.reader.base.utils;

import com.velrotor.reader.Application;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the [KEY] placeholders of a URL or text template. A placeholder that was URL-encoded (%5BKEY%5D) is filled too.
 */
public class Replace {
  private final String template;
  private final Map<String, String> values = new LinkedHashMap<>();

  private Replace(CharSequence template) {
    // A null template is treated as empty.
    this.template = template == null ? "" : template.toString();
  }

  public static Replace of(CharSequence template) {
    return new Replace(template);
  }

  public static Replace ofResource(int stringId) {
    return new Replace(Application.getVolatileResources().getString(stringId));
  }

  /** Sets the value of placeholder [key]; returns this for chaining. */
  public Replace put(String key, Object value) {
    // Null becomes empty. Putting a key again replaces its value but keeps its first position.
    values.put(key, value == null ? "" : String.valueOf(value));
    return this;
  }

  /** Whether the template has the placeholder [key]. */
  public boolean containsKey(String key) {
    return template.contains("[" + key + "]") || template.contains("%5B" + key + "%5D");
  }

  /** The template with the placeholders that have values filled in. */
  public StringBuilder getResult() {
    StringBuilder result = new StringBuilder(template);
    for (Map.Entry<String, String> entry : values.entrySet()) {
      // Keys are filled in put order, so a value that contains a later key's placeholder gets
      // filled too.
      replaceAll(result, "[" + entry.getKey() + "]", entry.getValue());
      replaceAll(result, "%5B" + entry.getKey() + "%5D", entry.getValue());
    }
    return result;
  }

  private static void replaceAll(StringBuilder text, String placeholder, String value) {
    // The search resumes after the inserted value, so a value containing its own placeholder is
    // not filled again: [A] with "x[A]" gives "x[A]".
    for (int i = text.indexOf(placeholder); i >= 0; i = text.indexOf(placeholder, i + value.length())) {
      text.replace(i, i + placeholder.length(), value);
    }
  }
}
