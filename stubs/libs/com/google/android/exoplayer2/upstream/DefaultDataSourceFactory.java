// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: hands every URI to the base (network) factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final DataSource.Factory baseDataSourceFactory;

  /**
   * Unlike ExoPlayer, context is ignored.
   */
  public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
    this.baseDataSourceFactory = baseDataSourceFactory;
  }

  @Override
  public DataSource createDataSource() {
    return baseDataSourceFactory.createDataSource();
  }
}
