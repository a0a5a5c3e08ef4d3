/*
 * Lazily creates one download cache and one ExoPlayer download manager for audio and reuses them,
 * and builds the OkHttp client that downloads go through. getDownloadManager calls
 * getDownloadCache and getAudioHttpClient, so the manager writes into the same cache instance that
 * getDownloadCache returns. Media goes under the app's external files directory in
 * "audio_downloads", and action records go in "download_actions".
 */
package com.velrotor.reader.audio.utils

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.velrotor.reader.Application
import com.velrotor.reader.base.network.OkHttpFactory
import com.velrotor.reader.base.utils.User

import java.io.File

import okhttp3.OkHttpClient

object AudioUtils {

  private var downloadManager: DownloadManager? = null
  private var downloadCache: Cache? = null

  @JvmStatic
  fun getDownloadCache(): Cache {
    if (downloadCache == null) {
      val downloadDirectory = File(Application.getAppContext().getExternalFilesDir(null), "audio_downloads")
      // NoOpCacheEvictor never evicts, so downloaded audio stays in the cache until it is removed
      // explicitly.
      downloadCache = SimpleCache(downloadDirectory, NoOpCacheEvictor())
    }
    return downloadCache!!
  }

  fun getAudioHttpClient(): OkHttpClient {
    // newBuilder keeps the shared client's settings and only adds the interceptor below.
    return OkHttpFactory.client
        .newBuilder()
        .addNetworkInterceptor { chain ->
            val request = chain.request()
            // Substitute the user's value for the placeholder in the URL
            if (request.url().toString().contains("SECRET")) {
              // The placeholder is swapped for the current user token when each request is sent.
              // For example, a stored URL ".../SECRET/a.mp3" is sent with the token in that path
              // segment.
              val newUrl = request.url().toString().replace("SECRET", User.getUserToken())
              val newRequest = request.newBuilder()
                  .url(newUrl).build()
              chain.proceed(newRequest)
            } else {
              chain.proceed(request)
            }
        }.build()
  }

  fun getDownloadManager(): DownloadManager {
    if (downloadManager == null) {
      val context = Application.getAppContext()
      val downloadDirectory = File(context.getExternalFilesDir(null), "download_actions")
      // DefaultDataSourceFactory delegates http(s) reads to the OkHttp source, which has no
      // transfer listener.
      val dataSourceFactory = DefaultDataSourceFactory(context, OkHttpDataSourceFactory(getAudioHttpClient(), null))
      downloadManager = DownloadManager(getDownloadCache(),
          dataSourceFactory,
          downloadDirectory,
          com.google.android.exoplayer2.offline.ProgressiveDownloadAction.DESERIALIZER)
    }
    return downloadManager!!
  }
}
