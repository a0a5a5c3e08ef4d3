/*
 * Helpers for refreshing templates: one clears the two disk-backed HTML caches, and the other asks
 * a server where the current package for a catalog lives. fetchTemplatePackageInfo fills a URL
 * template from resources with the engine version, the catalog's customer and folder, and the
 * display's pixel size and density. It then runs a request, reads zip_url and hash from the JSON
 * reply, and returns them as a TemplatePackageInfo.
 */
@file:JvmName("UpdateTemplatePackage")

package com.velrotor.reader.utilities.network

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.network.OkHttpFactory
import com.velrotor.reader.base.network.URLHelper
import com.velrotor.reader.base.network.bodyAsString
import com.velrotor.reader.base.network.executeRequest
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.Replace
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.base.utils.storage.HtmlCache
import com.velrotor.reader.model.content.Catalog

import org.json.JSONException
import org.json.JSONObject

fun clearHtmlCaches() {
  // Each cache is built with disk caching enabled and initialized before clearCache is called on
  // it.
  HtmlCache(HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_spread_html").also { it.diskCacheEnabled = true }).also {
    it.initDiskCache()
    it.clearCache()
  }
  HtmlCache(HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html").also { it.diskCacheEnabled = true }).also {
    it.initDiskCache()
    it.clearCache()
  }
}

fun fetchTemplatePackageInfo(catalog: Catalog): TemplatePackageInfo {
  val volatileResources: VolatileResources = Application.getVolatileResources()
  var templatePackageUrl = volatileResources.getString(R.string.url_template_package_provide)
  if (volatileResources.getBoolean(R.bool.dynamic_stage_server)) {
    templatePackageUrl = templatePackageUrl.replace(Regex("device.publisher.example"), "device-stage.publisher.example")
  }

  val metrics = DisplayMetrics()
  val size = Point()
  val wm = Application.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
  val disp = wm.defaultDisplay
  // From API 17, getRealSize reports the full physical display without subtracting system
  // decorations; older releases fall back to getSize.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    disp.getRealSize(size)
  } else {
    disp.getSize(size)
  }
  disp.getMetrics(metrics)

  val replace = Replace.of(templatePackageUrl)
  replace.put("ENGINE_VERSION", volatileResources.getInteger(R.integer.dynamic_engine_version))
  replace.put("CUSTOMER", catalog.customer)
  replace.put("FOLDER", catalog.folderID)
  replace.put("WIDTH_PX", size.x)
  replace.put("HEIGHT_PX", size.y)
  replace.put("DENSITY_DPI", metrics.densityDpi)
  URLHelper.addCommonParameters(replace)
  val url: String = replace.getResult().toString()

  Logging.debug(UpdateTemplatePackageTask::class.java, "Template package provide url: $url")

  // Blocks the calling thread until the response body has been read into a string.
  val response: String = bodyAsString(executeRequest(OkHttpFactory.client, url, false))
  try {
    val jsonObject = JSONObject(response)
    val t = jsonObject.toString()
    Logging.debug(UpdateTemplatePackageTask::class.java, "Template package response: $t")
    // A missing key yields an empty string. That is the same value returned when the body is not
    // valid JSON, so callers get an empty url or hash rather than an exception.
    val zipUrl: String = jsonObject.optString("zip_url", "")
    val hash: String = jsonObject.optString("hash", "")
    return TemplatePackageInfo(zipUrl, hash)
  } catch (e: JSONException) {
    Logging.exception(e, UpdateTemplatePackageTask::class.java)
    Logging.error(UpdateTemplatePackageTask::class.java, "JSON data was : $response")
    return TemplatePackageInfo("", "")
  }
}
