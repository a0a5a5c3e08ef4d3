// Stand-in for ExoPlayer 2.9's Util: the helpers the app calls.
package com.google.android.exoplayer2.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.nio.charset.StandardCharsets;

public final class Util {
  private Util() {}

  public static ComponentName startForegroundService(Context context, Intent intent) {
    return Build.VERSION.SDK_INT >= 26 ? context.startForegroundService(intent) : context.startService(intent);
  }

  public static byte[] getUtf8Bytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public static String fromUtf8Bytes(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
