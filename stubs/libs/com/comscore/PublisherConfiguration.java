// Stand-in for comScore 5.x's PublisherConfiguration (5.x is not served): keeps the publisher id, by which
// Configuration finds it; the builder takes the other settings the app gives and nothing reads them.
package com.comscore;

import java.util.Map;

public class PublisherConfiguration {
  private final String publisherId;

  private PublisherConfiguration(Builder builder) {
    publisherId = builder.publisherId;
  }

  public String getPublisherId() {
    return publisherId;
  }

  public static class Builder {
    private String publisherId;

    public Builder publisherId(String publisherId) {
      this.publisherId = publisherId;
      return this;
    }

    /**
     * This and the setters below ignore their argument; comScore's builder keeps each setting.
     */
    public Builder publisherSecret(String publisherSecret) {
      return this;
    }

    public Builder applicationName(String applicationName) {
      return this;
    }

    public Builder applicationVersion(String applicationVersion) {
      return this;
    }

    public Builder persistentLabels(Map<String, String> persistentLabels) {
      return this;
    }

    public Builder keepAliveMeasurement(boolean keepAliveMeasurement) {
      return this;
    }

    public Builder secureTransmission(boolean secureTransmission) {
      return this;
    }

    public PublisherConfiguration build() {
      return new PublisherConfiguration(this);
    }
  }
}
