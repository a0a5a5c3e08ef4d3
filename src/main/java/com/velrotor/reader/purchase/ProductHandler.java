/*
 * Registers store purchases with the backend and fetches the product catalog. register starts
 * OpenIabHelper setup, which then queries the inventory. Each subscription or in-app purchase
 * found is posted to an order-update URL on a background AsyncTask. An accepted single-issue
 * purchase is consumed through the helper. The result goes to the listener, and the same call
 * disposes the helper. Disposal sets helper to null, and each IabHelper callback checks for that
 * before continuing. fetchProducts is a separate static call that parses the product list from a
 * JSON endpoint.
 */
package com.velrotor.reader.purchase;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.OkHttpFactory;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.model.content.Product;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.Charsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class ProductHandler {

    private static final String tag = ProductHandler.class.getSimpleName();

    /**
     * Set by each register call; when null, notifyListener only disposes the helper.
     */
    private OnRegistrationFinishedListener listener;
    /**
     * Stored by register; used only to build the payload for purchases from the Amazon store.
     */
    private String customerId;
    private int catalogId;

    /**
     * Non-null only between createHelper and disposal; callbacks treat null as disposed and stop.
     */
    private OpenIabHelper helper;

    //region Convenience methods

    private void disposeHelper() {
        // The null check makes repeated calls harmless.
        L.debug(tag, "Destroying helper.");
        if (helper != null) {
            try {
                // Exceptions from dispose are ignored, and helper is cleared either way.
                helper.dispose();
            } catch (IllegalStateException | IllegalArgumentException e) {
                // Good to go
            }
            helper = null;
        }
    }

    private void finishWithFailure() {
        notifyListener(false);
    }

    //endregion

    //region Listeners and their methods

    /**
     * Gets called when onIabSetupFinished is done. Registers the purchases found in the inventory.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Reached after setup succeeds. Once a purchase has been sent, its result is reported
        // later by the posting or consuming step, not here.
        @Override
        public void onQueryInventoryFinished(IabResult result,  Inventory inventory) {
            L.verbose(tag, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) {
                finishWithFailure();
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                finishWithFailure();
                return;
            }
            L.verbose(tag, "Query inventory was successful.");
            // Also reached for an empty inventory or one holding only other item types.
            if (!registerUnregisteredPurchases(inventory)) {
                L.debug(tag, "No product found to register");
                finishWithFailure();
            }
        }
    };

    /**
     * Called after consuming purchase is done.
     */
    private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            L.debug(tag, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // If we were disposed of in the meantime, quit.
            if (helper == null) { return; }

            // For a consumed single-issue purchase, this result is the overall result the listener
            // receives.
            if (result.isSuccess()) {
                L.debug(tag, "Consumption successful");
            } else {
                L.error(tag, "Error while consuming");
            }
            notifyListener(result.isSuccess());
            L.debug(tag, "End consumption flow.");
        }
    };

    //endregion

    //region Creation

    /**
     * Create setup listener for IabHelper
     */
    protected IabHelper.OnIabSetupFinishedListener createSetupListener() {
        // Setup leads on to the inventory query; a failure at either step reports false and
        // disposes the helper.
        return new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                L.debug(tag, "Setup finished.");

                if (helper == null) { // If we were disposed of in the meantime, quit.
                    finishWithFailure();
                    return;
                }

                if (!result.isSuccess()) { // Oh noes, there was a problem.
                    L.error(tag, "Problem setting up in-app billing: " + result);
                    finishWithFailure();
                    return;
                }

                L.debug(tag, "Setup successful. Querying inventory.");
                // The true argument asks for product details along with the purchases.
                helper.queryInventoryAsync(true, queryInventoryListener);
            }
        };
    }

    /**
     * Create helper instance for IabHelper
     */
    protected void createHelper() {
        // The Google Play key is the string resource that register checks for emptiness; Google
        // Play and Amazon are listed as the candidate stores.
        OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder().setVerifyMode(0)
                .setStoreSearchStrategy(2)
                .addStoreKey("com.google.play", Application.getAppResources().getString(R.string.base64_encoded_public_key))
                .addAvailableStoreNames("com.google.play", "com.amazon.apps");
        helper = new OpenIabHelper(Application.getAppContext(), builder.build());
        // Static setting that follows the verbose-log resource flag.
        OpenIabHelper.enableDebugLogging(Application.getAppResources().getBoolean(R.bool.log_level_verbose));
    }

    //endregion

    //region Java Bean helper methods

    private String stripParentSuffix(String skuToTest) {
        // E.g. "issue_12_parent" becomes "issue_12"; other SKUs and null pass through unchanged.
        if (skuToTest != null && skuToTest.endsWith("_parent")) {
            return skuToTest.substring(0, skuToTest.lastIndexOf("_parent"));
        }
        return skuToTest;
    }

    /**
     * URL-encodes the developer payload as UTF-8 for the query string, e.g. "c1/7" becomes
     * "c1%2F7"; returns null when there is no payload.
     */
    private String encodePayload(Purchase unregisteredPurchase) {
        String devPayloadEncoded = null;
        if (unregisteredPurchase.getDeveloperPayload() != null) {
            try {
                devPayloadEncoded = URLEncoder.encode(unregisteredPurchase.getDeveloperPayload(), Charsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Error with encoding", e);
            }
        }
        return devPayloadEncoded;
    }

    //endregion

    public void register(final String customerId, final int catalogId, final OnRegistrationFinishedListener listener) {

        // Stored first so that the early finishWithFailure below can still reach the listener.
        this.customerId = customerId;
        this.catalogId = catalogId;
        this.listener = listener;

        // Without a public key the helper is never created, and failure is reported before
        // register returns.
        if (TextUtils.isEmpty(Application.getAppResources().getString(R.string.base64_encoded_public_key))) {
            finishWithFailure();
            return;
        }

        L.debug(tag, "Creating IAB helper.");

        createHelper();

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        L.debug(tag, "Starting setup.");
        // Setup is asynchronous; register returns before any result, and the listener hears later.
        helper.startSetup(createSetupListener());
    }


    /**
     * Fills the CUSTOMER and CATALOG placeholders, fetches the URL and parses {"products":
     * {"subscriptions": [...], "singles": [...]}}, where each entry needs string "identifier" and
     * "type". On an IO or JSON error the products read so far are kept and the error is only
     * logged, so the result is never null.
     */
    public static List<Product> fetchProducts(String customerId, int catalogId) {
        Replace replace = Replace.of((CharSequence) Application.getAppResources().getString(R.string.url_products));
        URLHelper.addCommonParameters(replace);
        replace.put("CUSTOMER", customerId);
        replace.put("CATALOG", catalogId);
        String productsUrl = replace.getResult().toString();
        L.debug(tag, "Products url:" + productsUrl);

        List<Product> products = new ArrayList<>();
        Response response = null;
        try {
            response = URLHelper.getResponse(productsUrl);
            String json = response.body().string();
            final JSONObject productsJSON = new JSONObject(json);
            final JSONObject productsJSONObject = productsJSON.getJSONObject("products");
            JSONArray subscriptionsJSONArray = productsJSONObject.optJSONArray("subscriptions");
            if (subscriptionsJSONArray != null) {
                // Subscriptions are added last to first, reversing server order; singles keep
                // theirs.
                for (int i = subscriptionsJSONArray.length() - 1; i >= 0; i--) {
                    JSONObject subscriptionJSONObject = subscriptionsJSONArray.getJSONObject(i);
                    Product subscription = new Product(subscriptionJSONObject.getString("identifier"), subscriptionJSONObject.getString("type"));
                    products.add(subscription);
                }
            }
            JSONArray singleIssuesJSONArray = productsJSONObject.optJSONArray("singles");
            if (singleIssuesJSONArray != null) {
                for (int i = 0; i < singleIssuesJSONArray.length(); i++) {
                    JSONObject singleIssueJSONObject = singleIssuesJSONArray.getJSONObject(i);
                    Product singleIssueProduct = new Product(singleIssueJSONObject.getString("identifier"), singleIssueJSONObject.getString("type"));
                    products.add(singleIssueProduct);
                }
            }
        } catch (IOException|JSONException e) {
            L.debug(tag, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
        // Test products are appended after any server products, even when the request failed.
        if (Application.isManageTestMode()) {
            products.add(new Product("test_single_issue", "manage"));
        }
        if (Application.isPurchaseTestMode()) {
            products.add(new Product("test_single_issue", "singleissue"));
            products.add(new Product("test_subscription1", "subscription"));
            products.add(new Product("test_subscription_weekly", "subscription"));
        }
        return products;
    }

    /**
     * "inapp" maps to "singleissue", "subs" to "subscription", and anything else to "manage".
     */
    private String toProductType(String productAppleType) {
        if ("inapp".equals(productAppleType)) {
            return "singleissue";
        } else if ("subs".equals(productAppleType)) {
            return "subscription";
        } else {
            return "manage";
        }
    }

    /**
     * Calls the listener before disposing, so any later helper callback sees null and stops.
     */
    private void notifyListener(boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
        disposeHelper();
    }

    /**
     * Returns true if at least one "subs" or "inapp" purchase was sent; null entries and other
     * item types are skipped.
     */
    private boolean registerUnregisteredPurchases(Inventory inventory) {

        boolean didFindUnregisteredPurchase = false;

        List<Purchase> purchaseList = inventory.getAllPurchases();
        for (Purchase purchase : purchaseList) {
            if (purchase == null) {
                continue;
            }

            L.debug(tag, "Found unregistered purchase: " + stripParentSuffix(purchase.getSku()) + ", payload: " + purchase.getDeveloperPayload() +
                    ", json: " + purchase.getOriginalJson());

            //If it is half subscription or single issue
            if ("subs".equals(purchase.getItemType()) || "inapp".equals(purchase.getItemType())) {

                // For Amazon the payload is replaced with customerId/catalogId, e.g. "c1/7",
                // before sending.
                if ("com.amazon.apps".equals(helper.getConnectedAppstoreName())) {
                    purchase.setDeveloperPayload(customerId + "/" + catalogId);
                }
                sendOrderUpdate(purchase, toProductType(purchase.getItemType()));
                didFindUnregisteredPurchase = true;
            }
        }
        return didFindUnregisteredPurchase;
    }

    //region Override methods to enable testing

    protected void sendOrderUpdate(final Purchase unregisteredPurchase, final String productApsType) {

        // The URL carries the order ID, the SKU without "_parent", the state name, the purchase
        // time as a decimal string, the encoded payload and an empty EMAIL.
        String encodedPayload = encodePayload(unregisteredPurchase);
        String orderId = unregisteredPurchase.getOrderId();
        String productId = stripParentSuffix(unregisteredPurchase.getSku());
        String orderState = PurchaseState.fromIndex(unregisteredPurchase.getPurchaseState()).getName();
        String orderPurchaseTime = unregisteredPurchase.getPurchaseTime() + "";

        Replace replace = Replace.of((CharSequence) Application.getAppResources().getString(R.string.url_update_order));
        URLHelper.addCommonParameters(replace);

        replace.put("ORDER_ID", orderId);
        replace.put("PRODUCT_ID", productId);
        replace.put("STATE", orderState);
        replace.put("PURCHASE_TIME", orderPurchaseTime);
        replace.put("PAYLOAD", encodedPayload);
        replace.put("EMAIL", "");

        String url = replace.getResult().toString();
        postPurchaseAsync(url, unregisteredPurchase, productApsType);
    }

    /**
     * Uses AsyncTask's thread pool, so several purchases posted together run in parallel instead
     * of queuing on the serial default executor; onPostExecute runs on the main thread.
     */
    protected void postPurchaseAsync(final String url, final Purchase unregisteredPurchase, final String productApsType) {

        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return sendUpdateRequest(url);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    L.debug(tag, "Purchase saved to server!");
                    // Only an in-app purchase mapped to "singleissue" is consumed; a subscription
                    // reports success straight away.
                    if ("inapp".equals(unregisteredPurchase.getItemType()) && "singleissue".equals(productApsType)) {
                        consumePurchase(unregisteredPurchase);
                    } else {
                        notifyListener(success);
                    }
                } else {
                    L.error(tag, Application.getAppResources().getString(R.string.error_saving_purchase) + String.valueOf(unregisteredPurchase));
                    notifyListener(success);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void consumePurchase(Purchase purchase) {
        // Without a helper the consume is skipped and no result reaches the listener.
        if (purchase == null || helper == null) {
            return;
        }
        // We have an unconsumed purchase for the provisional. Consuming it.
        L.debug(tag, "We have an unconsumed purchase for the provisional. Consuming it.");
        helper.consumeAsync(purchase, consumeListener);
    }

    /**
     * Synchronous; runs inside doInBackground. True needs an HTTP 2xx response with a JSON object
     * body that has "quantity" and no "error"; anything else, including IO or JSON errors, gives
     * false.
     */
    protected Boolean sendUpdateRequest(String url) {
        L.debug(tag, "callUpdateOrderUrl with url " + url);

        OkHttpClient okHttpClient = OkHttpFactory.INSTANCE.getClient();
        Request.Builder requestBuilder = new Request.Builder();

        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        // no-cache and no-store keep the order update from being answered by the HTTP cache or
        // written to it.
        cacheBuilder.noCache();
        cacheBuilder.noStore();
        CacheControl cacheControl = cacheBuilder.build();

        requestBuilder.cacheControl(cacheControl);
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        Response response = null;
        try {

            response = okHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            JSONObject jo = new JSONObject(response.body().string());
            L.debug(tag, "Order update response: " + jo);
            if (!jo.has("error") && jo.has("quantity")) {
                return true;
            } else {
                L.error(tag, "Error from update order " + jo.optString("error"));
            }
        } catch (IOException e) {
            L.error(tag, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.error(tag, "JSONException: " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
        return false;
    }

    // region Nested type: OnRegistrationFinishedListener
    public interface OnRegistrationFinishedListener {
        /**
         * Gets true only when the server accepted a purchase and any needed consumption succeeded.
         */
        void onFinished(boolean success);
    }

    // endregion
}
