/*
 * Produces the Retrofit.Builder binding from an OkHttpClient, AppResources and AppPrefs, each
 * fetched from its provider on every get() call. Its output type matches the builder that
 * NetworkModule_ProvideContentApiFactory consumes, and its OkHttpClient input matches what
 * NetworkModule_ProvideOkHttpClientFactory yields.
 */
package com.velrotor.reader.core.di.network;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.preferences.AppPrefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitBaseFactory implements Factory<Retrofit.Builder> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<AppResources> resourcesProvider;

  private final Provider<AppPrefs> prefsProvider;

  public NetworkModule_ProvideRetrofitBaseFactory(NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<AppResources> resourcesProvider,
      Provider<AppPrefs> prefsProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.resourcesProvider = resourcesProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Retrofit.Builder get() {
    // The three providers are resolved left to right before the module method runs, so a failure
    // in any of them stops the call before the module is touched.
    return provideRetrofitBase(module, okHttpClientProvider.get(), resourcesProvider.get(), prefsProvider.get());
  }

  public static NetworkModule_ProvideRetrofitBaseFactory create(NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<AppResources> resourcesProvider,
      Provider<AppPrefs> prefsProvider) {
    return new NetworkModule_ProvideRetrofitBaseFactory(module, okHttpClientProvider, resourcesProvider, prefsProvider);
  }

  public static Retrofit.Builder provideRetrofitBase(NetworkModule instance, OkHttpClient okHttpClient,
      AppResources resources, AppPrefs prefs) {
    // The static method is named provideRetrofitBase but calls the module's
    // provideRetrofitBuilder; a null result throws a NullPointerException.
    return Preconditions.checkNotNull(instance.provideRetrofitBuilder(okHttpClient, resources, prefs), "Cannot return null from a non-@Nullable @Provides method");
  }
}
