// Stand-in for ExoPlayer 2.9's SimpleCache: keeps each key's content as a file in the cache directory,
// "<sha1 of key>.part" while it is written and ".exo" once committed; ".len" holds a content length set early.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SimpleCache implements Cache {
  private final File cacheDir;

  /**
   * The evictor argument is ignored, unlike the library's SimpleCache, which tells its evictor
   * about added and removed content so it can evict; nothing is ever evicted here.
   */
  public SimpleCache(File cacheDir, CacheEvictor evictor) {
    this.cacheDir = cacheDir;
  }

  private File file(String key, String suffix) {
    try {
      byte[] sha = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
      return new File(cacheDir, String.format("%040x", new BigInteger(1, sha)) + suffix);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public synchronized long getContentLength(String key) {
    File done = file(key, ".exo");
    try {
      File length = file(key, ".len");
      if (length.exists()) return Long.parseLong(new String(Files.readAllBytes(length.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | NumberFormatException e) {
      // fall through
    }
    return done.exists() ? done.length() : -1;
  }

  @Override
  public synchronized void setContentLength(String key, long length) {
    try {
      cacheDir.mkdirs();
      Files.write(file(key, ".len").toPath(), Long.toString(length).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public synchronized long getCachedBytes(String key, long position, long length) {
    File done = file(key, ".exo");
    long size = done.exists() ? done.length() : file(key, ".part").length();
    long available = Math.max(0, size - position);
    return length < 0 ? available : Math.min(available, length);
  }

  @Override
  public synchronized File startFile(String key, long position, long maxLength) {
    cacheDir.mkdirs();
    return file(key, ".part");
  }

  @Override
  public synchronized void commitFile(File file) {
    String path = file.getPath();
    File done = new File(path.substring(0, path.length() - ".part".length()) + ".exo");
    done.delete();
    if (!file.renameTo(done)) throw new IllegalStateException("Cannot commit " + file);
  }

  @Override
  public synchronized void removeResource(String key) {
    file(key, ".part").delete();
    file(key, ".exo").delete();
    file(key, ".len").delete();
  }
}
