// Stand-in for Google Tag Manager's DataLayer (play-services-tagmanager is not served): records every
// push in order (getPushes) and merges it into a model readable with get(key); an event push is its map
// plus "event". A value of OBJECT_NOT_PRESENT removes its key from the model.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {
  public static final Object OBJECT_NOT_PRESENT = new Object();

  private final Map<String, Object> model = new HashMap<>();
  private final List<Map<String, Object>> pushes = new ArrayList<>();

  DataLayer() {}

  public static Map<String, Object> mapOf(Object... keysAndValues) {
    if (keysAndValues.length % 2 != 0) throw new IllegalArgumentException("odd number of arguments");
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      if (!(keysAndValues[i] instanceof String)) throw new IllegalArgumentException("key is not a string");
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  public void push(String key, Object value) {
    push(mapOf(key, value));
  }

  public void pushEvent(String eventName, Map<String, Object> update) {
    Map<String, Object> map = new HashMap<>(update);
    map.put("event", eventName);
    push(map);
  }

  public synchronized void push(Map<String, Object> update) {
    pushes.add(Collections.unmodifiableMap(new HashMap<>(update)));
    for (Map.Entry<String, Object> entry : update.entrySet()) {
      if (entry.getValue() == OBJECT_NOT_PRESENT) {
        model.remove(entry.getKey());
      } else {
        // Top-level replace; Tag Manager merges nested maps.
        model.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public synchronized Object get(String key) {
    // Plain lookup; Tag Manager also resolves dotted paths.
    return model.get(key);
  }

  /** Stand-in only: every map pushed so far, oldest first. */
  public synchronized List<Map<String, Object>> getPushes() {
    return new ArrayList<>(pushes);
  }
}
