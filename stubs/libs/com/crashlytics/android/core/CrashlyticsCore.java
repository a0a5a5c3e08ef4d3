// Stand-in for Crashlytics' CrashlyticsCore (not served): keeps whether it was built disabled.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
  private final boolean disabled;

  private CrashlyticsCore(boolean disabled) {
    this.disabled = disabled;
  }

  /** Stand-in only. */
  public boolean isDisabled() {
    return disabled;
  }

  public static class Builder {
    private boolean disabled;

    public Builder disabled(boolean isDisabled) {
      disabled = isDisabled;
      return this;
    }

    public CrashlyticsCore build() {
      return new CrashlyticsCore(disabled);
    }
  }
}
