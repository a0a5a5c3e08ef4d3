/*
 * Builds the HTTP stack for the content API. One shared OkHttpClient feeds a Retrofit builder that
 * is set up with interceptors, Moshi conversion and RxJava 2 call adapting, and ContentApi is
 * created from that builder. Data flows from provideOkHttpClient through provideRetrofitBuilder to
 * provideContentApi. Each of these is singleton-scoped, so one mutable Retrofit.Builder is shared
 * by everything that injects it.
 */
package com.velrotor.reader.core.di.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.R
import com.velrotor.reader.base.model.json.HybridSectionFrontPageParser
import com.velrotor.reader.base.network.OkHttpFactory
import com.velrotor.reader.base.network.RetrofitFactory
import com.velrotor.reader.base.network.api.ContentApi
import com.velrotor.reader.base.preferences.AppPrefs
import com.velrotor.reader.model.database.DatabaseHelper
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
class NetworkModule {

    /**
     * Unscoped, so getInstance is called again for every injection.
     */
    @Provides
    fun provideDatabaseHelper() = DatabaseHelper.getInstance()


    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        return OkHttpFactory.createClient()
    }

    @Provides
    @Singleton
    fun provideRetrofitBuilder(okHttpClient: OkHttpClient, appRes: AppResources, appPrefs: AppPrefs): Retrofit.Builder {

        // newBuilder copies the base client's settings, so the shared OkHttpClient itself gets
        // none of the interceptors added below.
        val httpClient = okHttpClient.newBuilder()
        // Application interceptors run in the order they are added, so a request passes through
        // the common, resources, extra and then prefs interceptors.
        httpClient.addInterceptor(RetrofitFactory.commonInterceptor())
        httpClient.addInterceptor(RetrofitFactory.resourcesInterceptor(appRes))
        httpClient.addInterceptor(RetrofitFactory.extraInterceptor())
        httpClient.addInterceptor(RetrofitFactory.prefsInterceptor(appPrefs))
        val client = httpClient.build()
        val moshiBuilder = Moshi.Builder()
        // Moshi consults factories added earlier first, so HybridSectionFrontPageParser takes
        // precedence over the reflective Kotlin factory for the types it handles.
        moshiBuilder.add(HybridSectionFrontPageParser())
        moshiBuilder.add(KotlinJsonAdapterFactory())

        val moshi = moshiBuilder.build()
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.client(client)
        retrofitBuilder.addConverterFactory(MoshiConverterFactory.create(moshi))
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return retrofitBuilder

    }

    @Provides
    @Singleton
    fun provideContentApi(retrofit: Retrofit.Builder, appRes: AppResources): ContentApi {
        // Setting the base URL changes the shared singleton builder, not a copy of it.
        retrofit.baseUrl(appRes.getString(R.string.url_content_base))
        return retrofit.build().create(ContentApi::class.java)
    }
}
