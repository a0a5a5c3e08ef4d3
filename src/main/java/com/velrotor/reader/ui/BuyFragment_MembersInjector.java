/*
 * Dagger members injector for BuyFragment. Each injectMembers call takes a KioskRepository from
 * the provider and assigns it straight to the fragment's package-visible field, which is why that
 * field cannot be private.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.repository.KioskRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BuyFragment_MembersInjector implements MembersInjector<BuyFragment> {
    private final Provider<KioskRepository> kioskRepositoryProvider;

    public BuyFragment_MembersInjector(Provider<KioskRepository> kioskRepositoryProvider) {
        this.kioskRepositoryProvider = kioskRepositoryProvider;
    }

    @Override
    public void injectMembers(BuyFragment instance) {
        injectKioskRepository(instance, kioskRepositoryProvider.get());
    }

    public static void injectKioskRepository(BuyFragment instance, KioskRepository kioskRepository) {
        instance.kioskRepository = kioskRepository;
    }
}
