package com.velrotor.reader.base.network

import com.velrotor.reader.base.exception.HttpException
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * GETs the URL; without [useCache] the answer comes from the server, not the cache.
 * Throws [HttpException] for a status outside 2xx (the response is closed) and when the server can't be reached.
 */
@Throws(HttpException::class)
fun executeRequest(client: OkHttpClient, url: String, useCache: Boolean): Response {
    val request = Request.Builder().url(url)
    if (!useCache) {
        // FORCE_NETWORK bypasses the cache for this call, but the fresh answer may still be
        // stored.
        request.cacheControl(CacheControl.FORCE_NETWORK)
    }
    val response = try {
        client.newCall(request.build()).execute()
    } catch (e: IOException) {
        throw HttpException(e)
    }
    if (!response.isSuccessful) {
        // Close before throwing: the caller never receives this response, so its connection would
        // otherwise stay held.
        response.close()
        throw HttpException(response.code(), "HTTP ${response.code()} for ${URLHelper.maskForLog(url)}")
    }
    return response
}

/** The response body as text; the response is closed. */
fun bodyAsString(response: Response): String = response.use { it.body()?.string() ?: "" }
