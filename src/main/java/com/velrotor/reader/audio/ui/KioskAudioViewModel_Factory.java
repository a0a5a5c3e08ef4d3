/*
 * Supplies KioskAudioViewModel instances by resolving three providers, an audio repository, an
 * audio player manager and an audio player helper, at each get call and passing the results to the
 * view model's constructor. The factory keeps no state beyond the providers, so it can be shared
 * and called repeatedly.
 */
package com.velrotor.reader.audio.ui;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KioskAudioViewModel_Factory implements Factory<KioskAudioViewModel> {
  private final Provider<AudioRepository> audioRepositoryProvider;

  private final Provider<AudioPlayerManager> audioPlayerManagerProvider;

  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  public KioskAudioViewModel_Factory(Provider<AudioRepository> audioRepositoryProvider,
      Provider<AudioPlayerManager> audioPlayerManagerProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.audioPlayerManagerProvider = audioPlayerManagerProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  public static KioskAudioViewModel_Factory create(Provider<AudioRepository> audioRepositoryProvider,
      Provider<AudioPlayerManager> audioPlayerManagerProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    return new KioskAudioViewModel_Factory(audioRepositoryProvider, audioPlayerManagerProvider, audioPlayerHelperProvider);
  }

  @Override
  public KioskAudioViewModel get() {
    // Provider order matches the constructor's parameters, and swapping two arguments here would
    // not compile because their types differ.
    return new KioskAudioViewModel(audioRepositoryProvider.get(), audioPlayerManagerProvider.get(), audioPlayerHelperProvider.get());
  }
}
