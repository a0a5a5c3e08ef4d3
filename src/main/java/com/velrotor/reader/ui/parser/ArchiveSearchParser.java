/*
 * Loads one page of archive search results in the background from the given URL and turns its JSON
 * into a result set: each entry of the results array becomes an ArchiveSearchResult, and
 * next_offset, total_count and query fill the set. Any failure, of the network or of parsing, is
 * logged with the masked URL and yields null.
 */
package com.velrotor.reader.ui.parser;

import android.os.AsyncTask;

import com.velrotor.reader.base.network.RequestsKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of archive search results (C9) and parses it; the result is null when that fails.
 */
public class ArchiveSearchParser extends AsyncTask<Void, Void, ArchiveSearchResultSet> {
  private static final String TAG = ArchiveSearchParser.class.getSimpleName();
  private final String url;

  public ArchiveSearchParser(String url) {
    this.url = url;
  }

  @Override
  protected ArchiveSearchResultSet doInBackground(Void... params) {
    try {
      JSONObject json = new JSONObject(RequestsKt.bodyAsString(URLHelper.getResponse(url)));
      JSONArray array = json.getJSONArray("results");
      List<ArchiveSearchResult> results = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        results.add(new ArchiveSearchResult(array.getJSONObject(i)));
      }
      // A missing next_offset becomes -1 and a missing total_count 0.
      ArchiveSearchResultSet resultSet = new ArchiveSearchResultSet(json.optInt("next_offset", -1), json.optInt("total_count"), results);
      resultSet.setQuery(json.optString("query"));
      return resultSet;
    } catch (Exception e) {
      L.error(TAG, "Archive search failed for " + URLHelper.maskForLog(url), e);
      return null;
    }
  }
}
