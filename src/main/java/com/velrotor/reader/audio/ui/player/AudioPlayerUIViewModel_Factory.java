package com.velrotor.reader.audio.ui.player;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.internal.Factory;

import e.a.a_2;

public final class AudioPlayerUIViewModel_Factory implements Factory<AudioPlayerUIViewModel> {
  private final a_2<AudioRepository> audioRepositoryProvider;

  private final a_2<AudioPlayerHelper> audioPlayerHelperProvider;

  public AudioPlayerUIViewModel_Factory(a_2<AudioRepository> audioRepositoryProvider,
      a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  public static AudioPlayerUIViewModel_Factory create(a_2<AudioRepository> audioRepositoryProvider,
      a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
    return new AudioPlayerUIViewModel_Factory(audioRepositoryProvider, audioPlayerHelperProvider);
  }

  @Override
  public AudioPlayerUIViewModel get() {
    return new AudioPlayerUIViewModel(audioRepositoryProvider.get(), audioPlayerHelperProvider.get());
  }
}
