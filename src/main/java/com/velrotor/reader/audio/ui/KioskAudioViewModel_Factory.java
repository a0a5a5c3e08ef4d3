package com.velrotor.reader.audio.ui;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerManager;

import dagger.internal.Factory;

import e.a.a_2;

public final class KioskAudioViewModel_Factory implements Factory<KioskAudioViewModel> {
  private final a_2<AudioRepository> audioRepositoryProvider;

  private final a_2<AudioPlayerManager> audioPlayerManagerProvider;

  private final a_2<AudioPlayerHelper> audioPlayerHelperProvider;

  public KioskAudioViewModel_Factory(a_2<AudioRepository> audioRepositoryProvider,
      a_2<AudioPlayerManager> audioPlayerManagerProvider,
      a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.audioPlayerManagerProvider = audioPlayerManagerProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  public static KioskAudioViewModel_Factory create(a_2<AudioRepository> audioRepositoryProvider,
      a_2<AudioPlayerManager> audioPlayerManagerProvider,
      a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
    return new KioskAudioViewModel_Factory(audioRepositoryProvider, audioPlayerManagerProvider, audioPlayerHelperProvider);
  }

  @Override
  public KioskAudioViewModel get() {
    return new KioskAudioViewModel(audioRepositoryProvider.get(), audioPlayerManagerProvider.get(), audioPlayerHelperProvider.get());
  }
}
