// Stand-in for Fabric (io.fabric.sdk.android.Fabric): keeps the kits it is given; the last with() wins.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
  private static Fabric singleton;

  private final Kit[] kits;

  private Fabric(Kit[] kits) {
    this.kits = kits;
  }

  public static synchronized Fabric with(Context context, Kit... kits) {
    singleton = new Fabric(kits.clone());
    return singleton;
  }

  public static synchronized boolean isInitialized() {
    return singleton != null;
  }

  public static synchronized <T extends Kit> T getKit(Class<T> type) {
    if (singleton != null) {
      for (Kit kit : singleton.kits) {
        if (type.isInstance(kit)) return type.cast(kit);
      }
    }
    return null;
  }
}
