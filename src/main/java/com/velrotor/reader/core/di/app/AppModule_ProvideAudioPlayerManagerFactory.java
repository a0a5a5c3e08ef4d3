/*
 * Turns AppModule's provideAudioPlayerManager into a provider that needs an authentication
 * manager, an audio player helper and a kiosk repository. On each get the three providers are
 * resolved in that order, the module builds the manager and a null result is rejected. The module
 * reference and the providers are fixed at construction and nothing is cached, so a single shared
 * manager requires wrapping this factory in a scoping provider.
 */
package com.velrotor.reader.core.di.app;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerManager;
import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.repository.KioskRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAudioPlayerManagerFactory implements Factory<AudioPlayerManager> {
  private final AppModule appModule;

  private final Provider<AuthenticateManager> authenticateManagerProvider;

  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  private final Provider<KioskRepository> kioskRepositoryProvider;

  public AppModule_ProvideAudioPlayerManagerFactory(AppModule appModule,
      Provider<AuthenticateManager> authenticateManagerProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider,
      Provider<KioskRepository> kioskRepositoryProvider) {
    this.appModule = appModule;
    this.authenticateManagerProvider = authenticateManagerProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
    this.kioskRepositoryProvider = kioskRepositoryProvider;
  }

  public static AppModule_ProvideAudioPlayerManagerFactory create(AppModule appModule,
      Provider<AuthenticateManager> authenticateManagerProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider,
      Provider<KioskRepository> kioskRepositoryProvider) {
    return new AppModule_ProvideAudioPlayerManagerFactory(appModule, authenticateManagerProvider, audioPlayerHelperProvider, kioskRepositoryProvider);
  }

  /**
   * The static form lets callers pass dependencies they have already resolved. The null check
   * makes a null from the module fail here with NullPointerException.
   */
  public static AudioPlayerManager proxyProvideAudioPlayerManager(AppModule instance,
      AuthenticateManager authenticateManager, AudioPlayerHelper audioPlayerHelper,
      KioskRepository kioskRepository) {
    return Preconditions.checkNotNull(instance.provideAudioPlayerManager(authenticateManager, audioPlayerHelper, kioskRepository), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AudioPlayerManager get() {
    // Resolves the three providers in parameter order. If the repository provider is unscoped,
    // each get hands the module a fresh repository.
    return proxyProvideAudioPlayerManager(appModule, authenticateManagerProvider.get(), audioPlayerHelperProvider.get(), kioskRepositoryProvider.get());
  }
}
