// Stand-in for ExoPlayer 2.9's DownloadAction: what to download (or remove), serialisable for the service intent.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DownloadAction {
  public abstract static class Deserializer {
    public final String type;
    public final int version;

    public Deserializer(String type, int version) {
      this.type = type;
      this.version = version;
    }

    public abstract DownloadAction readFromStream(int version, DataInputStream input) throws IOException;
  }

  public final String type;
  public final int version;
  public final Uri uri;
  public final boolean isRemoveAction;
  public final byte[] data;

  protected DownloadAction(String type, int version, Uri uri, boolean isRemoveAction, byte[] data) {
    this.type = type;
    this.version = version;
    this.uri = uri;
    this.isRemoveAction = isRemoveAction;
    this.data = data != null ? data : new byte[0];
  }

  /** The cache key of the content (the stand-in download manager downloads it as one resource). */
  public String getCacheKey() {
    return uri.toString();
  }

  protected abstract void writeToStream(DataOutputStream output) throws IOException;

  public final byte[] toByteArray() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      DataOutputStream output = new DataOutputStream(bytes);
      output.writeUTF(type);
      output.writeInt(version);
      writeToStream(output);
      output.flush();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  public static DownloadAction deserializeFromStream(Deserializer[] deserializers, InputStream input)
      throws IOException {
    DataInputStream in = new DataInputStream(input);
    String type = in.readUTF();
    int version = in.readInt();
    for (Deserializer deserializer : deserializers) {
      if (type.equals(deserializer.type) && deserializer.version >= version) {
        return deserializer.readFromStream(version, in);
      }
    }
    throw new IOException("No deserializer for " + type + " version " + version);
  }
}
