// Stand-in for Google Tag Manager's Container: keeps its id and the function-call macro callbacks
// registered on it.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class Container {
  public interface FunctionCallMacroCallback {
    Object getValue(String functionName, Map<String, Object> parameters);
  }

  private final String containerId;
  private final Map<String, FunctionCallMacroCallback> macroCallbacks = new HashMap<>();

  Container(String containerId) {
    this.containerId = containerId;
  }

  public String getContainerId() {
    return containerId;
  }

  public synchronized void registerFunctionCallMacroCallback(String customMacroName,
      FunctionCallMacroCallback customMacroCallback) {
    // Stored only; unlike Tag Manager, never called.
    macroCallbacks.put(customMacroName, customMacroCallback);
  }
}
