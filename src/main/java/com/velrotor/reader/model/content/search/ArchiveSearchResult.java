/*
 * Reads one archive search hit from a JSON object, absent fields becoming empty strings or zero,
 * except thumbnail_url, which stays null. The words array is kept as text and parsed into Word
 * objects, each given the page width and height, only when getWords is called. Two hits are equal
 * when customer, catalog, page and refid match, and hashCode mixes the same four fields.
 */
package com.velrotor.reader.model.content.search;

import com.velrotor.reader.model.content.Word;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One hit of the archive search (C9): a page of an issue with its snippet.
 */
public class ArchiveSearchResult implements SearchResult {
  private final String customer;
  private final int catalog;
  private final int page;
  private final String title;
  private final String publicationTitle;
  private final String refId;
  private final String snippet;
  private final String date;
  private final String thumbnailUrl;
  private final String words;
  private final int pageWidth;
  private final int pageHeight;

  public ArchiveSearchResult(JSONObject json) {
    customer = json.optString("customer");
    catalog = json.optInt("catalog");
    page = json.optInt("page");
    title = json.optString("title");
    publicationTitle = json.optString("publication_title");
    refId = json.optString("refid");
    snippet = json.optString("snippet");
    date = json.optString("date");
    // The null fallback lets callers tell a missing thumbnail from an empty one.
    thumbnailUrl = json.optString("thumbnail_url", null);
    // When "words" is absent or not an array, optJSONArray gives null and this stores the text
    // "null".
    words = String.valueOf(json.optJSONArray("words"));
    pageWidth = json.optInt("page_width");
    pageHeight = json.optInt("page_height");
  }

  @Override
  public String getTitle4() {
    return publicationTitle;
  }

  @Override
  public int getPage() {
    return page;
  }

  /** The id of the issue the hit stands in. */
  @Override
  public int getArticleId() {
    return catalog;
  }

  @Override
  public String getCustomer() {
    return customer;
  }

  public String getTitle() {
    return title;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getDate() {
    return date;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  /** The hit words with their boxes on the page, for the reader to highlight. */
  public List<Word> getWords() {
    List<Word> result = new ArrayList<>();
    try {
      // The text "null" does not parse as an array, so a hit without words ends in the catch below
      // and returns an empty list.
      JSONArray array = new JSONArray(words);
      for (int i = 0; i < array.length(); i++) {
        result.add(new Word(array.getJSONObject(i), pageWidth, pageHeight));
      }
    } catch (JSONException e) {
      // no words
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ArchiveSearchResult)) {
      return false;
    }
    ArchiveSearchResult r = (ArchiveSearchResult) o;
    return catalog == r.catalog && page == r.page && customer.equals(r.customer) && refId.equals(r.refId);
  }

  @Override
  public int hashCode() {
    // Multiplies by 31 between the fields that equals compares, so equal hits hash alike.
    return ((customer.hashCode() * 31 + catalog) * 31 + page) * 31 + refId.hashCode();
  }
}
