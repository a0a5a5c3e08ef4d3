// Stand-in for ExoPlayer 2.9's ExtractorMediaSource: one playlist item for a URI. Nothing is played; the
// duration is the content length read at the stand-in bitrate (BITS_PER_SECOND), found once on a background thread.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

public final class ExtractorMediaSource implements MediaSource {
  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public ExtractorMediaSource createMediaSource(Uri uri) {
      return new ExtractorMediaSource(uri, dataSourceFactory);
    }
  }

  /** The stand-in's bitrate: the placeholder mp3 of the content stand-in (3346 bytes) lasts about 27 s. */
  public static final long BITS_PER_SECOND = 1000;

  private volatile long durationMs = Long.MIN_VALUE + 1;

  private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
    new Thread(() -> {
      DataSource source = dataSourceFactory.createDataSource();
      try {
        long length = source.open(new DataSpec(uri));
        if (length > 0) durationMs = length * 8000 / BITS_PER_SECOND;
        source.close();
      } catch (Exception e) {
        // duration stays unknown
      }
    }, "media-duration").start();
  }

  /** The duration in ms, or TIME_UNSET while unknown. */
  public long getDurationMs() {
    return durationMs;
  }

  @Override
  public void prepareSource(SourceInfoRefreshListener listener) {
    listener.onSourceInfoRefreshed(this, new Timeline(1), null);
  }

  @Override
  public void releaseSource(SourceInfoRefreshListener listener) {}
}
