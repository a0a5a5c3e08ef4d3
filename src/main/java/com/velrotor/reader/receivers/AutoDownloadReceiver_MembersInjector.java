/*
 * Sets the two package-private dependency fields of an AutoDownloadReceiver, taking a value from
 * each Provider on every injectMembers call. The static inject methods let each field be assigned
 * on its own.
 */
package com.velrotor.reader.receivers;

import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.repository.KioskRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AutoDownloadReceiver_MembersInjector implements MembersInjector<AutoDownloadReceiver> {
    private final Provider<KioskRepository> kioskRepositoryProvider;
    private final Provider<AuthenticateManager> authenticateManagerProvider;

    public AutoDownloadReceiver_MembersInjector(Provider<KioskRepository> kioskRepositoryProvider, Provider<AuthenticateManager> authenticateManagerProvider) {
        this.kioskRepositoryProvider = kioskRepositoryProvider;
        this.authenticateManagerProvider = authenticateManagerProvider;
    }

    @Override
    public void injectMembers(AutoDownloadReceiver instance) {
        // Each provider's get is called once per injection, so whether receivers share instances
        // depends on the providers.
        injectKioskRepository(instance, kioskRepositoryProvider.get());
        injectAuthenticateManager(instance, authenticateManagerProvider.get());
    }

    public static void injectKioskRepository(AutoDownloadReceiver instance, KioskRepository kioskRepository) {
        instance.kioskRepository = kioskRepository;
    }

    public static void injectAuthenticateManager(AutoDownloadReceiver instance, AuthenticateManager authenticateManager) {
        instance.authenticateManager = authenticateManager;
    }
}
