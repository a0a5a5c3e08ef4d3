package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.model.network.TeaserRepository;

import d.b_2;

public final class KioskContentFragment_MembersInjector implements b_2<KioskContentFragment> {

    public static void injectTeaserRepository(KioskContentFragment instance, TeaserRepository teaserRepository) {
        instance.teaserRepository = teaserRepository;
    }
}
