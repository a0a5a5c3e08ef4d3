/*
 * Fetches the ads feed for the customer and the stored push titles and stores its content:
 * getAdsUrl fills the feed URL template, getAdConfig downloads and parses the JSON, and
 * downloadAds writes each ad and its sources to the database and saves source images not yet in
 * storage. getAdConfig and downloadAds block on the network and report failures as IOException.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads of the customer's titles (C20): fetched from the ads feed into the ads and adsource tables,
 * with their images stored for showing offline.
 */
public final class AdUtility {
  private static final String TAG = "AdUtility";

  private AdUtility() {
  }

  /** The ads feed of the customer for the titles the kiosk shows. */
  public static String getAdsUrl() {
    Replace url = Replace.ofResource(R.string.url_ads);
    try {
      // Both values are URL-encoded as UTF-8 before they replace CUSTOMER and TITLES; push_titles
      // defaults to an empty string when unset.
      url.put("CUSTOMER", URLEncoder.encode(Application.getAppResources().getString(R.string.customer_prefix), "UTF-8"));
      url.put("TITLES", URLEncoder.encode(ReaderPreferenceUtilities.getString("push_titles", ""), "UTF-8"));
    } catch (IOException e) {
      L.error(TAG, e.getMessage(), e);
    }
    return url.getResult().toString();
  }

  /** The ads feed (blocking). */
  public static JSONObject getAdConfig() throws IOException {
    Response response = URLHelper.getResponse(getAdsUrl(), false);
    try {
      // A body that is not JSON is rethrown as IOException, so callers handle one exception type;
      // the response is closed in every case.
      return new JSONObject(response.body().string());
    } catch (JSONException e) {
      throw new IOException(e);
    } finally {
      Utils.closeQuietly(response);
    }
  }

  /** Replaces the stored ads with the feed's and downloads the images not stored yet (blocking). */
  public static void downloadAds(JSONObject config) throws IOException {
    DatabaseHelper database = DatabaseHelper.getInstance();
    JSONArray ads = config.optJSONArray("ads");
    // A feed without an ads array, or an ad without sources, simply adds nothing; optInt turns a
    // missing id into 0.
    for (int i = 0; ads != null && i < ads.length(); i++) {
      JSONObject json = ads.optJSONObject(i);
      int id = json.optInt("id");
      List<AdSource> sources = new ArrayList<>();
      JSONArray sourcesJson = json.optJSONArray("sources");
      for (int j = 0; sourcesJson != null && j < sourcesJson.length(); j++) {
        JSONObject s = sourcesJson.optJSONObject(j);
        sources.add(new AdSource(id, s.optString("source"), s.optString("type"), s.optString("resolution"), s.optString("orientation"),
            s.optInt("width"), s.optInt("height")));
      }
      Ad ad = new Ad(id, AdTypes.fromTypeString(json.optString("type")), json.optString("name"), json.optString("customer"), json.optString("url"), 0,
          json.optString("tracking"), json.optString("articles"), json.optString("folder"), json.optString("catalogs"), json.optString("pages"),
          json.optString("date_from"), json.optString("date_to"), sources);
      // Deleting before inserting means an ad already stored is written fresh from the feed.
      database.deleteAd(ad);
      database.insertContainer(ad);
      for (AdSource source : sources) {
        database.insertContainer(source);
        // An image already in storage under its ad URL is not downloaded again; otherwise the
        // source address is fetched and its stream saved under that path.
        if (!Storage.getInstance().fileExists(source.getAdUrl())) {
          Response response = URLHelper.getResponse(source.getSource(), false);
          Storage.getInstance().saveStream(response.body().byteStream(), source.getAdUrl());
          Utils.closeQuietly(response);
        }
      }
    }
  }
}
