package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.model.network.TeaserRepository;

import dagger.MembersInjector;

public final class KioskContentFragment_MembersInjector implements MembersInjector<KioskContentFragment> {

    public static void injectTeaserRepository(KioskContentFragment instance, TeaserRepository teaserRepository) {
        instance.teaserRepository = teaserRepository;
    }
}
