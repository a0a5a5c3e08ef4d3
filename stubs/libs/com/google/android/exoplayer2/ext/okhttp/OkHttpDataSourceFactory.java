// Stand-in for ExoPlayer 2.9's extension-okhttp OkHttpDataSourceFactory: data sources that GET the URI with OkHttp.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements DataSource.Factory {
  private final Call.Factory callFactory;
  private final String userAgent;

  public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
    this.callFactory = callFactory;
    this.userAgent = userAgent;
  }

  @Override
  public DataSource createDataSource() {
    return new DataSource() {
      private Response response;
      private InputStream stream;

      @Override
      public long open(DataSpec dataSpec) throws IOException {
        // Only the URI is used: the spec's position and length are ignored, so no Range header is
        // sent, unlike the library's OkHttp source, which requests the given range.
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        if (userAgent != null) request.header("User-Agent", userAgent);
        response = callFactory.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
          int code = response.code();
          close();
          throw new IOException("Response code: " + code);
        }
        stream = response.body().byteStream();
        return response.body().contentLength();
      }

      @Override
      public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return stream.read(buffer, offset, readLength);
      }

      @Override
      public void close() {
        if (response != null) response.close();
        response = null;
        stream = null;
      }
    };
  }
}
