// Stand-in for comScore 5.x's Analytics: nothing is measured or sent; it keeps the configuration,
// whether it was started and how many foreground sessions are open.
package com.comscore;

import android.content.Context;

public class Analytics {
  private static final Configuration configuration = new Configuration();
  private static boolean started;
  private static int foregroundCount;

  private Analytics() {}

  public static Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Only sets a flag; comScore's start begins measurement.
   */
  public static synchronized void start(Context context) {
    started = true;
  }

  public static String getVersion() {
    return "5.x stand-in";
  }

  public static synchronized void notifyEnterForeground() {
    foregroundCount++;
  }

  public static synchronized void notifyExitForeground() {
    if (foregroundCount > 0) foregroundCount--;
  }
}
