package com.velrotor.reader;

import com.velrotor.reader.base.AppResources;

import dagger.MembersInjector;

public final class VersionActivity_MembersInjector implements MembersInjector<VersionActivity> {
    public static void injectAppResources(VersionActivity instance, AppResources appResources) {
        instance.appResources = appResources;
    }
}
