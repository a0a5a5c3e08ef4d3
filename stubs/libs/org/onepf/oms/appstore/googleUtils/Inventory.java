// Stand-in for OpenIAB's googleUtils Inventory: the purchases owned.
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
  private final List<Purchase> purchases = new ArrayList<>();

  public void addPurchase(Purchase purchase) {
    purchases.add(purchase);
  }

  public List<Purchase> getAllPurchases() {
    return new ArrayList<>(purchases);
  }
}
