// Stand-in for ExoPlayer 2.9's CacheDataSourceFactory. The stand-in player reads no media, so this
// keeps the cache it is given and hands reads to upstream.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

public final class CacheDataSourceFactory implements DataSource.Factory {
  private final Cache cache;
  private final DataSource.Factory upstreamFactory;

  public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory) {
    this.cache = cache;
    this.upstreamFactory = upstreamFactory;
  }

  @Override
  public DataSource createDataSource() {
    // Unlike ExoPlayer, reads never touch cache.
    return upstreamFactory.createDataSource();
  }
}
