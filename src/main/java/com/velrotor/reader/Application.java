package com.velrotor.reader;

import android.content.Context;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.utils.VolatileResources;

/**
 * The application: holds the app-wide Context and resources the rest of the code reaches statically.
 */
public class Application extends android.app.Application {
  private static Application instance;
  private static VolatileResources volatileResources;
  private static AppResources appResources;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    volatileResources = new VolatileResources(this);
    appResources = new AppResources(this, volatileResources);
  }

  public static Application getInstance() {
    return instance;
  }

  public static Context getAppContext() {
    return instance;
  }

  public static VolatileResources getVolatileResources() {
    return volatileResources;
  }

  public static AppResources getAppResources() {
    return appResources;
  }
}
