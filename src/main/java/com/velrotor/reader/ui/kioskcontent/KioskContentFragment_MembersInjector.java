/*
 * Sets KioskContentFragment's teaserRepository field from a provider. injectMembers takes one
 * instance from the provider per call and assigns it through the static injectTeaserRepository,
 * which can also be called directly with a given repository.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.model.network.TeaserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KioskContentFragment_MembersInjector implements MembersInjector<KioskContentFragment> {
    private final Provider<TeaserRepository> teaserRepositoryProvider;

    public KioskContentFragment_MembersInjector(Provider<TeaserRepository> teaserRepositoryProvider) {
        this.teaserRepositoryProvider = teaserRepositoryProvider;
    }

    @Override
    public void injectMembers(KioskContentFragment instance) {
        injectTeaserRepository(instance, teaserRepositoryProvider.get());
    }

    public static void injectTeaserRepository(KioskContentFragment instance, TeaserRepository teaserRepository) {
        instance.teaserRepository = teaserRepository;
    }
}
