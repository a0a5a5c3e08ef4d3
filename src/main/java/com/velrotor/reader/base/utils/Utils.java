package com.velrotor.reader.base.utils;

import java.io.Closeable;
import java.io.IOException;

public final class Utils {
  private Utils() {
  }

  /** Closes a stream or response, if any, ignoring errors. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException | RuntimeException e) {
        L.debug("Utils", "close failed: " + e);
      }
    }
  }
}
