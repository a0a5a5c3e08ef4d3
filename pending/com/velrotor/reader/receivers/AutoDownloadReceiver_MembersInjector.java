package com.velrotor.reader.receivers;

import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.repository.KioskRepository;

import dagger.MembersInjector;

public final class AutoDownloadReceiver_MembersInjector implements MembersInjector<AutoDownloadReceiver> {
    public static void injectKioskRepository(AutoDownloadReceiver instance, KioskRepository kioskRepository) {
        instance.kioskRepository = kioskRepository;
    }

    public static void injectAuthenticateManager(AutoDownloadReceiver instance, AuthenticateManager authenticateManager) {
        instance.authenticateManager = authenticateManager;
    }
}
