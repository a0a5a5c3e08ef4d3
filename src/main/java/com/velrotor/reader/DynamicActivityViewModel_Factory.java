/*
 * Dagger factory that builds a DynamicActivityViewModel from an AudioPlayerManager and an
 * AudioPlayerHelper taken from their providers.
 */
package com.velrotor.reader;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DynamicActivityViewModel_Factory implements Factory<DynamicActivityViewModel> {
    private final Provider<AudioPlayerManager> audioPlayerManagerProvider;

    private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

    public DynamicActivityViewModel_Factory(Provider<AudioPlayerManager> audioPlayerManagerProvider, Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
        this.audioPlayerManagerProvider = audioPlayerManagerProvider;
        this.audioPlayerHelperProvider = audioPlayerHelperProvider;
    }

    @Override
    public DynamicActivityViewModel get() {
        // Every get() creates a new view model and asks both providers again, so whether instances
        // are shared is up to the providers.
        return new DynamicActivityViewModel(audioPlayerManagerProvider.get(), audioPlayerHelperProvider.get());
    }

    /**
     * Static constructor helper used when the factory is wired into the component graph.
     */
    public static DynamicActivityViewModel_Factory create(Provider<AudioPlayerManager> audioPlayerManagerProvider, Provider<AudioPlayerHelper> audioPlayerHelperProvider) {
        return new DynamicActivityViewModel_Factory(audioPlayerManagerProvider, audioPlayerHelperProvider);
    }
}
