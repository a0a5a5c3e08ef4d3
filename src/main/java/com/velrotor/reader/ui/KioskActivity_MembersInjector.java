/*
 * Dagger members injector for KioskActivity. injectMembers takes one instance from each provider
 * and assigns teaserRepository first, then audioRepository. The static methods do the same field
 * assignments with instances obtained elsewhere. Every injectMembers call calls get() again, so
 * the providers' scoping decides whether activities share repository instances.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.model.network.TeaserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects the dependencies required by Kiosk Activity.
 */
public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
    private final Provider<TeaserRepository> teaserRepositoryProvider;
    private final Provider<AudioRepository> audioRepositoryProvider;

    public KioskActivity_MembersInjector(Provider<TeaserRepository> teaserRepositoryProvider, Provider<AudioRepository> audioRepositoryProvider) {
        this.teaserRepositoryProvider = teaserRepositoryProvider;
        this.audioRepositoryProvider = audioRepositoryProvider;
    }

    @Override
    public void injectMembers(KioskActivity instance) {
        injectTeaserRepository(instance, teaserRepositoryProvider.get());
        injectAudioRepository(instance, audioRepositoryProvider.get());
    }

    public static void injectTeaserRepository(KioskActivity instance, TeaserRepository teaserRepository) {
        instance.teaserRepository = teaserRepository;
    }

    public static void injectAudioRepository(KioskActivity instance, AudioRepository audioRepository) {
        instance.audioRepository = audioRepository;
    }
}
