package com.velrotor.reader.base.utils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The app configuration shipped as res/raw/app_config.json: the kiosks (array "kiosk") with their regions and tabs,
 * settings per device class ("phone", "tablet") and global values such as "available_extras".
 */
public final class AppConfig {
  /**
   * Loaded once on first use and guarded by getInstance's lock.
   */
  private static AppConfig instance;
  private final JSONObject json;

  private AppConfig(JSONObject json) {
    this.json = json;
  }

  public static synchronized AppConfig getInstance() {
    if (instance == null) {
      // A failed read is not retried: the empty object stays for the life of the process.
      instance = new AppConfig(load());
    }
    return instance;
  }

  private static JSONObject load() {
    try (InputStream in = Application.getAppContext().getResources().openRawResource(R.raw.app_config);
         Scanner scanner = new Scanner(in, "UTF-8")) {
      // The \\A delimiter makes next() return the whole stream as one token.
      return new JSONObject(scanner.useDelimiter("\\A").next());
    } catch (IOException | JSONException e) {
      L.error("AppConfig", "Unreadable app configuration", e);
      // An unreadable file gives an empty configuration, so lookups fall back to their defaults
      // instead of failing.
      return new JSONObject();
    }
  }

  /** The whole configuration. */
  public JSONObject getBaseJson() {
    return json;
  }

  /** The settings of this device's class (empty when the configuration has none for it). */
  public Section getSettings() {
    // A device class without a section gets an empty one, never null.
    JSONObject settings = json.optJSONObject(Screen.isTablet() ? "tablet" : "phone");
    return new Section(settings == null ? new JSONObject() : settings);
  }

  /** The kiosk the user works with. */
  public Section getConfig() {
    return new Section(getKiosks().getKiosk(UserConfig.getCurrentConfig()));
  }

  public Kiosks getKiosks() {
    return new Kiosks(json.optJSONArray("kiosk"));
  }

  /** The objects of a top-level array. */
  public List<JSONObject> getJsonObjects(String key) {
    List<JSONObject> objects = new ArrayList<>();
    JSONArray array = json.optJSONArray(key);
    for (int i = 0; array != null && i < array.length(); i++) {
      // Elements that are not objects are skipped.
      if (array.optJSONObject(i) != null) {
        objects.add(array.optJSONObject(i));
      }
    }
    return objects;
  }

  public String toJsonString(int indent) {
    try {
      return json.toString(indent);
    } catch (JSONException e) {
      // Falls back to the compact form when indenting fails.
      return json.toString();
    }
  }

  public static class Section {
    private final JSONObject json;

    Section(JSONObject json) {
      this.json = json;
    }

    public JSONObject getJson() {
      return json;
    }
  }

  public static class Kiosks {
    private final JSONArray kiosks;

    Kiosks(JSONArray kiosks) {
      this.kiosks = kiosks == null ? new JSONArray() : kiosks;
    }

    /** The kiosk with the id, else the first one. */
    public JSONObject getKiosk(String id) {
      for (int i = 0; i < kiosks.length(); i++) {
        JSONObject kiosk = kiosks.optJSONObject(i);
        if (kiosk != null && kiosk.optString("id").equals(id)) {
          return kiosk;
        }
      }
      // An unknown or null id gives the first kiosk. With no kiosks at all the result is an empty
      // object.
      return getKioskAt(0);
    }

    public JSONObject getKioskAt(int position) {
      JSONObject kiosk = kiosks.optJSONObject(position);
      return kiosk == null ? new JSONObject() : kiosk;
    }
  }
}
