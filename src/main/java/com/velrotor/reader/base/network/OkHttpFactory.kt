package com.velrotor.reader.base.network

import com.velrotor.reader.Application
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP clients, with a disk cache so that requests can ask for cached answers.
 */
object OkHttpFactory {
    /** The one cache of the "http" folder, shared by every client made here (two caches on a folder clash). */
    private val cache: Cache by lazy { Cache(File(Application.getAppContext().cacheDir, "http"), 20L * 1024 * 1024) }

    /**
     * The shared client for ordinary calls. createClient builds separate clients, each still on
     * the single cache so that they don't clash.
     */
    val client: OkHttpClient by lazy { createClient() }

    fun createClient(): OkHttpClient = OkHttpClient.Builder()
        .cache(cache)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
