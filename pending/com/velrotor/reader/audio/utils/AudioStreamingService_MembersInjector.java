package com.velrotor.reader.audio.utils;

import dagger.MembersInjector;

public final class AudioStreamingService_MembersInjector implements MembersInjector<AudioStreamingService> {
  public static void injectAudioPlayerHelper(AudioStreamingService instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }
}
