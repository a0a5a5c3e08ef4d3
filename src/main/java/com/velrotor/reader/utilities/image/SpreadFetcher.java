/*
 * Decodes one or more stored page images at a size fitted to the target width and height, draws
 * vector glyph paths over them, and either returns a bitmap or paints onto a caller's canvas.
 * processBitmap splits '+'-joined image and vector strings, loadBitmaps decodes each through
 * loadBitmap, and combineBitmaps lays several side by side in one RGB_565 bitmap. Decoding goes
 * through the inherited decodeFileDescriptorScaled together with the spread cache, which both
 * lends reusable bitmaps and receives drawn sources back. Each constructor calls initialize, so
 * storage, the debug flag and the shared Paint are set before any load.
 */
package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class SpreadFetcher extends SpreadResizer {

  private static final String fetcherTag = "SpreadFetcher";

  /**
   * One Paint is shared by combineBitmaps and drawToCanvas; anti-aliasing, filtering and dithering
   * smooth the scaled bitmap drawing.
   */
  private Paint paint;

  private Storage storage;

  /**
   * Read from the debug boolean resource and passed on every storage lookup.
   */
  private boolean debugEnabled;

  private void initialize(Context cxt) {
    storage = Storage.getInstance();
    debugEnabled = Application.getAppResources().getBoolean(R.bool.debug);
    // The Paint is built only once per instance, even if initialize runs again.
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      paint.setDither(true);
    }
  }

  public SpreadFetcher(Context cxt, int length) {
    super(cxt, length);
    initialize(cxt);
  }

  public SpreadFetcher(Context cxt, int width, int height) {
    super(cxt, width, height);
    initialize(cxt);
  }

  /**
   * Skips a null array, null entries and bitmaps that are already recycled.
   */
  private void recycleBitmaps(Bitmap[] bs) {
    if (bs != null) {
      for (int i = 0; i < bs.length; i++) {
        if ((bs[i] != null) && !bs[i].isRecycled()) {
          bs[i].recycle();
        }
      }
    }
  }

  /**
   * When imageVector is not null it needs at least as many entries as imageUrl, otherwise indexing
   * throws; an image that fails to load leaves a null entry.
   */
  private Bitmap[] loadBitmaps(String[] imageUrl, String[] imageVector, float scaleFactor) {
    Bitmap[] bitmaps = new Bitmap[imageUrl.length];
    for (int i = 0; i < imageUrl.length; i += 1) {
      bitmaps[i] = loadBitmap(imageUrl[i], imageVector != null ? imageVector[i] : null, scaleFactor);
    }
    return bitmaps;
  }

  /**
   * Combines a list of bitmaps to a single combined bitmap
   */
  private Bitmap combineBitmaps(Bitmap[] bitmaps, int totalBitmapWidth, float scaleFactor) {
    Bitmap combinedBitmap = null;
    try {
      // Height comes from the first bitmap and width is the summed width, both scaled; two 600x800
      // sources at scale 0.5 give a 600x400 result.
      int height = (int) (bitmaps[0].getHeight() * scaleFactor);
      int width = (int) (totalBitmapWidth * scaleFactor);

      SpreadCache cache = getSpreadCache();
      if (cache != null) {
        BitmapFactory.Options reusableBitmapOpt = new BitmapFactory.Options();
        reusableBitmapOpt.outWidth = width;
        reusableBitmapOpt.outHeight = height;
        reusableBitmapOpt.inSampleSize = 1;
        // The cache may return a bitmap of a different size, so the next check replaces any
        // mismatch with a fresh one.
        combinedBitmap = cache.getReusableBitmap(reusableBitmapOpt);
      }

      if ((combinedBitmap == null) || (combinedBitmap.getWidth() != width) || (combinedBitmap.getHeight() != height)) {
        combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      }
      Canvas canvas = new Canvas(combinedBitmap);

      int currentXPostion = 0;
      for (int i = 0; i < bitmaps.length; i++) {
        Matrix matrix = new Matrix();
        // Scaling is applied only below 1, so a full-scale combine draws the sources unscaled.
        if (scaleFactor < 1.0f) {
          matrix.setScale(scaleFactor, scaleFactor);
        }
        // preTranslate puts the offset before the scale, so offsets stay in source pixels: at
        // scale 0.5 the second 600-wide source starts at x 600, which lands at 300.
        matrix.preTranslate(currentXPostion, 0);
        canvas.drawBitmap(bitmaps[i], matrix, paint);
        currentXPostion = currentXPostion + bitmaps[i].getWidth();

        if (cache != null) {
          // Each source goes back to the cache after it is drawn, so its memory can serve later
          // decodes.
          cache.addReusableBitmap(bitmaps[i]);
        }
      }
    } catch (OutOfMemoryError err) {
      L.error(fetcherTag,
          "OutOfMemoryError in combining bitmaps: " + err.getMessage(),
          err);
      L.logException(err);
      combinedBitmap = null;
      // Only a full-scale attempt retries, once, at 0.5; an out-of-memory error at 0.5 leaves the
      // result null.
      if (scaleFactor >= 1f) {
        // Try recursively with scale 0.5
        combinedBitmap = combineBitmaps(bitmaps, totalBitmapWidth, 0.5f);
      }
    }
    return combinedBitmap;
  }

  private Bitmap loadBitmap(String imageUrl, String imageVector, float scaleFactor) {
    FileInputStream fis = null;
    Bitmap bitmap = null;
    long timeStart = System.currentTimeMillis();
    BitmapFactory.Options options = new BitmapFactory.Options();
    float decodeScale = 1f;
    try {
      fis = storage.getFileInputStream(imageUrl, debugEnabled);
      if (fis != null) {
        // The resizer divides its computed sample size by scaleFactor and leaves the chosen
        // inSampleSize in options.
        bitmap = decodeFileDescriptorScaled(fis.getFD(), options, width, height, scaleFactor, getSpreadCache());
        // A sample size of 2 gives a decode scale of 0.5.
        decodeScale = 1.0f / (float) options.inSampleSize;
        L.debug(fetcherTag,
            "Decoding options.outWidth: " + options.outWidth);
      } else {
        L.error(fetcherTag, "File not found for image " + imageUrl);
        // The finally block still closes the stream on this early return.
        return null;
      }
    } catch (IOException e) {
      L.error(fetcherTag, "processBitmap - " + e.getMessage(), e);
    } finally {
      Utils.closeQuietly(fis);
    }

    if (bitmap == null) {
      L.error(fetcherTag,
          "Bitmap from decodeSampledBitmapFromDescriptor was null");
      return null;
    }
    L.debug(fetcherTag, "Scaled bitmap size: "
        + bitmap.getHeight() + ", " + bitmap.getWidth());
    if (imageVector != null) {
      long startTime = System.currentTimeMillis();
      List<Glyph> glyphs;
      GlyphCache glyphCache = getGlyphCache();
      if (glyphCache != null) {
        glyphCache.preload(imageVector);
        glyphs = glyphCache.getGlyphs(imageVector);
      } else {
        glyphs = GlyphCache.loadGlyphs(imageVector);
      }
      L.debug(fetcherTag, "Time for building glyph cache: "
          + (System.currentTimeMillis() - startTime) + " ms");
      // Scale from the decoded backdrop to the vector coordinates, which work on 1024 pixel wide images
      float vectorToBackdropRatio = (bitmap.getWidth() / decodeScale) / 1024f;
      L.debug(fetcherTag, "Vector to backdrop ratio: " + vectorToBackdropRatio);
      L.debug(fetcherTag, "Decoding scale factor: " + decodeScale);
      if ((glyphs != null) && (glyphs.size() > 0)) {
        startTime = System.currentTimeMillis();
        Canvas cv = new Canvas(bitmap);
        // decodeScale times the ratio works out to bitmap width / 1024, so a 512-wide decoded
        // bitmap draws glyphs at scale 0.5.
        drawGlyphs(cv, glyphs, decodeScale * vectorToBackdropRatio);
        L.debug(fetcherTag, "Time for drawing glyphs: "
            + (System.currentTimeMillis() - startTime) + " ms");
      } else {
        L.info(fetcherTag, "No vector data in " + imageVector);
        L.info(fetcherTag, "No vector data, bitmap: " + bitmap
            + ", glyphs: " + glyphs + ", glyphs.size(): " + ((glyphs != null) ? glyphs.size() : "null"));
      }
    } else {
      L.info(fetcherTag, "No vector data");
    }
    L.info(fetcherTag, "Loaded " + imageUrl + " with size "
        + ((bitmap.getRowBytes() * bitmap.getHeight()) / 1024) + " KB in "
        + (System.currentTimeMillis() - timeStart) + " ms");
    return bitmap;
  }

  private void drawGlyphs(Canvas cv, List<Glyph> glyphs, float scale) {
    try {
      Path path = new Path();
      Matrix matrix = new Matrix();
      // The glyph scale is multiplied by one sixteenth; a scale of 0.5 gives a matrix factor of
      // 0.03125.
      matrix.setScale(scale * 0.0625f, scale * 0.0625f);
      for (Glyph g : glyphs) {
        if (g == null) {
          continue;
        }
        if (g.point != null) {
          // Offset and transform write into the reused path, so each glyph's own path is left as
          // stored; the offset is applied before scaling.
          g.path.offset(g.point.x, g.point.y, path);
          path.transform(matrix);
        } else {
          g.path.transform(matrix, path);
        }
        try {
          // Paths fully outside the clip are skipped; if the canvas cannot run quickReject, the
          // path is drawn anyway.
          if (!cv.quickReject(path, Canvas.EdgeType.AA)) {
            cv.drawPath(path, g.paint);
          }
        } catch (UnsupportedOperationException e) {
          L.error(fetcherTag, "UnsupportedOperationException " + e.getMessage(), e);
          L.logException(e);
          cv.drawPath(path, g.paint);
        }
      }
    } catch (java.lang.Exception e) {
      // Any other exception stops the remaining glyphs and only its message is logged.
      L.error(fetcherTag, e.getMessage());
    }
  }

  /**
   * Decodes at full scale, stretches the bitmap over the rectangle from (0,0) to width x height,
   * then draws the glyphs straight onto the caller's canvas.
   */
  public void drawToCanvas(String imageUrl, String imageVector, Canvas cv) {
    FileInputStream fis = null;
    Bitmap bitmap = null;
    long timeStart = System.currentTimeMillis();
    BitmapFactory.Options options = new BitmapFactory.Options();
    float decodeScale = 1f;
    try {
      fis = storage.getFileInputStream(imageUrl, debugEnabled);
      if (fis != null) {
        bitmap = decodeFileDescriptorScaled(fis.getFD(), options, width, height, 1.0f, getSpreadCache());
        decodeScale = 1.0f / (float) options.inSampleSize;
        L.debug(fetcherTag,
            "Decoding options.outWidth: " + options.outWidth);
      } else {
        L.error(fetcherTag, "File not found for image " + imageUrl);
        return;
      }
    } catch (IOException e) {
      L.error(fetcherTag, "processBitmap - " + e.getMessage(), e);
    } finally {
      Utils.closeQuietly(fis);
    }

    if (bitmap == null) {
      L.error(fetcherTag,
          "Bitmap from decodeSampledBitmapFromDescriptor was null");
      return;
    }

    Rect src = null;
    Rect dst = new Rect(0, 0, width, height);
    // A null source rectangle takes the whole bitmap, and it is stretched to the destination
    // without keeping its aspect ratio.
    cv.drawBitmap(bitmap, src, dst, paint);
    L.debug(fetcherTag, "Scaled bitmap size: "
        + bitmap.getHeight() + ", " + bitmap.getWidth());
    if (imageVector != null) {
      List<Glyph> glyphs;
      GlyphCache glyphCache = getGlyphCache();
      if (glyphCache != null) {
        glyphCache.preload(imageVector);
        glyphs = glyphCache.getGlyphs(imageVector);
      } else {
        glyphs = GlyphCache.loadGlyphs(imageVector);
      }
      // Scale from the drawn backdrop to the vector coordinates, which work on 1024 pixel wide images
      float vectorToBackdropRatio = (width / decodeScale) / 1024f;
      L.debug(fetcherTag, "Vector to backdrop ratio: " + vectorToBackdropRatio);
      L.debug(fetcherTag, "Decoding scale factor: " + decodeScale);
      if ((glyphs != null) && (glyphs.size() > 0)) {
        long startTime = System.currentTimeMillis();
        // Here the ratio uses the target width, so the scale reduces to width / 1024; a 2048-wide
        // target draws glyphs at scale 2.
        drawGlyphs(cv, glyphs, decodeScale * vectorToBackdropRatio);
        L.debug(fetcherTag, "Time for drawing glyphs: "
            + (System.currentTimeMillis() - startTime) + " ms");
      } else {
        L.info(fetcherTag, "No vector data in " + imageVector);
        L.info(fetcherTag, "No vector data, bitmap: " + bitmap
            + ", glyphs: " + glyphs + ", glyphs.size(): " + ((glyphs != null) ? glyphs.size() : "null"));
      }
    } else {
      L.info(fetcherTag, "No vector data");
    }
    L.info(fetcherTag, "Drawn to canvas " + imageUrl + " with size "
        + ((bitmap.getRowBytes() * bitmap.getHeight()) / 1024) + " KB in "
        + (System.currentTimeMillis() - timeStart) + " ms");
  }

  @Override
  public Bitmap processBitmap(Object imageUrlStr, Object imageVectorStr) {
    // String.valueOf turns null into "null", so a null image argument passes the next check; a
    // "null" vector string is treated as no vectors below.
    String imageUrl = String.valueOf(imageUrlStr);
    String imageVector = String.valueOf(imageVectorStr);
    L.debug(fetcherTag, "processBitmap - " + imageUrl + " + " + imageVector);
    if ((imageUrl == null) || (imageUrl.length() == 0)) {
      return null;
    }

    // "a.jpg+b.jpg" yields two images; the vector string is split the same way and matched by
    // position.
    String[] imageUrls = imageUrl.split("\\+");
    String[] imageVectors = (imageVector != null) && !"null".equals(imageVector) ? imageVector
        .split("\\+") : null;
    Bitmap[] singleBitmaps;
    try {
      // On out-of-memory all images are reloaded at half scale; a second failure propagates to the
      // caller.
      singleBitmaps = loadBitmaps(imageUrls, imageVectors, 1f);
    } catch (OutOfMemoryError err) {
      recycleBitmaps(null);
      float reducedFactor = 0.5f;
      L.warn(fetcherTag, "Loading bitmaps with reduced scale of "
          + reducedFactor);
      singleBitmaps = loadBitmaps(imageUrls, imageVectors, reducedFactor);
    }
    int totalBitmapWidth = 0;
    // Any image that failed to load makes the whole spread return null.
    for (int i = 0; i < singleBitmaps.length; i++) {
      if (singleBitmaps[i] != null) {
        totalBitmapWidth = totalBitmapWidth + singleBitmaps[i].getWidth();
      } else {
        // If one of the images couldn't be loaded, just return null
        return null;
      }
    }
    // A single image is returned as decoded, without copying it into a combined bitmap.
    if (singleBitmaps.length == 1) {
      // Only one image available - just use that one
      return singleBitmaps[0];
    } else {
      // Combine the bitmaps, with full scale. The combineBitmaps method will try with smaller bitmaps if it runs
      // out of memory
      return combineBitmaps(singleBitmaps, totalBitmapWidth, 1.0f);
    }
  }

}
