package com.velrotor.reader.audio.ui.player;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.MembersInjector;

public final class AudioPlayerUIBottomSheet_MembersInjector implements MembersInjector<AudioPlayerUIBottomSheet> {
  public static void injectAudioPlayerHelper(AudioPlayerUIBottomSheet instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }
}
