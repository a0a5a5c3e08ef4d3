/*
 * Builds KioskRepository instances from four Providers: the content API, the database helper, the
 * teaser repository and the app resources. The constructor only stores the providers. Each get
 * call asks all four for a value and passes them to a new KioskRepository in that constructor
 * order.
 */
package com.velrotor.reader.repository;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.network.api.ContentApi;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.TeaserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KioskRepository_Factory implements Factory<KioskRepository> {
  private final Provider<ContentApi> contentApiProvider;

  private final Provider<DatabaseHelper> databaseHelperProvider;

  private final Provider<TeaserRepository> teaserRepositoryProvider;

  private final Provider<AppResources> appResourcesProvider;

  public KioskRepository_Factory(Provider<ContentApi> contentApiProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<TeaserRepository> teaserRepositoryProvider, Provider<AppResources> appResourcesProvider) {
    this.contentApiProvider = contentApiProvider;
    this.databaseHelperProvider = databaseHelperProvider;
    this.teaserRepositoryProvider = teaserRepositoryProvider;
    this.appResourcesProvider = appResourcesProvider;
  }

  @Override
  public KioskRepository get() {
    // No instance is cached here, so every get returns a new repository.
    return new KioskRepository(contentApiProvider.get(), databaseHelperProvider.get(), teaserRepositoryProvider.get(), appResourcesProvider.get());
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static KioskRepository_Factory create(Provider<ContentApi> contentApiProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<TeaserRepository> teaserRepositoryProvider, Provider<AppResources> appResourcesProvider) {
    return new KioskRepository_Factory(contentApiProvider, databaseHelperProvider, teaserRepositoryProvider, appResourcesProvider);
  }
}
