/*
 * Provides AppPrefs by calling AppModule's provideAppPrefs on every get and rejecting a null
 * result.
 */
package com.velrotor.reader.core.di.app;

import com.velrotor.reader.base.preferences.AppPrefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideUserPrefFactory implements Factory<AppPrefs> {
  private final AppModule appModule;

  public AppModule_ProvideUserPrefFactory(AppModule appModule) {
    this.appModule = appModule;
  }

  public static AppModule_ProvideUserPrefFactory create(AppModule appModule) {
    return new AppModule_ProvideUserPrefFactory(appModule);
  }

  /**
   * Throws NullPointerException with the message if the module returns null, and otherwise returns
   * the module's object unchanged.
   */
  public static AppPrefs proxyProvideUserPref(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideAppPrefs(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AppPrefs get() {
    // Uses the module passed at construction and resolves nothing from other providers.
    return proxyProvideUserPref(appModule);
  }
}
