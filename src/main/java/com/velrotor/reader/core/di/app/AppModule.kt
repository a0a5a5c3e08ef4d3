/*
 * Supplies the app-level objects of the graph: resources, preferences, authentication and audio
 * playback, each cached per component through @Singleton. AppResources depends on
 * VolatileResources, and AudioPlayerManager takes the authentication manager, the helper provided
 * below and the repository from the graph, so Dagger builds those first.
 */
package com.velrotor.reader.core.di.app

import android.app.Application
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velrotor.reader.audio.utils.AudioPlayerHelper
import com.velrotor.reader.audio.utils.AudioPlayerManager
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.preferences.AppPrefs
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.core.authenticate.AuthenticateManager
import com.velrotor.reader.core.authenticate.AuthenticateResponseJson
import com.velrotor.reader.repository.KioskRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule {
    @Provides
    @Singleton
    fun provideVolatileResources(app: Application) = VolatileResources(app.applicationContext)

    @Provides
    @Singleton
    fun provideAuthenticateManager(): AuthenticateManager {
        // This Moshi instance is separate from the network one and has only the reflective Kotlin
        // factory, so the network module's custom parser plays no part in decoding
        // AuthenticateResponseJson.
        val adapter: JsonAdapter<AuthenticateResponseJson> = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(AuthenticateResponseJson::class.java);
        return AuthenticateManager(adapter)
    }

    @Provides
    @Singleton
    fun provideAppPrefs(): AppPrefs = AppPrefs.getInstance()

    @Provides
    @Singleton
    fun provideAppResources(app: Application, vlRes: VolatileResources) = AppResources(app.applicationContext,vlRes)

    @Provides
    @Singleton
    fun provideAudioPlayerManager(
        authenticateManager: AuthenticateManager,
        audioPlayerHelper: AudioPlayerHelper,
        kioskRepository: KioskRepository
    ): AudioPlayerManager {
        // The helper passed here is the same scoped instance the component exposes as
        // audioPlayerHelper.
        return AudioPlayerManager(authenticateManager, audioPlayerHelper,kioskRepository)
    }

    @Provides
    @Singleton
    fun provideAudioPlayerHelper(): AudioPlayerHelper {
        return AudioPlayerHelper()
    }

}
