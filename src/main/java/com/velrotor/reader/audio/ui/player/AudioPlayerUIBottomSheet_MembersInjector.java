/*
 * Fills the audioPlayerHelper field of an AudioPlayerUIBottomSheet that already exists, fetching
 * the helper from the provider only when injection runs.
 */
package com.velrotor.reader.audio.ui.player;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioPlayerUIBottomSheet_MembersInjector implements MembersInjector<AudioPlayerUIBottomSheet> {
  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  public AudioPlayerUIBottomSheet_MembersInjector(Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
  }

  @Override
  public void injectMembers(AudioPlayerUIBottomSheet instance) {
    injectAudioPlayerHelper(instance, audioPlayerHelperProvider.get());
  }

  /**
   * Writes the field directly, so the field must stay visible to this package; the component calls
   * this static form without creating an injector.
   */
  public static void injectAudioPlayerHelper(AudioPlayerUIBottomSheet instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }
}
