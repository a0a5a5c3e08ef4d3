// Stand-in for OpenIAB's OpenIabHelper (org.onepf:openiab is not served). It is a billing stand-in that
// answers UNPAID: setup succeeds, the inventory holds no purchase, a purchase flow ends cancelled and a
// consume fails (item not owned). Store keys are accepted and ignored; nothing is verified. Only a test's
// own call to setTestPurchase gives it a purchase to own. Results come on the main looper.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpenIabHelper {
  public static class Options {
    private final List<String> availableStoreNames;

    private Options(List<String> availableStoreNames) {
      this.availableStoreNames = availableStoreNames;
    }

    public static class Builder {
      private final List<String> availableStoreNames = new ArrayList<>();

      /**
       * Ignored; no purchase is verified.
       */
      public Builder setVerifyMode(int verifyMode) {
        return this;
      }

      /**
       * Ignored; no store is searched.
       */
      public Builder setStoreSearchStrategy(int storeSearchStrategy) {
        return this;
      }

      public Builder addStoreKey(String storeName, String publicKey) {
        return this;
      }

      public Builder addAvailableStoreNames(String... storeNames) {
        availableStoreNames.addAll(Arrays.asList(storeNames));
        return this;
      }

      public Options build() {
        return new Options(new ArrayList<>(availableStoreNames));
      }
    }
  }

  private static Purchase testPurchase;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Options options;
  private boolean setupDone;
  private boolean disposed;

  public OpenIabHelper(Context context, Options options) {
    this.options = options;
  }

  /**
   * Test-only: makes every helper own this purchase (null: none again) until it is consumed.
   * Never call it from the app, its settings or its start.
   */
  @VisibleForTesting
  public static synchronized void setTestPurchase(Purchase purchase) {
    testPurchase = purchase;
  }

  private static synchronized Purchase ownedPurchase() {
    return testPurchase;
  }

  public static void enableDebugLogging(boolean enabled) {}

  public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
    checkNotDisposed();
    post(() -> {
      setupDone = true;
      listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    });
  }

  public String getConnectedAppstoreName() {
    // Unlike OpenIAB, no store is searched: the first listed name is returned once setup has run.
    return setupDone && !options.availableStoreNames.isEmpty() ? options.availableStoreNames.get(0) : null;
  }

  public void queryInventoryAsync(boolean querySkuDetails, IabHelper.QueryInventoryFinishedListener listener) {
    checkNotDisposed();
    post(() -> {
      Inventory inventory = new Inventory();
      Purchase owned = ownedPurchase();
      if (owned != null) inventory.addPurchase(owned);
      listener.onQueryInventoryFinished(
          new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    });
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
      IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
    checkNotDisposed();
    post(() -> {
      Purchase owned = ownedPurchase();
      if (owned != null && owned.getSku().equals(sku)) {
        listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), owned);
      } else {
        listener.onIabPurchaseFinished(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled."), null);
      }
    });
  }

  public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
    checkNotDisposed();
    post(() -> {
      boolean owned;
      synchronized (OpenIabHelper.class) {
        // Matched by identity with the test purchase, not by token as a store would.
        owned = purchase != null && purchase == testPurchase;
        if (owned) testPurchase = null;
      }
      listener.onConsumeFinished(purchase, owned
          ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
          : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    });
  }

  public void dispose() {
    disposed = true;
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
  }

  private void post(Runnable runnable) {
    handler.post(runnable);
  }
}
