/*
 * Builds one tab for each sign-in method the current kiosk configuration allows, falling back to a
 * boolean resource for each. Selecting a tab swaps its fragment into the container: the login and
 * buy fragments come from AuthenticationFactory, and the subscription and voucher tabs share
 * CodeFragment. Fragments report back through onSignedIn and onUserCredentials, which also keep
 * Smart Lock's stored credentials in step. The selected tab position is saved and restored. Each
 * call to finish releases AuthenticateManager's latch, whether or not the user signed in.
 */
package com.velrotor.reader.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.ui.fragment.OnSignedInListener;

import org.json.JSONObject;

import javax.inject.Inject;

/**
 * Login and purchase (request code 9001): tabs for e-mail/password, subscription number, buying and a voucher, as the
 * kiosk configuration allows. On sign-in it returns RESULT_OK with the extras it was started with, so the caller
 * resumes what it was opening; when it finishes a waiting {@link AuthenticateManager#login} goes on.
 */
public class LoginBuyActivity extends BaseActivity implements OnSignedInListener {

  /**
   * Tab kinds travel as tab tags, not positions. With the login and subscription tabs hidden, for
   * example, position 0 holds TAB_BUY.
   */
  private static final int TAB_LOGIN = 0;
  private static final int TAB_SUBSCRIPTION = 1;
  private static final int TAB_BUY = 2;
  private static final int TAB_VOUCHER = 3;

  @Inject
  AuthenticateManager authenticateManager;

  private TabLayout tabs;

  @Override
  public void injectDependencies() {
    AppComponentWrapper.Companion.getComponent(getApplication()).inject(this);
  }

