// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served): nothing is sent. Like the
// real kit, logException keeps an exception only if a Crashlytics kit whose core is not disabled was
// given to Fabric.with; the kept exceptions are readable with getLoggedExceptions.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics extends Kit {
  private static final List<Throwable> loggedExceptions = new ArrayList<>();

  public final CrashlyticsCore core;

  private Crashlytics(CrashlyticsCore core) {
    this.core = core;
  }

  public static void logException(Throwable throwable) {
    Crashlytics kit = Fabric.getKit(Crashlytics.class);
    if (kit == null || kit.core.isDisabled()) return;
    synchronized (loggedExceptions) {
      loggedExceptions.add(throwable);
    }
  }

  /** Stand-in only: the exceptions kept so far. */
  public static List<Throwable> getLoggedExceptions() {
    synchronized (loggedExceptions) {
      return new ArrayList<>(loggedExceptions);
    }
  }

  public static class Builder {
    private CrashlyticsCore core;

    public Builder core(CrashlyticsCore core) {
      this.core = core;
      return this;
    }

    public Crashlytics build() {
      return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
    }
  }
}
