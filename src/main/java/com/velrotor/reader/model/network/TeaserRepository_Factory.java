/*
 * Dagger factory that builds a TeaserRepository from three providers: the content API, volatile
 * resources and the database helper. Each call to get asks every provider for a value and
 * constructs a new repository, and the static create method builds the factory itself from the
 * same three providers.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.base.network.api.ContentApi;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.model.database.DatabaseHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TeaserRepository_Factory implements Factory<TeaserRepository> {
  private final Provider<ContentApi> contentApi;

  private final Provider<VolatileResources> volatileResources;

  private final Provider<DatabaseHelper> databaseHelper;

  public TeaserRepository_Factory(Provider<ContentApi> contentApi,
      Provider<VolatileResources> volatileResources, Provider<DatabaseHelper> databaseHelper) {
    this.contentApi = contentApi;
    this.volatileResources = volatileResources;
    this.databaseHelper = databaseHelper;
  }

  @Override
  public TeaserRepository get() {
    // No instance is cached here, so any reuse depends on what the providers return.
    return new TeaserRepository(contentApi.get(), volatileResources.get(), databaseHelper.get());
  }

  public static TeaserRepository_Factory create(Provider<ContentApi> contentApi,
      Provider<VolatileResources> volatileResources, Provider<DatabaseHelper> databaseHelper) {
    return new TeaserRepository_Factory(contentApi, volatileResources, databaseHelper);
  }
}
