// Stand-in for Google Ad Manager's PublisherAdRequest: keeps the network extras bundles (e.g. npa=1).
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class PublisherAdRequest {
  private final Map<String, Bundle> extras;

  PublisherAdRequest(Map<String, Bundle> extras) {
    this.extras = extras;
  }

  public Bundle getNetworkExtrasBundle(Class<?> adapter) {
    return extras.get(adapter.getName());
  }

  public static final class Builder {
    private final Map<String, Bundle> extras = new HashMap<>();

    public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
      extras.put(adapter.getName(), bundle);
      return this;
    }

    public PublisherAdRequest build() {
      return new PublisherAdRequest(new HashMap<>(extras));
    }
  }
}
