/*
 * Produces a new AudioPlayerUIViewModel on every get call, pulling its audio repository and audio
 * player helper from the stored providers at that time, so a view model never reuses an unscoped
 * repository from an earlier call.
 */
package com.velrotor.reader.audio.ui.player;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AudioPlayerUIViewModel_Factory implements Factory<AudioPlayerUIViewModel> {
  private final Provider<AudioRepository> audioRepositoryProvider;

  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  public AudioPlayerUIViewModel_Factory(Provider<AudioRepository> audioRepositoryProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  /**
   * Static entry point used when wiring the graph; it only wraps the providers and resolves
   * nothing until get.
   */
  public static AudioPlayerUIViewModel_Factory create(Provider<AudioRepository> audioRepositoryProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    return new AudioPlayerUIViewModel_Factory(audioRepositoryProvider, audioPlayerHelperProvider);
  }

  @Override
  public AudioPlayerUIViewModel get() {
    return new AudioPlayerUIViewModel(audioRepositoryProvider.get(), audioPlayerHelperProvider.get());
  }
}
