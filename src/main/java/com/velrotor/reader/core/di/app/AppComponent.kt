/*
 * Declares the application-wide Dagger graph built from AppModule and NetworkModule. Callers get
 * the built component, then either read the exposed objects directly or call the matching inject
 * overload so Dagger fills that class's @Inject members. The Application must be bound through the
 * builder before build, because AppModule providers take it as a parameter.
 */
package com.velrotor.reader.core.di.app

import android.app.Application
import com.velrotor.reader.SplashScreenActivity
import com.velrotor.reader.VersionActivity
import com.velrotor.reader.audio.ui.KioskAudioFragment
import com.velrotor.reader.audio.ui.player.AudioPlayerUIBottomSheet
import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.audio.utils.AudioStreamingService
import com.velrotor.reader.core.authenticate.AuthenticateManager
import com.velrotor.reader.core.di.factory.ViewModelFactory
import com.velrotor.reader.core.di.network.NetworkModule
import com.velrotor.reader.model.network.DownloadJobService
import com.velrotor.reader.receivers.AutoDownloadReceiver
import com.velrotor.reader.repository.KioskRepository
import com.velrotor.reader.ui.BuyFragment
import com.velrotor.reader.ui.KioskActivity
import com.velrotor.reader.ui.LoginBuyActivity
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, NetworkModule::class])

interface AppComponent {
    /**
     * These properties let code that does not use member injection pull objects straight from the
     * graph.
     */
    val kioskRepository: KioskRepository
    val authenticateManager: AuthenticateManager
    val viewModelFactory: ViewModelFactory
    val audioPlayerHelper: AudioPlayerHelper

    /**
     * Each overload injects members of exactly the declared type, so every new class that needs
     * injection needs its own overload here.
     */
    fun inject(activity: SplashScreenActivity)
    fun inject(activity: VersionActivity)
    fun inject(activity: KioskActivity)
    fun inject(activity: LoginBuyActivity)
    fun inject(fragment: BuyFragment)
    fun inject(fragment: KioskContentFragment)
    fun inject(fragment: KioskGridFragment)
    fun inject(service: DownloadJobService)
    fun inject(receiver: AutoDownloadReceiver)
    // audio injects
    fun inject(bottomSheet: AudioPlayerUIBottomSheet)
    fun inject(service: AudioStreamingService)
    fun inject(fragment: KioskAudioFragment)

    /**
     * Dagger checks at build that setApplication was called and throws if it was not.
     */
    @Component.Builder
    interface Builder {
        fun build(): AppComponent
        @BindsInstance
        fun setApplication(application: Application): Builder
    }
}
