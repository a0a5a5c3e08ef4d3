// Stand-in for ExoPlayer 2.9's Cache, simplified: each key's content is one file, complete once committed.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface Cache {
  /** The content length set or committed for the key, or -1 if unknown. */
  long getContentLength(String key);

  void setContentLength(String key, long length);

  /** How many bytes of the key's content are cached from the position, up to the length (-1: to the end). */
  long getCachedBytes(String key, long position, long length);

  /** A file to write the key's content to (the stand-in always writes a whole resource from the start). */
  File startFile(String key, long position, long maxLength);

  /** Marks a file from startFile as the complete content of its key. */
  void commitFile(File file);

  void removeResource(String key);
}
