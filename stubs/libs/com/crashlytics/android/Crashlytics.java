// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served): nothing is sent or kept.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
  private Crashlytics() {
  }

  /**
   * Does nothing; Crashlytics records the exception as non-fatal.
   */
  public static void logException(Throwable throwable) {
  }

  public static class Builder {
    public Builder core(CrashlyticsCore core) {
      return this;
    }

    public Crashlytics build() {
      return new Crashlytics();
    }
  }
}
