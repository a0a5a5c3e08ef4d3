/*
 * Wraps AppModule's no-argument provideAudioPlayerHelper call as a provider whose every get asks
 * the module again and fails on a null result.
 */
package com.velrotor.reader.core.di.app;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideAudioPlayerHelperFactory implements Factory<AudioPlayerHelper> {
  private final AppModule appModule;

  public AppModule_ProvideAudioPlayerHelperFactory(AppModule appModule) {
    this.appModule = appModule;
  }

  public static AppModule_ProvideAudioPlayerHelperFactory create(AppModule appModule) {
    return new AppModule_ProvideAudioPlayerHelperFactory(appModule);
  }

  /**
   * Throws NullPointerException carrying the message if the module returns null.
   */
  public static AudioPlayerHelper proxyProvideAudioPlayerHelper(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideAudioPlayerHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AudioPlayerHelper get() {
    // Each get reaches the module, so a single shared helper depends on the caller wrapping this
    // factory.
    return proxyProvideAudioPlayerHelper(appModule);
  }
}
