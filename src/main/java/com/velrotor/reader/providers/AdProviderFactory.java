package com.velrotor.reader.providers;

/**
 * The optional ad SDK integrations: their provider classes are only there when the SDK is bundled.
 */
public final class AdProviderFactory {

  private AdProviderFactory() {
  }

  /**
   * The class is looked up by name, so this compiles without the SDK. It throws
   * ClassNotFoundException when the SDK is not bundled.
   */
  public static Class<?> getCxenseProviderClass() throws ClassNotFoundException {
    return Class.forName("com.velrotor.reader.providers.CxenseAdProvider");
  }

  public static Class<?> getAdtechProviderClass() throws ClassNotFoundException {
    return Class.forName("com.velrotor.reader.providers.AdtechAdProvider");
  }
}
