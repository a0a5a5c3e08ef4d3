package com.velrotor.reader.receivers;

import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.repository.KioskRepository;

import d.b_2;

public final class AutoDownloadReceiver_MembersInjector implements b_2<AutoDownloadReceiver> {
    public static void injectKioskRepository(AutoDownloadReceiver instance, KioskRepository kioskRepository) {
        instance.kioskRepository = kioskRepository;
    }

    public static void injectAuthenticateManager(AutoDownloadReceiver instance, AuthenticateManager authenticateManager) {
        instance.authenticateManager = authenticateManager;
    }
}
