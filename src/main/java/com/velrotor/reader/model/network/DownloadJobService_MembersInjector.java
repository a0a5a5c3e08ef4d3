/*
 * Fills the kioskRepository and authenticateManager fields of a DownloadJobService from two
 * providers. injectMembers asks each provider in that order and assigns the result; the static
 * methods set a single field from an instance the caller already has.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.repository.KioskRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadJobService_MembersInjector implements MembersInjector<DownloadJobService> {
    private final Provider<KioskRepository> kioskRepositoryProvider;
    private final Provider<AuthenticateManager> authenticateManagerProvider;

    public DownloadJobService_MembersInjector(Provider<KioskRepository> kioskRepositoryProvider, Provider<AuthenticateManager> authenticateManagerProvider) {
        this.kioskRepositoryProvider = kioskRepositoryProvider;
        this.authenticateManagerProvider = authenticateManagerProvider;
    }

    @Override
    public void injectMembers(DownloadJobService instance) {
        // Provider.get is called on every injection, so the provider decides whether instances are
        // shared.
        injectKioskRepository(instance, kioskRepositoryProvider.get());
        injectAuthenticateManager(instance, authenticateManagerProvider.get());
    }

    public static void injectKioskRepository(DownloadJobService instance, KioskRepository kioskRepository) {
        instance.kioskRepository = kioskRepository;
    }

    public static void injectAuthenticateManager(DownloadJobService instance, AuthenticateManager authenticateManager) {
        instance.authenticateManager = authenticateManager;
    }
}
