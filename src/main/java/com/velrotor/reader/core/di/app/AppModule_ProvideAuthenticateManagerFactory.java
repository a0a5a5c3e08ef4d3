/*
 * Exposes AppModule's provideAuthenticateManager as a provider; each get delegates to the module
 * and rejects a null return.
 */
package com.velrotor.reader.core.di.app;

import com.velrotor.reader.core.authenticate.AuthenticateManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideAuthenticateManagerFactory implements Factory<AuthenticateManager> {
  private final AppModule appModule;

  public AppModule_ProvideAuthenticateManagerFactory(AppModule appModule) {
    this.appModule = appModule;
  }

  public static AppModule_ProvideAuthenticateManagerFactory create(AppModule appModule) {
    return new AppModule_ProvideAuthenticateManagerFactory(appModule);
  }

  /**
   * A null from the module becomes a NullPointerException with the message below rather than a
   * null manager.
   */
  public static AuthenticateManager proxyProvideAuthenticateManager(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideAuthenticateManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AuthenticateManager get() {
    // There is no caching here; the component wraps this factory in DoubleCheck so that one
    // manager is shared.
    return proxyProvideAuthenticateManager(appModule);
  }
}
