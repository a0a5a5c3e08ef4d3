package com.velrotor.reader;

import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerManager;

import dagger.internal.Factory;

import e.a.a_2;

public final class DynamicActivityViewModel_Factory implements Factory<DynamicActivityViewModel> {
    private final a_2<AudioPlayerManager> audioPlayerManagerProvider;

    private final a_2<AudioPlayerHelper> audioPlayerHelperProvider;

    public DynamicActivityViewModel_Factory(a_2<AudioPlayerManager> audioPlayerManagerProvider, a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
        this.audioPlayerManagerProvider = audioPlayerManagerProvider;
        this.audioPlayerHelperProvider = audioPlayerHelperProvider;
    }

    @Override
    public DynamicActivityViewModel get() {
        return new DynamicActivityViewModel(audioPlayerManagerProvider.get(), audioPlayerHelperProvider.get());
    }

    public static DynamicActivityViewModel_Factory create(a_2<AudioPlayerManager> audioPlayerManagerProvider, a_2<AudioPlayerHelper> audioPlayerHelperProvider) {
        return new DynamicActivityViewModel_Factory(audioPlayerManagerProvider, audioPlayerHelperProvider);
    }
}
