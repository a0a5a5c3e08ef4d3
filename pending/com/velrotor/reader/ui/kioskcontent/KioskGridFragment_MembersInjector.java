package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.repository.KioskRepository;

import dagger.MembersInjector;

public final class KioskGridFragment_MembersInjector implements MembersInjector<KioskGridFragment> {

  public static void injectKioskRepository(KioskGridFragment instance,
      KioskRepository kioskRepository) {
    instance.kioskRepository = kioskRepository;
  }
}
