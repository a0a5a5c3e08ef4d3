package com.velrotor.reader.ui;

import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.model.network.TeaserRepository;

import dagger.MembersInjector;

/**
 * Injects the dependencies required by Kiosk Activity.
 */
public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {


    public static void injectTeaserRepository(KioskActivity instance, TeaserRepository teaserRepository) {
        instance.teaserRepository = teaserRepository;
    }

    public static void injectAudioRepository(KioskActivity instance, AudioRepository audioRepository) {
        instance.audioRepository = audioRepository;
    }
}