  @Override
  public boolean isNavigationEnabled() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_buy);
    setupToolbar();
    setTitle(R.string.login_message_title);

    JSONObject config = AppConfig.getInstance().getKiosks().getKiosk(UserConfig.getCurrentConfig());
    // A key missing from the kiosk's JSON falls back to that tab's boolean resource.
    supportsLogin = config.optBoolean("supports_login", volatileResources.getBoolean(R.bool.loginbuy_show_login_tab));
    supportsSubscriptionNumber = config.optBoolean("supports_subscription_number", volatileResources.getBoolean(R.bool.loginbuy_show_subscription_tab));
    supportsBuy = config.optBoolean("supports_buy", volatileResources.getBoolean(R.bool.loginbuy_show_buy_tab));
    supportsVoucher = config.optBoolean("supports_voucher", volatileResources.getBoolean(R.bool.loginbuy_show_voucher_tab));

    tabs = findViewById(R.id.loginbuy_tabs);
    addTab(supportsLogin, TAB_LOGIN, R.string.login_message_title);
    addTab(supportsSubscriptionNumber, TAB_SUBSCRIPTION, R.string.loginbuy_subscription_hint);
    addTab(supportsBuy, TAB_BUY, R.string.loginbuy_buy_title);
    addTab(supportsVoucher, TAB_VOUCHER, R.string.loginbuy_voucher_hint);
    if (savedInstanceState != null) {
      // The saved position is an index among the tabs just added. The select happens before the
      // listener exists, so no new fragment replaces the one the fragment manager restored in the
      // container.
      tabs.getTabAt(savedInstanceState.getInt("loginbuy_tab")).select();
    }
    // The listener is added only after the restore, for the reason above.
    tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        showTab((Integer) tab.getTag());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });
    // On a fresh start, TabLayout selects the first added tab by itself without a listener call,
    // so its fragment is shown here directly.
    if (savedInstanceState == null && tabs.getTabCount() > 0) {
      showTab((Integer) tabs.getTabAt(0).getTag());
    }
  }

  private void addTab(boolean supported, int kind, int title) {
    if (supported) {
      tabs.addTab(tabs.newTab().setText(title).setTag(kind));
    }
  }

  /**
   * kind is a TAB_ constant read from a tab tag. Any kind other than login or buy gets a
   * CodeFragment, in voucher mode only for TAB_VOUCHER.
   */
  private void showTab(int kind) {
    Fragment fragment;
    if (kind == TAB_LOGIN) {
      fragment = AuthenticationFactory.create().getLoginFragment();
    } else if (kind == TAB_BUY) {
      fragment = AuthenticationFactory.create().getBuyFragment();
    } else {
      fragment = CodeFragment.newInstance(kind == TAB_VOUCHER);
    }
    // replace drops the previous tab's fragment, so input typed in another tab is not kept.
    getFragmentManager().beginTransaction().replace(R.id.loginbuy_container, fragment).commit();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // This saves a position, not a kind; onCreate restores it by index.
    outState.putInt("loginbuy_tab", tabs.getSelectedTabPosition());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 9003 is the hint picker the login tab started
    Fragment fragment = getFragmentManager().findFragmentById(R.id.loginbuy_container);
    // Only the hint picker's result is forwarded to the shown fragment; other request codes stop
    // at super.
    if (requestCode == 9003 && fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  public GoogleApiClient getGoogleApiClient() {
    return googleApiClient;
  }

  @Override
  public void onSignedIn(boolean signedIn) {
    setProgressVisible(false);
    if (!signedIn) {
      return;
    }
    // The user is marked logged in and the credentials are saved to Smart Lock only after success;
    // a failed attempt only hides the progress.
    User.setLoggedIn(true);
    smartLock(true, User.getUsername(), User.getPassword());
    setResult(RESULT_OK, new Intent().putExtras(getIntent()));
    finish();
  }

  /** The credentials stored before this sign-in: Smart Lock forgets them, the new ones are saved on sign-in. */
  @Override
  public void onUserCredentials(String username, String password) {
    smartLock(false, username, password);
  }

  @SuppressWarnings("deprecation")
  private void smartLock(boolean save, String username, String password) {
    // Nothing is saved or deleted unless the client is connected and both username and password
    // are non-empty.
    if (googleApiClient != null && googleApiClient.isConnected() && username.length() > 0 && password.length() > 0) {
      Credential credential = new Credential.Builder(username).setPassword(password).build();
      if (save) {
        Auth.CredentialsApi.save(googleApiClient, credential);
      } else {
        Auth.CredentialsApi.delete(googleApiClient, credential);
      }
    }
  }

  @Override
  public void finish() {
    super.finish();
    // super.finish runs first, then the latch is released on every finish, so a waiting login call
    // continues after both a sign-in and a cancel.
    authenticateManager.releaseLatch();
  }

  /**
   * The subscription number and voucher tabs: one code in place of e-mail and password. A code the server accepts is
   * stored with the user, as the other credentials are.
   */
  public static class CodeFragment extends LoginFragment {

    /**
     * The voucher flag lives in the arguments, so the fragment's mode survives its recreation.
     */
    static CodeFragment newInstance(boolean voucher) {
      CodeFragment fragment = new CodeFragment();
      Bundle args = new Bundle();
      args.putBoolean("voucher", voucher);
      fragment.setArguments(args);
      return fragment;
    }

    private boolean isVoucher() {
      return getArguments().getBoolean("voucher");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Only the username field remains; it serves as the single code input, with plain-text input
      // type.
      passwordInput.setVisibility(View.GONE);
      signUpButton.setVisibility(View.GONE);
      usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
      usernameInput.setHint(isVoucher() ? R.string.loginbuy_voucher_hint : R.string.loginbuy_subscription_hint);
      // The field is prefilled with the code saved by an earlier accepted attempt in the same
      // mode.
      usernameInput.setText(isVoucher() ? User.getVoucherCode() : User.getSubscriptionNumber());
      return view;
    }

    @Override
    protected void attemptLogin() {
      // Surrounding spaces are trimmed off before the code is checked or sent.
      final String code = usernameInput.getText().toString().trim();
      // An empty code stops before any request: the field is marked, focused, and the progress
      // hidden.
      if (!isNotEmpty(code)) {
        usernameInput.setError(resources.getString(R.string.loginbuy_code_empty));
        usernameInput.requestFocus();
        setProgressVisible(false);
        return;
      }
      hideKeyboard();
      // The code fills exactly one of the two slots; the other slot and both credentials stay
      // empty. For example, voucher "ABC" gives subscription "" and voucher "ABC".
      String subscription = isVoucher() ? "" : code;
      String voucher = isVoucher() ? code : "";
      // When an issue is being opened, the code is checked by authenticating for that issue;
      // otherwise it is only validated.
      if (provisionalItem != null) {
        new AuthenticateUser(provisionalItem.getCustomer(), provisionalItem.getCatalog(), "", "", subscription, voucher, response -> {
          if (response != null && response.isOk()) {
            // The code is saved only on an ok response, before the shared result handling runs.
            saveCode(code);
          }
          onSubscriptionAuthenticated(response, "", "");
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        new ValidateUser("", "", subscription, voucher, response -> {
          if (response.isValid()) {
            saveCode(code);
          }
          onValidationResult(response, "", "");
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }

    /**
     * Writes the user field that matches the mode, the same field onCreateView prefills from.
     */
    private void saveCode(String code) {
      if (isVoucher()) {
        User.setVoucherCode(code);
      } else {
        User.setSubscriptionNumber(code);
      }
    }
  }
}
