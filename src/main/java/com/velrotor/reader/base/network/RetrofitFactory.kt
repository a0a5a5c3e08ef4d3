package com.velrotor.reader.base.network

import android.os.Build
import com.velrotor.reader.R
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.preferences.AppPrefs
import okhttp3.HttpUrl
import okhttp3.Interceptor

/**
 * Interceptors of the content API client (Retrofit): the query parameters and headers every call carries.
 */
object RetrofitFactory {
    /**
     * setQueryParameter replaces an existing value, so a parameter already in the URL is
     * overwritten, not doubled. The parameters are computed again for each call.
     */
    private fun addQuery(parameters: () -> Map<String, String>) = Interceptor { chain ->
        val url: HttpUrl.Builder = chain.request().url().newBuilder()
        parameters().forEach { (name, value) -> url.setQueryParameter(name, value) }
        chain.proceed(chain.request().newBuilder().url(url.build()).build())
    }

    /** The app and device identity ([URLHelper.getCommonParameters]). */
    fun commonInterceptor(): Interceptor =
        addQuery { URLHelper.getCommonParameters().mapKeys { it.key.lowercase() } }

    /** The publisher prefix, and the phone edition when the app shows it. */
    fun resourcesInterceptor(appResources: AppResources): Interceptor = addQuery {
        // Read on every request, so a changed setting applies from the next call on.
        val parameters = mutableMapOf("prefix" to appResources.getConfigString(R.string.customer_prefix))
        if (appResources.isMobileEdition) {
            parameters["edition"] = "phone"
        }
        parameters
    }

    /** A User-Agent naming the app and the device. */
    fun extraInterceptor(): Interceptor = Interceptor { chain ->
        val common = URLHelper.getCommonParameters()
        // Uses the upper-case keys of the common map. header() replaces any User-Agent the request
        // already had.
        val agent = "${common["APP"]}/${common["APP_VERSION"]} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        chain.proceed(chain.request().newBuilder().header("User-Agent", agent).build())
    }

    /** The session of the logged-in user, so that the server can tell which issues they may read. */
    fun prefsInterceptor(appPrefs: AppPrefs): Interceptor =
        addQuery { appPrefs.sessionKey.takeIf { it.isNotEmpty() }?.let { mapOf("session" to it) } ?: emptyMap() }
}
