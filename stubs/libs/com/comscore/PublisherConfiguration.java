// Stand-in for comScore 5.x's PublisherConfiguration (5.x is not served): keeps what the builder is given.
package com.comscore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PublisherConfiguration {
  private final String publisherId;
  private final String publisherSecret;
  private final String applicationName;
  private final String applicationVersion;
  private final Map<String, String> persistentLabels;
  private final boolean keepAliveMeasurement;
  private final boolean secureTransmission;

  private PublisherConfiguration(Builder builder) {
    publisherId = builder.publisherId;
    publisherSecret = builder.publisherSecret;
    applicationName = builder.applicationName;
    applicationVersion = builder.applicationVersion;
    persistentLabels = new HashMap<>(builder.persistentLabels);
    keepAliveMeasurement = builder.keepAliveMeasurement;
    secureTransmission = builder.secureTransmission;
  }

  public String getPublisherId() {
    return publisherId;
  }

  public String getPublisherSecret() {
    return publisherSecret;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getApplicationVersion() {
    return applicationVersion;
  }

  public Map<String, String> getPersistentLabels() {
    return Collections.unmodifiableMap(persistentLabels);
  }

  public static class Builder {
    private String publisherId;
    private String publisherSecret;
    private String applicationName;
    private String applicationVersion;
    private Map<String, String> persistentLabels = new HashMap<>();
    private boolean keepAliveMeasurement;
    private boolean secureTransmission;

    public Builder publisherId(String publisherId) {
      this.publisherId = publisherId;
      return this;
    }

    public Builder publisherSecret(String publisherSecret) {
      this.publisherSecret = publisherSecret;
      return this;
    }

    public Builder applicationName(String applicationName) {
      this.applicationName = applicationName;
      return this;
    }

    public Builder applicationVersion(String applicationVersion) {
      this.applicationVersion = applicationVersion;
      return this;
    }

    public Builder persistentLabels(Map<String, String> persistentLabels) {
      this.persistentLabels = new HashMap<>(persistentLabels);
      return this;
    }

    public Builder keepAliveMeasurement(boolean keepAliveMeasurement) {
      this.keepAliveMeasurement = keepAliveMeasurement;
      return this;
    }

    public Builder secureTransmission(boolean secureTransmission) {
      this.secureTransmission = secureTransmission;
      return this;
    }

    public PublisherConfiguration build() {
      return new PublisherConfiguration(this);
    }
  }
}
