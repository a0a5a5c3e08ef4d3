package com.velrotor.reader.audio.ui.player;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import d.b_2;

public final class AudioPlayerUIBottomSheet_MembersInjector implements b_2<AudioPlayerUIBottomSheet> {
  public static void injectAudioPlayerHelper(AudioPlayerUIBottomSheet instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }
}
