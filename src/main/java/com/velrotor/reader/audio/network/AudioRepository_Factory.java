/*
 * Builds AudioRepository instances on demand for the dependency graph. The three providers are
 * stored at construction, and each get call pulls a database helper, volatile resources and a
 * teaser repository from them and passes them to a new repository. Nothing is cached here, so
 * whether callers share objects depends on the providers handed in.
 */
package com.velrotor.reader.audio.network;

import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.TeaserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AudioRepository_Factory implements Factory<AudioRepository> {
  private final Provider<DatabaseHelper> databaseHelperProvider;

  private final Provider<VolatileResources> volatileResourcesProvider;

  private final Provider<TeaserRepository> teaserRepositoryProvider;

  public AudioRepository_Factory(Provider<DatabaseHelper> databaseHelperProvider,
      Provider<VolatileResources> volatileResourcesProvider,
      Provider<TeaserRepository> teaserRepositoryProvider) {
    this.databaseHelperProvider = databaseHelperProvider;
    this.volatileResourcesProvider = volatileResourcesProvider;
    this.teaserRepositoryProvider = teaserRepositoryProvider;
  }

  public static AudioRepository_Factory create(Provider<DatabaseHelper> databaseHelperProvider,
      Provider<VolatileResources> volatileResourcesProvider,
      Provider<TeaserRepository> teaserRepositoryProvider) {
    return new AudioRepository_Factory(databaseHelperProvider, volatileResourcesProvider, teaserRepositoryProvider);
  }

  @Override
  public AudioRepository get() {
    // Calls the providers in the constructor's argument order, and each call to get yields a
    // distinct AudioRepository.
    return new AudioRepository(databaseHelperProvider.get(), volatileResourcesProvider.get(), teaserRepositoryProvider.get());
  }
}
