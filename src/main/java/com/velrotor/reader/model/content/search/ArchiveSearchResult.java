package com.velrotor.reader.model.content.search;

import org.json.JSONObject;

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

  public ArchiveSearchResult(JSONObject json) {
    customer = json.optString("customer");
    catalog = json.optInt("catalog");
    page = json.optInt("page");
    title = json.optString("title");
    publicationTitle = json.optString("publication_title");
    refId = json.optString("refid");
    snippet = json.optString("snippet");
    date = json.optString("date");
    thumbnailUrl = json.optString("thumbnail_url", null);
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
    return ((customer.hashCode() * 31 + catalog) * 31 + page) * 31 + refId.hashCode();
  }
}
