/*
 * Provides one shared Glide request listener. It logs each failed load with its model and
 * exception, and does nothing on success. Both callbacks return false, so Glide still goes on to
 * update the target itself.
 */
package com.velrotor.reader.view.images;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrotor.reader.base.utils.L;

/** Glide listeners that log failed image loads and leave the handling to Glide. */
public class GlideHelper {

  private static final String TAG = "GlideHelper";

  /**
   * Has no fields, so the single instance is shared by every request.
   */
  private static final RequestListener<Drawable> LOGGING = new RequestListener<Drawable>() {
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
      L.warn(TAG, "Image load failed: " + model, e);
      return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
      return false;
    }
  };

  public static RequestListener<Drawable> getRequestListener() {
    return LOGGING;
  }

  /**
   * Returns the same instance as getRequestListener.
   */
  public static RequestListener<Drawable> getDefault() {
    return LOGGING;
  }
}
