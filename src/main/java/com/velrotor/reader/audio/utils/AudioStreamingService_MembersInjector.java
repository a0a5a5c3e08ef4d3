/*
 * Injects an AudioPlayerHelper into an existing AudioStreamingService by assigning its field,
 * resolving the helper from the provider only when injectMembers runs.
 */
package com.velrotor.reader.audio.utils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioStreamingService_MembersInjector implements MembersInjector<AudioStreamingService> {
  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  public AudioStreamingService_MembersInjector(Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  @Override
  public void injectMembers(AudioStreamingService instance) {
    injectAudioPlayerHelper(instance, audioPlayerHelperProvider.get());
  }

  /**
   * Writes the field directly, so the service's field must stay visible to this package for this
   * to compile.
   */
  public static void injectAudioPlayerHelper(AudioStreamingService instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }
}
