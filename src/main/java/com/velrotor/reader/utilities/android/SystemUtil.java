package com.velrotor.reader.utilities.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.velrotor.reader.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Facts about the device the app runs on.
 */
public final class SystemUtil {

  private SystemUtil() {
  }

  /** The size in bytes of the object serialized, or -1 when it can't be serialized. */
  public static int getSerializedSize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    } catch (IOException e) {
      // An object that can't be serialized throws NotSerializableException, an IOException, so it
      // yields -1.
      return -1;
    }
    // Includes the 4-byte serialization stream header, so the size is a little over the object's
    // own data.
    return bytes.size();
  }

  /** Whether the screen that opened a publication should close, to free memory. */
  public static boolean shouldFinishActivity() {
    return isLowMemoryDevice();
  }

  public static boolean supportsHardwareClipPath() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  public static boolean isLowMemoryDevice() {
    ActivityManager manager = (ActivityManager) Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    // Less than 64 MB of heap per app counts as low memory, as does the system's low-RAM flag;
    // without the service, false.
    return manager != null && (manager.isLowRamDevice() || manager.getMemoryClass() < 64);
  }
}
