/*
 * Dagger member injector that sets a VersionActivity's appResources field from its AppResources
 * provider when injectMembers is called.
 */
package com.velrotor.reader;

import com.velrotor.reader.base.AppResources;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VersionActivity_MembersInjector implements MembersInjector<VersionActivity> {
    private final Provider<AppResources> appResourcesProvider;

    public VersionActivity_MembersInjector(Provider<AppResources> appResourcesProvider) {
        this.appResourcesProvider = appResourcesProvider;
    }

    @Override
    public void injectMembers(VersionActivity instance) {
        injectAppResources(instance, appResourcesProvider.get());
    }

    /**
     * Can also be called directly with an AppResources instance the caller already holds.
     */
    public static void injectAppResources(VersionActivity instance, AppResources appResources) {
        instance.appResources = appResources;
    }
}
