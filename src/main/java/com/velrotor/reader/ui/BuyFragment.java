/*
 * Shows the store products of one issue and runs the in-app purchase for the tapped one.
 * onCreateView takes the issue from the activity's intent, or the first provisional item, and
 * fetches its products off the main thread. The chosen issue is kept in provisionalItem for the
 * purchase. A tap sets up an OpenIabHelper and launches the purchase. onIabPurchaseFinished
 * releases the helper, tracks the outcome and, on success, authenticates for that issue, telling
 * the host activity through onSignedIn. Failures hide the progress and show an error dialog.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.purchase.ProductHandler;
import com.velrotor.reader.repository.KioskRepository;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * The buy tab of {@link LoginBuyActivity}: lists the store products of the issue being opened (or of the newest issue)
 * and buys one through the app store. The purchase is then registered with the server by the authentication that
 * follows ({@link AuthenticateUser} registers unregistered purchases before it retries).
 */
public class BuyFragment extends Fragment implements AdapterView.OnItemClickListener, IabHelper.OnIabPurchaseFinishedListener {

  private static final String TAG = "BuyFragment";

  @Inject
  KioskRepository kioskRepository;

  private OnSignedInListener signedInListener;
  private ProvisionalKt.ProvisionalItem provisionalItem;
  private final List<Product> products = new ArrayList<>();
  private ArrayAdapter<String> adapter;
  private Disposable loading;
  private OpenIabHelper helper;
  private String productId;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Injection happens in onAttach, which runs before onCreateView reads kioskRepository.
    AppComponentWrapper.Companion.getComponent(activity.getApplication()).inject(this);
    // The host must implement OnSignedInListener; any other activity fails here with a
    // ClassCastException.
    signedInListener = (OnSignedInListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ListView list = new ListView(getActivity());
    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);

    ProvisionalKt.ProvisionalItem item = (ProvisionalKt.ProvisionalItem) getActivity().getIntent().getSerializableExtra("catalog_id_key");
    // Without an issue in the intent, the first provisional item is used. An empty list makes
    // get(0) throw, and the error consumer only logs it.
    Single<ProvisionalKt.ProvisionalItem> issue = item != null ? Single.just(item)
        : kioskRepository.fetchProvisional().map(provisional -> provisional.getProvisionalItems().get(0));
    loading = issue.subscribeOn(Schedulers.io())
        .map(found -> {
          // This is set on the io thread before the products are shown, so any product a user can
          // tap already has an issue to buy against.
          provisionalItem = found;
          return ProductHandler.fetchProducts(found.getCustomer(), found.getCatalog());
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::showProducts, e -> L.error(TAG, "Could not list the products", e));
    return list;
  }

  private void showProducts(List<Product> found) {
    products.clear();
    products.addAll(found);
    adapter.clear();
    for (Product product : found) {
      adapter.add(product.getProductId() + " (" + product.getType() + ")");
    }
  }

  @Override
  public void onDestroyView() {
    // Stops a pending product fetch, so showProducts is not called for a destroyed view.
    loading.dispose();
    disposeHelper();
    super.onDestroyView();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The product id is kept in a field because the purchase callback needs it for tracking after
    // the helper's asynchronous setup.
    productId = products.get(position).getProductId();
    setProgressVisible(true);
    // Google Play is given the app's public key from resources; Amazon is listed as an allowed
    // store as well.
    helper = new OpenIabHelper(getActivity(), new OpenIabHelper.Options.Builder()
        .addStoreKey("com.google.play", Application.getAppResources().getString(R.string.base64_encoded_public_key))
        .addAvailableStoreNames("com.google.play", "com.amazon.apps").build());
    helper.startSetup(result -> {
      // A failed setup goes through onIabPurchaseFinished like a failed purchase. That path hides
      // the progress and shows the store's message.
      if (helper != null && result.isSuccess()) {
        // 9004 is the request code of the purchase flow. The developer payload names the issue as
        // customer/catalog.
        helper.launchPurchaseFlow(getActivity(), productId, 9004, this,
            provisionalItem.getCustomer() + "/" + provisionalItem.getCatalog());
      } else {
        onIabPurchaseFinished(result, null);
      }
    });
  }

  @Override
  public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    // The helper is released first, whatever the result.
    disposeHelper();
    TrackingUtilities.INSTANCE.trackPurchase(provisionalItem, productId, result.isSuccess());
    if (result.isFailure()) {
      showError(result.getMessage());
      return;
    }
    // A successful store purchase alone does not sign in. Only an ok server response calls
    // onSignedIn(true); otherwise the response's message, or the generic saving error, is shown.
    new AuthenticateUser(provisionalItem.getCustomer(), provisionalItem.getCatalog(), User.getUsername(), User.getPassword(),
        User.getSubscriptionNumber(), User.getVoucherCode(), response -> {
      if (response != null && response.isOk()) {
        signedInListener.onSignedIn(true);
      } else {
        showError(response == null ? null : response.getMessage());
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * A null message, as from a missing server response, shows the generic error_saving_purchase
   * text.
   */
  private void showError(String message) {
    setProgressVisible(false);
    if (getActivity() != null) {
      new AlertDialog.Builder(getActivity()).setTitle(R.string.error)
          .setMessage(message == null ? getString(R.string.error_saving_purchase) : message)
          .setPositiveButton(R.string.ok, null).show();
    }
  }

  private void setProgressVisible(boolean visible) {
    LoginBuyActivity activity = (LoginBuyActivity) getActivity();
    if (activity != null) {
      activity.setProgressVisible(visible);
    }
  }

  /**
   * Clearing helper makes repeated calls, from onDestroyView or a finished purchase, do nothing.
   */
  private void disposeHelper() {
    if (helper != null) {
      helper.dispose();
      helper = null;
    }
  }
}
