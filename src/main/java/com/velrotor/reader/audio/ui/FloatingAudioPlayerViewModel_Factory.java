/*
 * Creates a FloatingAudioPlayerViewModel on each get call from an audio repository and an audio
 * player helper, both fetched from their providers at that moment rather than when the factory is
 * built.
 */
package com.velrotor.reader.audio.ui;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FloatingAudioPlayerViewModel_Factory implements Factory<FloatingAudioPlayerViewModel> {
  private final Provider<AudioRepository> audioRepositoryProvider;

  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  public FloatingAudioPlayerViewModel_Factory(Provider<AudioRepository> audioRepositoryProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  public static FloatingAudioPlayerViewModel_Factory create(
      Provider<AudioRepository> audioRepositoryProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    return new FloatingAudioPlayerViewModel_Factory(audioRepositoryProvider, audioPlayerHelperProvider);
  }

  @Override
  public FloatingAudioPlayerViewModel get() {
    // Each call gives a new view model, but the helper can still be shared when its provider is
    // scoped, as it is in the component.
    return new FloatingAudioPlayerViewModel(audioRepositoryProvider.get(), audioPlayerHelperProvider.get());
  }
}
