package com.velrotor.reader.audio.utils;

import d.b_2;

public final class AudioStreamingService_MembersInjector implements b_2<AudioStreamingService> {
  public static void injectAudioPlayerHelper(AudioStreamingService instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }
}
