package com.velrotor.reader.base.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's resources for one configuration; replaced by a new instance when the configuration changes.
 */
public class VolatileResources extends Resources {
  private final Resources resources;

  public VolatileResources(Context context) {
    // Built from the context's assets, display metrics and configuration at construction time, so
    // a changed configuration needs a new instance.
    super(context.getAssets(), context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
    // Kept so getResources can hand back the context's own resources object.
    resources = context.getResources();
  }

  /** The plain resources of the context this was made from. */
  public Resources getResources() {
    return resources;
  }

  public String getFormattedString(int id, Object... args) {
    // The arguments fill the resource's format specifiers, such as %1$s, in order.
    return getString(id, args);
  }
}
