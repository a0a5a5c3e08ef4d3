/*
 * Wraps NetworkModule.provideDatabaseHelper as a Dagger Factory with no dependencies, so get()
 * calls the module through the static helper and rejects a null result.
 */
package com.velrotor.reader.core.di.network;

import com.velrotor.reader.model.database.DatabaseHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideDatabaseHelperFactory implements Factory<DatabaseHelper> {
  private final NetworkModule module;

  public NetworkModule_ProvideDatabaseHelperFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public DatabaseHelper get() {
    return provideDatabaseHelper(module);
  }

  public static NetworkModule_ProvideDatabaseHelperFactory create(NetworkModule module) {
    return new NetworkModule_ProvideDatabaseHelperFactory(module);
  }

  public static DatabaseHelper provideDatabaseHelper(NetworkModule instance) {
    // A null from the module becomes a NullPointerException carrying this message instead of a
    // null DatabaseHelper.
    return Preconditions.checkNotNull(instance.provideDatabaseHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
