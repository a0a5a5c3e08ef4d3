/*
 * Supplies ContentApi instances to the Dagger graph. Each get() call pulls a Retrofit.Builder and
 * an AppResources from their providers and passes both to NetworkModule.provideContentApi,
 * refusing a null result. The static create builds the factory from the module and providers. The
 * static provideContentApi lets callers invoke the module method directly with arguments they have
 * already resolved.
 */
package com.velrotor.reader.core.di.network;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.network.api.ContentApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideContentApiFactory implements Factory<ContentApi> {
  private final NetworkModule module;

  private final Provider<Retrofit.Builder> builderProvider;

  private final Provider<AppResources> resourcesProvider;

  public NetworkModule_ProvideContentApiFactory(NetworkModule module,
      Provider<Retrofit.Builder> builderProvider, Provider<AppResources> resourcesProvider) {
    this.module = module;
    this.builderProvider = builderProvider;
    this.resourcesProvider = resourcesProvider;
  }

  @Override
  public ContentApi get() {
    return provideContentApi(module, builderProvider.get(), resourcesProvider.get());
  }

  public static NetworkModule_ProvideContentApiFactory create(NetworkModule module,
      Provider<Retrofit.Builder> builderProvider, Provider<AppResources> resourcesProvider) {
    return new NetworkModule_ProvideContentApiFactory(module, builderProvider, resourcesProvider);
  }

  public static ContentApi provideContentApi(NetworkModule instance, Retrofit.Builder builder,
      AppResources resources) {
    // If the module returns null, checkNotNull throws a NullPointerException with this message, so
    // no consumer ever receives a null ContentApi.
    return Preconditions.checkNotNull(instance.provideContentApi(builder, resources), "Cannot return null from a non-@Nullable @Provides method");
  }
}
