package com.velrotor.reader.model.content.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of archive search results (C9) for a query.
 */
public class ArchiveSearchResultSet implements SearchResultSet {
  private final int nextOffset;
  private final int totalCount;
  private final ArrayList<SearchResult> results;
  /**
   * Empty until the caller sets the query that produced these results.
   */
  private String query = "";

  public ArchiveSearchResultSet(int nextOffset, int totalCount, List<ArchiveSearchResult> results) {
    this.nextOffset = nextOffset;
    this.totalCount = totalCount;
    // Copied into a new list, widened to SearchResult; later changes to the caller's list do not
    // show here.
    this.results = new ArrayList<SearchResult>(results);
  }

  @Override
  public List<SearchResult> getResults() {
    // Returns the internal list, so changes made through it change this set.
    return results;
  }

  @Override
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  /** The offset of the next page; negative when this is the last one. */
  public int getNextOffset() {
    return nextOffset;
  }

  public int getTotalCount() {
    return totalCount;
  }
}
