// Stand-in for ExoPlayer 2.9's DataSpec: what to read (URI, start position, length, cache key).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
  public static final long LENGTH_UNSET = -1;

  public final Uri uri;
  public final long position;
  public final long length;
  public final String key;

  public DataSpec(Uri uri) {
    this(uri, 0, LENGTH_UNSET, null);
  }

  public DataSpec(Uri uri, long position, long length, String key) {
    this.uri = uri;
    this.position = position;
    this.length = length;
    this.key = key;
  }
}
