package com.velrotor.reader.audio.network;

import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.TeaserRepository;

import dagger.internal.Factory;

import e.a.a_2;

public final class AudioRepository_Factory implements Factory<AudioRepository> {
  private final a_2<DatabaseHelper> databaseHelperProvider;

  private final a_2<VolatileResources> volatileResourcesProvider;

  private final a_2<TeaserRepository> teaserRepositoryProvider;

  public AudioRepository_Factory(a_2<DatabaseHelper> databaseHelperProvider,
      a_2<VolatileResources> volatileResourcesProvider,
      a_2<TeaserRepository> teaserRepositoryProvider) {
    this.databaseHelperProvider = databaseHelperProvider;
    this.volatileResourcesProvider = volatileResourcesProvider;
    this.teaserRepositoryProvider = teaserRepositoryProvider;
  }

  public static AudioRepository_Factory create(a_2<DatabaseHelper> databaseHelperProvider,
      a_2<VolatileResources> volatileResourcesProvider,
      a_2<TeaserRepository> teaserRepositoryProvider) {
    return new AudioRepository_Factory(databaseHelperProvider, volatileResourcesProvider, teaserRepositoryProvider);
  }

  @Override
  public AudioRepository get() {
    return new AudioRepository(databaseHelperProvider.get(), volatileResourcesProvider.get(), teaserRepositoryProvider.get());
  }
}
