// Stand-in for Fabric's Kit (Fabric/Crashlytics are shut down and not served).
package io.fabric.sdk.android;

public abstract class Kit {}
