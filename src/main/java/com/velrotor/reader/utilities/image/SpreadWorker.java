package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Loads the bitmap processBitmap makes of two sources into an ImageView in the background, through the spread cache
 * when one is added.
 */
public abstract class SpreadWorker {

  protected VolatileResources volatileResources;

  private SpreadCache spreadCache;

  private GlyphCache glyphCache;

  protected SpreadWorker(Context context) {
    volatileResources = Application.getVolatileResources();
  }

  protected abstract Bitmap processBitmap(Object data, Object data2);

  public void addSpreadCache(SpreadCache spreadCache) {
    this.spreadCache = spreadCache;
  }

  public SpreadCache getSpreadCache() {
    return spreadCache;
  }

  public void setGlyphCache(GlyphCache glyphCache) {
    this.glyphCache = glyphCache;
  }

  public GlyphCache getGlyphCache() {
    return glyphCache;
  }

  /** Shows the bitmap of data and data2: at once when it is in memory, else when it is loaded or made. */
  public void loadImage(Object data, Object data2, ImageView imageView) {
    // The key joins both sources, e.g. "p3|p4"; a null source gives "null". The memory cache, the
    // disk cache and the pending task all use this one key.
    String key = data + "|" + data2;
    Object pending = imageView.getTag();
    // A view reused for another pair drops its old task. The tag check in onPostExecute2 also
    // keeps a late result of that task off the view.
    if (pending instanceof LoadTask) {
      // The same pair is already loading into this view: keep that task rather than start it
      // again.
      if (((LoadTask) pending).key.equals(key)) {
        return;
      }
      ((LoadTask) pending).cancel(true);
    }
    Bitmap bitmap = spreadCache != null ? spreadCache.getBitmapFromMemCache(key) : null;
    if (bitmap != null) {
      // Clearing the tag makes any task still running for this view fail its tag check, so it
      // cannot replace this bitmap.
      imageView.setTag(null);
      imageView.setImageBitmap(bitmap);
      return;
    }
    LoadTask task = new LoadTask(key, data, data2, imageView);
    // The tag marks this task as the one the view waits for.
    imageView.setTag(task);
    // while it loads, a drawable of no size: the view draws without a bitmap until it is there
    imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), (Bitmap) null));
    task.executeOnExecutor(SpreadAsyncTask.DEFAULT_EXECUTOR);
  }

  private class LoadTask extends SpreadAsyncTask<Void, Void, Bitmap> {
    private final String key;
    private final Object data;
    private final Object data2;
    /**
     * Weak, so a pending task does not keep alive a view that has left the screen.
     */
    private final WeakReference<ImageView> viewRef;

    LoadTask(String key, Object data, Object data2, ImageView imageView) {
      this.key = key;
      this.data = data;
      this.data2 = data2;
      viewRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground2(Void... params) {
      // The disk is read first; processBitmap runs only when the disk has nothing.
      Bitmap bitmap = spreadCache != null ? spreadCache.getBitmapFromDiskCache(key) : null;
      if (bitmap == null) {
        bitmap = processBitmap(data, data2);
      }
      if (bitmap != null && spreadCache != null) {
        spreadCache.addBitmapToCache(key, bitmap);
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute2(Bitmap bitmap) {
      ImageView imageView = viewRef.get();
      // Only the task the view still waits for may set its bitmap. A null result leaves the empty
      // drawable in place.
      if (imageView != null && imageView.getTag() == this) {
        imageView.setTag(null);
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
        }
      }
    }
  }
}
