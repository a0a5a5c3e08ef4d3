// Stand-in for Crashlytics' CrashlyticsCore (not served): its builder, with the option the app sets.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
  private CrashlyticsCore() {
  }

  public static class Builder {
    /**
     * The argument is ignored; Crashlytics' builder turns reporting off with it.
     */
    public Builder disabled(boolean isDisabled) {
      return this;
    }

    public CrashlyticsCore build() {
      return new CrashlyticsCore();
    }
  }
}
