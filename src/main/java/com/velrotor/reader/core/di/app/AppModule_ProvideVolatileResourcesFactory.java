/*
 * Bridges AppModule's provideVolatileResources into a provider. On get it resolves the Application
 * from its provider, passes it to the module and fails on a null result. The factory holds only
 * the module and the application provider, so it keeps no per-call state.
 */
package com.velrotor.reader.core.di.app;

import android.app.Application;

import com.velrotor.reader.base.utils.VolatileResources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideVolatileResourcesFactory implements Factory<VolatileResources> {
  private final AppModule appModule;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvideVolatileResourcesFactory(AppModule appModule,
      Provider<Application> applicationProvider) {
    this.appModule = appModule;
    this.applicationProvider = applicationProvider;
  }

  public static AppModule_ProvideVolatileResourcesFactory create(AppModule appModule,
      Provider<Application> applicationProvider) {
    return new AppModule_ProvideVolatileResourcesFactory(appModule, applicationProvider);
  }

  /**
   * A null from the module throws NullPointerException with the message instead of returning null.
   */
  public static VolatileResources proxyProvideVolatileResources(AppModule instance,
      Application application) {
    return Preconditions.checkNotNull(instance.provideVolatileResources(application), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public VolatileResources get() {
    return proxyProvideVolatileResources(appModule, applicationProvider.get());
  }
}
