// Stand-in for comScore 5.x's Configuration: keeps the publisher configurations and whether it is enabled.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
  private final List<PublisherConfiguration> clients = new ArrayList<>();
  private boolean enabled = true;

  Configuration() {}

  public synchronized void addClient(PublisherConfiguration configuration) {
    clients.add(configuration);
  }

  public synchronized PublisherConfiguration getPublisherConfiguration(String publisherId) {
    for (PublisherConfiguration client : clients) {
      if (client.getPublisherId() != null && client.getPublisherId().equals(publisherId)) return client;
    }
    return null;
  }

  /**
   * Only clears a flag; comScore stops all measurement.
   */
  public synchronized void disable() {
    enabled = false;
  }

  public synchronized boolean isEnabled() {
    return enabled;
  }
}
