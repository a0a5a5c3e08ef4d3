package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The rendered spreads: a memory cache (an eighth of the heap), a folder of them on disk, and page bitmaps
 * that the decoder may draw into again.
 */
public class SpreadCache {

  private static final String TAG = "SpreadCache";

  public static class ImageCacheParams {
    final File diskCacheDir;
    public boolean initDiskCacheOnCreate;

    public ImageCacheParams(Context context, String diskCacheDir) {
      this.diskCacheDir = new File(context.getCacheDir(), diskCacheDir);
    }
  }

  private final File diskCacheDir;
  private final LruCache<String, Bitmap> memoryCache;
  private final Set<SoftReference<Bitmap>> reusableBitmaps = new HashSet<>();

  public SpreadCache(ImageCacheParams params) {
    diskCacheDir = params.diskCacheDir;
    // The budget is in bytes, an eighth of the maximum heap (256 MB gives 32 MB), so sizeOf must
    // count bytes too.
    memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // The whole allocation counts, so a reused bitmap larger than its picture is charged its
        // full size.
        return bitmap.getAllocationByteCount();
      }
    };
    if (params.initDiskCacheOnCreate) {
      // Otherwise the folder is made on the first write.
      diskCacheDir.mkdirs();
    }
  }

  public Bitmap getBitmapFromMemCache(String key) {
    return memoryCache.get(key);
  }

  /** Reads a spread from disk (not on the main thread). */
  public Bitmap getBitmapFromDiskCache(String key) {
    File file = diskFile(key);
    if (!file.exists()) {
      return null;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Mutable so that the decoded spread can later be passed to addReusableBitmap, which keeps
    // only mutable bitmaps.
    options.inMutable = true;
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      // A file that doesn't decode as an image also gives null.
      return BitmapFactory.decodeStream(in, null, options);
    } catch (IOException e) {
      return null;
    } finally {
      Utils.closeQuietly(in);
    }
  }

  /** Keeps a spread in memory and on disk, writing it there if it isn't yet (not on the main thread). */
  public void addBitmapToCache(String key, Bitmap bitmap) {
    memoryCache.put(key, bitmap);
    File file = diskFile(key);
    // An existing file is never rewritten, so a new bitmap under the same key is kept in memory
    // only.
    if (file.exists()) {
      return;
    }
    diskCacheDir.mkdirs();
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      // JPEG at quality 90 is lossy: a spread read back from disk differs slightly from the one
      // held in memory.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      L.error(TAG, "Can't write spread to disk cache", e);
    } finally {
      Utils.closeQuietly(out);
    }
  }

  private File diskFile(String key) {
    try {
      // The hex of the MD5 makes any key a usable file name; BigInteger drops leading zeros, so
      // names can be shorter than 32 characters.
      byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
      return new File(diskCacheDir, new BigInteger(1, digest).toString(16));
    } catch (NoSuchAlgorithmException e) {
      // Fallback name from hashCode, which different keys may share.
      return new File(diskCacheDir, String.valueOf(key.hashCode()));
    }
  }

  public synchronized void addReusableBitmap(Bitmap bitmap) {
    // The decoder can only draw into mutable bitmaps, so immutable ones are not kept.
    if (bitmap != null && bitmap.isMutable()) {
      // Soft references let the garbage collector take kept bitmaps when memory runs low.
      reusableBitmaps.add(new SoftReference<>(bitmap));
    }
  }

  /** A kept bitmap large enough to decode into with these options (taken out of the set), or null. */
  public synchronized Bitmap getReusableBitmap(BitmapFactory.Options options) {
    // An unset inSampleSize of 0 counts as 1.
    int sampleSize = Math.max(1, options.inSampleSize);
    for (Iterator<SoftReference<Bitmap>> it = reusableBitmaps.iterator(); it.hasNext(); ) {
      Bitmap candidate = it.next().get();
      // Entries the collector cleared, or bitmaps already recycled, are dropped along the way.
      if (candidate == null || candidate.isRecycled()) {
        it.remove();
      } else if (candidate.getAllocationByteCount()
          >= (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * bytesPerPixel(candidate)) {
        // Big enough when its allocation holds the scaled picture: 2000 x 1500 at sample 2 in
        // ARGB_8888 needs 1000 x 750 x 4 = 3,000,000 bytes. It is taken out so no two decodes
        // share it.
        it.remove();
        return candidate;
      }
    }
    return null;
  }

  private static int bytesPerPixel(Bitmap bitmap) {
    Bitmap.Config config = bitmap.getConfig();
    // Any config other than ARGB_8888 and ALPHA_8 counts as 2 bytes, RGB_565 among them.
    return config == Bitmap.Config.ARGB_8888 ? 4 : config == Bitmap.Config.ALPHA_8 ? 1 : 2;
  }

  /** Empties memory and disk. */
  public void clearCache() {
    memoryCache.evictAll();
    // Only files directly in the folder are deleted; listFiles gives null when the folder doesn't
    // exist.
    File[] files = diskCacheDir.listFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
  }

  /** Lets go of the bitmaps kept for decoding. */
  public synchronized void close() {
    // Only the references are dropped; the bitmaps are not recycled here.
    reusableBitmaps.clear();
  }
}
