// Stand-in for ExoPlayer 2.9's CacheUtil: getCached() reports how much of a DataSpec the cache holds; keys; removal.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;

public final class CacheUtil {
  public static class CachingCounters {
    public volatile long alreadyCachedBytes;
    public volatile long newlyCachedBytes;
    /** -1 while the content's length is unknown (not completely cached). */
    public volatile long contentLength = DataSpec.LENGTH_UNSET;

    public long totalCachedBytes() {
      return alreadyCachedBytes + newlyCachedBytes;
    }
  }

  private CacheUtil() {}

  public static String generateKey(Uri uri) {
    return uri.toString();
  }

  public static String getKey(DataSpec dataSpec) {
    return dataSpec.key != null ? dataSpec.key : generateKey(dataSpec.uri);
  }

  public static void remove(Cache cache, String key) {
    cache.removeResource(key);
  }

  public static void getCached(DataSpec dataSpec, Cache cache, CachingCounters counters) {
    String key = getKey(dataSpec);
    long length = dataSpec.length;
    if (length == DataSpec.LENGTH_UNSET) {
      long contentLength = cache.getContentLength(key);
      length = contentLength == DataSpec.LENGTH_UNSET ? -1 : contentLength - dataSpec.position;
    }
    counters.contentLength = length;
    counters.alreadyCachedBytes = cache.getCachedBytes(key, dataSpec.position, length);
    counters.newlyCachedBytes = 0;
  }
}
