package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.repository.KioskRepository;

import d.b_2;

public final class KioskGridFragment_MembersInjector implements b_2<KioskGridFragment> {

  public static void injectKioskRepository(KioskGridFragment instance,
      KioskRepository kioskRepository) {
    instance.kioskRepository = kioskRepository;
  }
}
