// Stand-in for OpenIAB's googleUtils Purchase: read from a store's purchase JSON. Nothing is verified.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  private final String itemType;
  private final String orderId;
  private final String sku;
  private final long purchaseTime;
  private final int purchaseState;
  private final String originalJson;
  private final String appstoreName;
  private String developerPayload;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature, String appstoreName)
      throws JSONException {
    JSONObject json = new JSONObject(jsonPurchaseInfo);
    this.itemType = itemType;
    this.orderId = json.optString("orderId");
    this.sku = json.optString("productId");
    this.purchaseTime = json.optLong("purchaseTime");
    this.purchaseState = json.optInt("purchaseState");
    this.developerPayload = json.optString("developerPayload", null);
    this.originalJson = jsonPurchaseInfo;
    this.appstoreName = appstoreName;
  }

  public String getItemType() {
    return itemType;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getSku() {
    return sku;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public void setDeveloperPayload(String developerPayload) {
    this.developerPayload = developerPayload;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  @Override
  public String toString() {
    return "PurchaseInfo(type:" + itemType + "," + appstoreName + "):" + originalJson;
  }
}
