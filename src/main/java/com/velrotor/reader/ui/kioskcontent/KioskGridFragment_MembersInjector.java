/*
 * Dagger members injector for the fragment: injectMembers takes one repository from the provider
 * on each call and passes it to the static helper, which assigns it straight to the public
 * kioskRepository field.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.repository.KioskRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KioskGridFragment_MembersInjector implements MembersInjector<KioskGridFragment> {
  private final Provider<KioskRepository> kioskRepositoryProvider;

  public KioskGridFragment_MembersInjector(Provider<KioskRepository> kioskRepositoryProvider) {
    this.kioskRepositoryProvider = kioskRepositoryProvider;
  }

  @Override
  public void injectMembers(KioskGridFragment instance) {
    injectKioskRepository(instance, kioskRepositoryProvider.get());
  }

  public static void injectKioskRepository(KioskGridFragment instance,
      KioskRepository kioskRepository) {
    instance.kioskRepository = kioskRepository;
  }
}
