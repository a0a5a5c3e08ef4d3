/*
 * Adapts AppModule's provideAppResources method to a provider. On each get it resolves the
 * application and the volatile resources, hands them to the module and rejects a null result. The
 * module instance is fixed at construction, while the two dependencies are looked up on every
 * call.
 */
package com.velrotor.reader.core.di.app;

import android.app.Application;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.utils.VolatileResources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAppResourcesFactory implements Factory<AppResources> {
  private final AppModule appModule;

  private final Provider<Application> applicationProvider;

  private final Provider<VolatileResources> volatileResourcesProvider;

  public AppModule_ProvideAppResourcesFactory(AppModule appModule,
      Provider<Application> applicationProvider,
      Provider<VolatileResources> volatileResourcesProvider) {
    this.appModule = appModule;
    this.applicationProvider = applicationProvider;
    this.volatileResourcesProvider = volatileResourcesProvider;
  }

  public static AppModule_ProvideAppResourcesFactory create(AppModule appModule,
      Provider<Application> applicationProvider,
      Provider<VolatileResources> volatileResourcesProvider) {
    return new AppModule_ProvideAppResourcesFactory(appModule, applicationProvider, volatileResourcesProvider);
  }

  /**
   * A null from the module throws NullPointerException with the given message instead of letting
   * null into the graph.
   */
  public static AppResources proxyProvideAppResources(AppModule instance, Application application,
      VolatileResources volatileResources) {
    return Preconditions.checkNotNull(instance.provideAppResources(application, volatileResources), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AppResources get() {
    // Any caching comes from wrapping this factory, as the component does with DoubleCheck.
    return proxyProvideAppResources(appModule, applicationProvider.get(), volatileResourcesProvider.get());
  }
}
