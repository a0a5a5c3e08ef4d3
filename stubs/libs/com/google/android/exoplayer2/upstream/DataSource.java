// Stand-in for ExoPlayer 2.9's DataSource: open a DataSpec, read its bytes, close.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
  interface Factory {
    DataSource createDataSource();
  }

  /** Returns the number of bytes that can be read, or -1 if unknown. */
  long open(DataSpec dataSpec) throws IOException;

  /** Returns the number of bytes read, or -1 at the end of the input. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  void close() throws IOException;
}
