package com.velrotor.reader;

import com.velrotor.reader.base.AppResources;

import d.b_2;

public final class VersionActivity_MembersInjector implements b_2<VersionActivity> {
    public static void injectAppResources(VersionActivity instance, AppResources appResources) {
        instance.appResources = appResources;
    }
}
