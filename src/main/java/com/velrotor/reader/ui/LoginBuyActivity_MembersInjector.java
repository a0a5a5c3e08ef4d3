/*
 * Dagger members injector for LoginBuyActivity: injectMembers takes one AuthenticateManager from
 * the provider on each call and writes it into the activity's authenticateManager field through
 * the static injectAuthenticateManager, which can also be called directly with an instance already
 * at hand.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.core.authenticate.AuthenticateManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginBuyActivity_MembersInjector implements MembersInjector<LoginBuyActivity> {
    private final Provider<AuthenticateManager> authenticateManagerProvider;

    public LoginBuyActivity_MembersInjector(Provider<AuthenticateManager> authenticateManagerProvider) {
        this.authenticateManagerProvider = authenticateManagerProvider;
    }

    @Override
    public void injectMembers(LoginBuyActivity instance) {
        injectAuthenticateManager(instance, authenticateManagerProvider.get());
    }

    public static void injectAuthenticateManager(LoginBuyActivity instance, AuthenticateManager authenticateManager) {
        instance.authenticateManager = authenticateManager;
    }
}
