package com.velrotor.reader.base.network;

import android.content.Context;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.exception.HttpException;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.User;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Builds server URLs from the url_* templates and fetches them.
 */
public final class URLHelper {
  private URLHelper() {
  }

  /**
   * Filled by getAppVersion and guarded by its synchronized lock.
   */
  private static String appVersion;

  /**
   * The app and device identity every server call carries, by placeholder name: APP (package), APP_VERSION,
   * PLATFORM ("android") and DEVICE_ID. The query parameter of each is its name in lower case.
   */
  public static Map<String, String> getCommonParameters() {
    Context context = Application.getAppContext();
    // LinkedHashMap keeps the insertion order, so query parameters and placeholders are handled in
    // this order.
    Map<String, String> parameters = new LinkedHashMap<>();
    parameters.put("APP", context.getPackageName());
    parameters.put("APP_VERSION", getAppVersion());
    parameters.put("PLATFORM", "android");
    parameters.put("DEVICE_ID", User.getDeviceId());
    return parameters;
  }

  /** Looked up once: every server call asks for it. */
  private static synchronized String getAppVersion() {
    // A null version name is looked up again on the next call, since null means not yet loaded.
    if (appVersion == null) {
      appVersion = Application.getVersionName();
    }
    return appVersion;
  }

  /** Fills the common placeholders of the template, URL-encoded. */
  public static void addCommonParameters(Replace replace) {
    for (Map.Entry<String, String> parameter : getCommonParameters().entrySet()) {
      // Only the values are encoded. Keys are placeholder names, filled as [APP] or %5BAPP%5D.
      replace.put(parameter.getKey(), Uri.encode(parameter.getValue()));
    }
  }

  /** The URL with its common placeholders filled. */
  public static String prepareUrl(String url) {
    Replace replace = Replace.of(url);
    addCommonParameters(replace);
    return replace.getResult().toString();
  }

  /** The link with "http://" in front when it has no scheme. */
  public static String toAbsoluteUrl(String link) {
    // Null, empty links and links with any scheme (https, mailto) come back unchanged.
    if (link == null || link.isEmpty() || Uri.parse(link).getScheme() != null) {
      return link;
    }
    return "http://" + link;
  }

  public static boolean isValidUrl(String url) {
    return url != null && HttpUrl.parse(url) != null;
  }

  /** The URL with the values of secret parameters (password, e-mail, tokens, keys) replaced by "***", for logs. */
  public static String maskForLog(String url) {
    // Masks any parameter whose name contains one of the words, ignoring case: ?apikey=abc&x=1
    // becomes ?apikey=***&x=1.
    return url == null ? null : url.replaceAll("(?i)([?&][^=&]*(pass|mail|token|secret|key)[^=&]*=)[^&]*", "$1***");
  }

  /** GETs the URL, letting the HTTP cache answer. */
  public static Response getResponse(String url) throws HttpException {
    return getResponse(url, true);
  }

  /** GETs the URL; throws HttpException for a status outside 2xx or an unreachable server. */
  public static Response getResponse(String url, boolean useCache) throws HttpException {
    return RequestsKt.executeRequest(OkHttpFactory.INSTANCE.getClient(), url, useCache);
  }
}
