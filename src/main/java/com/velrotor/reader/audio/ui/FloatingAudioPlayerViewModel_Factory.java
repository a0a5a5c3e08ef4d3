package com.velrotor.reader.audio.ui;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.internal.Factory;

import e.a.a_2;

public final class FloatingAudioPlayerViewModel_Factory implements Factory<FloatingAudioPlayerViewModel> {
  private final a_2<AudioRepository> audioRepositoryProvider;

  private final a_2<AudioPlayerHelper> audioPlayerHelperProvider;

  public FloatingAudioPlayerViewModel_Factory(a_2<AudioRepository> audioRepositoryProvider,
      a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  public static FloatingAudioPlayerViewModel_Factory create(
      a_2<AudioRepository> audioRepositoryProvider,
      a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
    return new FloatingAudioPlayerViewModel_Factory(audioRepositoryProvider, audioPlayerHelperProvider);
  }

  @Override
  public FloatingAudioPlayerViewModel get() {
    return new FloatingAudioPlayerViewModel(audioRepositoryProvider.get(), audioPlayerHelperProvider.get());
  }
}
