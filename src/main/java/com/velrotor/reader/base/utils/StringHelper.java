package com.velrotor.reader.base.utils;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;

import java.util.Locale;

public final class StringHelper {
  private StringHelper() {
  }

  public static String join(String[] parts, String separator) {
    return TextUtils.join(separator, parts);
  }

  public static String capitalize(String text) {
    if (TextUtils.isEmpty(text)) {
      return text;
    }
    // Only the first character is upper-cased, in the device locale; the rest stays as given. Null
    // or "" comes back unchanged.
    return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
  }

  /** Trimmed, with every run of white space made one space; "" for null. */
  public static String clean(String text) {
    // For example, "  a\n\t b " becomes "a b".
    return text == null ? "" : text.replaceAll("\\s+", " ").trim();
  }

  /** A resource text shown without its arguments: format specifiers such as %1$s left out. */
  public static String normalize(String text) {
    // For example, "Page %1$s of %2$d" becomes "Page of": the specifiers go first, and then the
    // spaces left behind are cleaned.
    return clean(text == null ? null : text.replaceAll("%(\\d+\\$)?[sd]", ""));
  }

  /** Text as it is indexed for full-text search: markup and entities resolved, lower case. */
  public static String toSearchText(String text) {
    // fromHtml resolves tags and entities such as &amp; before the white space is cleaned and the
    // text lower-cased.
    return text == null ? "" : clean(Html.fromHtml(text).toString()).toLowerCase(Locale.getDefault());
  }

  /** Text as it is shown: soft hyphens left out, white space cleaned. */
  public static String toDisplayText(String text) {
    return clean(text == null ? null : text.replace("\u00AD", ""));
  }

  public static boolean isValidEmail(CharSequence text) {
    return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
  }

  /** The reset-password URL for the e-mail address. */
  public static String formatEmail(String email) {
    Replace replace = Replace.ofResource(R.string.forgotten_password_login_url);
    URLHelper.addCommonParameters(replace);
    // The address is URL-encoded so that characters such as '+' or '@' reach the server as typed.
    replace.put("EMAIL", Uri.encode(email));
    return replace.getResult().toString();
  }

  public static String getLanguage() {
    return Locale.getDefault().getLanguage();
  }

  /** Customers (comma-separated) whose issues the library also shows, from the app configuration. */
  public static String getAdditionalCustomers() {
    // "" when the configuration has no such key.
    return AppConfig.getInstance().getBaseJson().optString("additional_customers", "");
  }
}
