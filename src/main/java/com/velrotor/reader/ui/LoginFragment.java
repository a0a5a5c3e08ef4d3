/*
 * Runs a login screen. It collects a username and password, fills them in from the stored User,
 * and submits them in one of two ways. If a provisional item came in through the intent or saved
 * state, it uses subscription authentication; otherwise it uses credential validation. Both run as
 * AsyncTasks on the thread pool and report back to an on...Result handler. On success the
 * credentials are saved, tracking is told, cloud bookmarks may resync and the host
 * OnSignedInListener is notified; on failure a reset-password button and an error dialog appear.
 * The host must also be a LoginBuyActivity, which supplies the progress indicator and the
 * GoogleApiClient for the email hint picker.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;

import okhttp3.Response;

public class LoginFragment extends Fragment implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Tag passed to L.error when the hint picker or a password reset fails.
     */
    private final static String logTag = "LoginFragment";

    /**
     * The host activity, cast in onAttach; the success paths still check it for null before
     * calling it.
     */
    protected OnSignedInListener signedInListener;

    /**
     * Read from the "catalog_id_key" extra in onCreate. When it is non-null, logins go through
     * loginWithSubscription and an earlier login error is shown in onCreateView.
     */
    protected ProvisionalKt.ProvisionalItem provisionalItem;

    protected AutoCompleteTextView usernameInput;

    protected EditText passwordInput;

    protected Button signInButton;

    protected Button signUpButton;

    /**
     * Assigned in onCreate; nearly every feature-flag check reads it, so those methods need
     * onCreate to have run.
     */
    protected VolatileResources resources;

    /**
     * Created in onCreateView on the main thread so the reset-password worker thread can post its
     * toast back to the UI.
     */
    protected Handler handler;

    /**
     * Read from "error_login_key" with an empty default; it is shown only in the subscription case
     * when stored credentials are not validated.
     */
    protected String pendingError;

    /**
     * Written to the saved state so that after recreation onStart shows the reset-password button
     * again.
     */
    protected boolean didShowResetPassword;





    /**
     * The cast fails if the host is not a LoginBuyActivity. Progress is turned on here and turned
     * off again in onActivityResult when request 9003 returns.
     */
    private void showHintPicker() {
        LoginBuyActivity activity = (LoginBuyActivity) getActivity();
        if (activity == null) {
            return;
        }

        setProgressVisible(true);

        // Asks for email-address hints from Google accounts, with a cancel button in the picker.
        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true).build())
                .setEmailAddressIdentifierSupported(true)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .build();

        @SuppressWarnings("deprecation") PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(activity.getGoogleApiClient(), hintRequest);

        try {
            // Launched on the activity, so the result arrives at the activity first;
            // onActivityResult below handles it when request 9003 reaches this fragment.
            @SuppressWarnings("deprecation") IntentSender intentSender = intent.getIntentSender();
            // 9003 is the hint picker request code
            activity.startIntentSenderForResult(intentSender, 9003, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            L.error(logTag, "Could not start hint picker Intent", e);
        }
    }

    /**
     * A new watcher is made for each field. Any edit to either field clears the errors on both, so
     * a login error disappears as soon as the user types.
     */
    protected TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable paramEditable) {
                usernameInput.setError(null);
                passwordInput.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
    }

    /**
     * Chooses one of three actions from config flags. For example, with
     * reset_password_only_allow_email set and the input "bob", only an invalid-email toast appears
     * and no request is made.
     */
    protected void resetPassword() {

        String value = usernameInput.getText().toString();
        // The formatted value is what gets sent or opened, but the email check below tests the raw
        // input.
        final String email = StringHelper.formatEmail(value);

        // The toast is posted through handler, so this needs onCreateView to have run.
        if (resources.getBoolean(R.bool.reset_password_only_allow_email) && !StringHelper.isValidEmail((CharSequence) value)) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(Application.getAppContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                }
            });

        } else if (resources.getBoolean(R.bool.forgotten_password_should_open_webview)) {
            String title = resources.getString(R.string.forgotten_password);
            WebActivity.openInWebView(getActivity(), email, title);
        } else {
            // The network call runs on its own thread. The response body text is posted to the
            // main thread as a toast, and any exception is only logged.
            Thread resetPasswordThread = new Thread(new Runnable() {
                public void run() {
                    Response response = null;
                    try {
                        response = URLHelper.getResponse(email, false);
                        final String resetResult = response.body().string();
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Application.getAppContext(), resetResult, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        L.error(logTag, e.getMessage(), e);
                    } finally {
                        // Runs even when getResponse threw, when response is still null, or when
                        // reading the body failed.
                        Utils.closeQuietly(response);
                    }
                }
            });
            resetPasswordThread.start();
        }
    }

    @SuppressWarnings("deprecation")
    protected void openSignUp() {
        // A config flag chooses between the in-app web view with the sign-up title and
        // WebActivity.openUrl.
        String signUpUrl = resources.getString(R.string.loginbuy_sign_up_url);
        if (resources.getBoolean(R.bool.loginbuy_sign_up_should_open_webview)) {
            WebActivity.openInWebView(getActivity(), signUpUrl, resources.getString(R.string.sign_up));
        } else {
            WebActivity.openUrl(getActivity(), signUpUrl);
        }
    }

    /**
     * Uses the sign-in button's window token; it does nothing once the fragment is detached.
     */
    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(signInButton.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing unless forgotten_password_login_url is configured. The button is looked up in
     * the activity's layout, not this fragment's view.
     */
    protected void showResetPasswordButton() {
        if (TextUtils.isEmpty(resources.getString(R.string.forgotten_password_login_url))) {
            return;
        }
        Activity activity = getActivity();
        View resetPasswordButton = activity == null ? null : activity.findViewById(R.id.reset_password_button);

        if (resetPasswordButton == null) {
            return;
        }
        // Set only after the button is actually found, so a missing button does not mark it as
        // shown.
        didShowResetPassword = true;
        resetPasswordButton.setVisibility(View.VISIBLE);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * Callers turn progress on first, so the empty-password exit turns it off again. Only the
     * password is checked: an empty username still goes on to submit. For example, "  " trims to
     * "" and is rejected.
     */
    protected void attemptLogin() {
        passwordInput.setError(null);
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        if (!isNotEmpty(password)) {
            passwordInput.setError(Application.getVolatileResources().getString(R.string.login_password_empty));
            passwordInput.requestFocus();
            setProgressVisible(false);
            return;
        }

        hideKeyboard();
        // Having a provisional item selects subscription authentication; otherwise plain
        // credential validation is used.
        if (provisionalItem != null) {
            loginWithSubscription(provisionalItem, username, password);
        } else {
            loginWithCredentials(username, password);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9003 is the hint picker request code
        if (requestCode == 9003) {
            setProgressVisible(false);
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the returned Intent is expected to carry a Credential.
                @SuppressWarnings("deprecation") Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                String email = credential.getId();

                usernameInput.setError(null);
                passwordInput.setError(null);

                usernameInput.setText(email);

                passwordInput.post(new Runnable() {
                    @Override public void run() {
                        showKeyboard(passwordInput);
                    }
                });
            } else {
                usernameInput.post(new Runnable() {
                    @Override public void run() {
                        showKeyboard(usernameInput);
                    }
                });
            }
        }
    }

    /**
     * Both onAttach overloads perform the same cast, so a host that does not implement
     * OnSignedInListener fails at attach with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            signedInListener = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignedInListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is handled; progress goes on before attemptLogin, which turns it
        // off on early exits.
        if (v.getId() == R.id.sign_in_button) {
            setProgressVisible(true);
            attemptLogin();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each later line reads through ActivityUtility from the activity intent and saved state,
        // so getActivity() must be non-null here.
        resources = Application.getVolatileResources();

        provisionalItem = (ProvisionalKt.ProvisionalItem) ActivityUtility.getExtra(getActivity().getIntent(), savedInstanceState, "catalog_id_key");

        didShowResetPassword = ActivityUtility.getBoolean(getActivity().getIntent(), savedInstanceState, "did_show_reset_password", false);

        pendingError = ActivityUtility.getString(getActivity().getIntent(), savedInstanceState, "error_login_key", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Input watchers, buttons and prefilled credentials are all set up before handler is
        // created at the end.
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        usernameInput = (AutoCompleteTextView) rootView.findViewById(R.id.login_username);
        usernameInput.addTextChangedListener(createTextWatcher());
        // The hint picker is wired up only when username email autocomplete is enabled in config.
        if (resources.getBoolean(R.bool.loginbuy_username_email_auto_complete)) {
            setupUsernameAutoComplete(savedInstanceState);
        }

        passwordInput = (EditText) rootView.findViewById(R.id.login_password);
        passwordInput.setOnEditorActionListener(this);
        passwordInput.addTextChangedListener(createTextWatcher());

        String postalRegistrationURL = resources.getString(R.string.loginbuy_sign_up_url);

        signUpButton = (Button) rootView.findViewById(R.id.loginbuy_sign_up_button);
        // The sign-up button is hidden when no sign-up URL is configured.
        signUpButton.setVisibility(postalRegistrationURL.length() > 0 ? View.VISIBLE : View.GONE);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        signInButton = (Button) rootView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        // Prefills the form from stored credentials; null or empty values leave a field blank.
        String email = User.getUsername();
        String password = User.getPassword();

        if (email != null && email.length() > 0) {
            usernameInput.setText(email);
        }
        if (password != null && password.length() > 0) {
            passwordInput.setText(password);
        }

        // Show an error from a previous login
        if (provisionalItem != null && (User.getUsername().length() > 0 || User.getPassword().length() > 0) && !User.isValidated()) {
            // pendingError wins over the generic message, and the same text is set on both fields.
            String error;
            if (!TextUtils.isEmpty(pendingError)) {
                error = pendingError;
            } else {
                error = resources.getString(R.string.error_logging_in);
            }
            usernameInput.setError(error);
            passwordInput.setError(error);
        }

        handler = new Handler();

        return rootView;

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, or Enter reported as IME_NULL, on the password field submits the form and consumes
        // the action; anything else returns false so default handling continues.
        if (v == passwordInput && (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)) {
            setProgressVisible(true);
            attemptLogin();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only this flag is written to the bundle here.
        outState.putBoolean("did_show_reset_password", didShowResetPassword);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button shows if it was shown before recreation or if config asks for it always.
        if (didShowResetPassword || Application.getVolatileResources().getBoolean(R.bool.forgotten_password_always_show_button)) {
            showResetPasswordButton();
        }
    }

    /**
     * Clears the input errors when the fragment is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The views may not have been created yet.
        if (!isVisibleToUser && usernameInput != null && passwordInput != null) {
            usernameInput.setError(null);
            passwordInput.setError(null);
        }
    }

    /**
     * Save user credentials
     */
    protected boolean saveUserData(String username, String password) {
        // A failed save shows an error dialog when attached and returns false without telling
        // tracking; a successful save reports the login change.
        if (!User.saveCredentials(username, password)) {
            Activity activity = getActivity();
            if (activity != null) {
                new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.error_saving_user_data).setPositiveButton(R.string.ok, null)
                    .show();
            }
            return false;
        }
        TrackingUtilities tracking = TrackingUtilities.instance;
        tracking.userLoginChanged();

        return true;
    }

    /**
     * Present hint picker if conditions are met.
     *
     * @param savedInstanceState Last LoginFragment state
     */
    protected void setupUsernameAutoComplete(final Bundle savedInstanceState) {
        // The picker opens only when the field gains focus, no one is logged in, custom login is
        // off, the flag is still on and the field is empty. The bundle is captured at setup, so a
        // recreated fragment never opens it automatically.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Present hint picker when the username field is focused.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus
                    && !User.isLoggedIn()
                    && !AuthenticationFactory.isCustomLogin()
                    && resources.getBoolean(R.bool.loginbuy_username_email_auto_complete)
                    && usernameInput.getText()
                    .toString().trim().length() == 0 && savedInstanceState == null) {
                    showHintPicker();
                }
            }
        });
    }

    public void setProgressVisible(boolean isVisible) {
        // Does nothing while detached; the cast requires a LoginBuyActivity host.
        LoginBuyActivity activity = (LoginBuyActivity) getActivity();
        if (activity != null) {
            activity.setProgressVisible(isVisible);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        try {
            signedInListener = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignedInListener");
        }

    }

    protected boolean isNotEmpty(String s) {
        // Returns false for null and for ""; attemptLogin trims before calling, so whitespace-only
        // input also counts as empty.
        return s == null ? false : s.length() != 0;
    }

    protected void loginWithSubscription(ProvisionalKt.ProvisionalItem item, final String username, final String password) {
        // Customer and catalog come from the provisional item, and user id and token from User.
        // The response is handed to onSubscriptionAuthenticated along with the submitted
        // credentials.
        new AuthenticateUser(
                item.getCustomer(),
                item.getCatalog(),
                username,
                password,
                User.getUserId(),
                User.getUserToken(),
                new AuthenticateUser.AuthenticateUserResponse() {
                    @Override
                    public void onResponse(AuthenticateResponse authenticateResponse) {
                        onSubscriptionAuthenticated(authenticateResponse, username, password);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onSubscriptionAuthenticated(AuthenticateResponse r, String username, String password) {
        Activity activity = getActivity();

        // If the fragment was detached while the request ran, the result is dropped without
        // touching the UI or tracking.
        if (activity == null) {
            return;
        }

        // Success means a response arrived and carries no error. For example, a null response
        // gives ok false and the generic error_logging_in message, while an error with message
        // "Expired" shows "Expired".
        boolean ok = r != null && r.getError() == null;

        TrackingUtilities.instance.trackLogin(provisionalItem, AbstractTracker.LoginMethod.Subscription, ok);

        String errorMessage = (!ok && r != null && r.getMessage() != null && r.getMessage().length() > 0) ? r.getMessage() : resources
            .getString(R.string.error_logging_in);

        if (ok) {
            // User is read before saveUserData below, so the listener gets the credentials that
            // were stored before this login.
            if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                if (signedInListener != null) {
                    signedInListener.onUserCredentials(User.getUsername(), User.getPassword());
                }
            }

            boolean saved = saveUserData(username, password);

            // Bookmark sync state is reset and a resync starts even when saving the credentials
            // failed.
            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.clearSyncState();
                BookmarkUtility.syncBookmarks((DataSynced) null);
            }

            // When a listener handles onSignedIn, this method leaves progress alone; otherwise it
            // turns progress off here.
            if (saved) {
                if (signedInListener != null) {
                    signedInListener.onSignedIn(true);
                } else {
                    setProgressVisible(false);
                }
            } else {
                setProgressVisible(false);
            }
        } else {
            // Failure offers a password reset, stops progress and shows the message.
            showResetPasswordButton();
            setProgressVisible(false);
            showErrorDialog(errorMessage);
        }
    }

    protected void showErrorDialog(String message) {
        final Activity activity = getActivity();
        if (activity != null) {

            // A null, empty or "No access!" message is replaced with the generic error_logging_in
            // text.
            final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.error)
                .setMessage(message == null || message.length() <= 0 || "No access!".equals(message) ? Application.getVolatileResources().getString(R.string.error_logging_in) : message)
                .setPositiveButton(R.string.ok, null).create();

            // Focus goes back to the password field when the dialog closes, ready for another try.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onDismiss(DialogInterface dialog) {
                    passwordInput.requestFocus();
                }
            });
            // While the dialog shows, focus moves from the password field to the OK button (button
            // id -1, BUTTON_POSITIVE).
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onShow(DialogInterface dialog) {
                    passwordInput.clearFocus();
                    ((AlertDialog) dialog).getButton(-1).requestFocus();
                }
            });
            dialog.show();
        } else {
            // When detached, only the generic error is toasted and the given message is not used.
            Toast.makeText(Application.getAppContext(), R.string.error_logging_in, Toast.LENGTH_LONG).show();
        }
    }

    protected void showKeyboard(View v) {
        // Focus is requested before showSoftInput, which acts on the focused view; nothing happens
        // while detached.
        Activity activity = getActivity();
        if (activity != null) {
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        }
    }

    protected void loginWithCredentials(final String username, final String password) {
        // Sends the credentials with User's id and token; the result goes to onValidationResult
        // along with the submitted credentials.
        new ValidateUser(username, password, User.getUserId(), User.getUserToken(),
                new ValidateUser.ValidateUserResponse() {
                    @Override
                    public void onResponse(ValidationResponse response) {
                        onValidationResult(response, username, password);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onValidationResult(ValidationResponse response, String username, String password) {
        // Tracked with LoginMethod.Subscription, the same method the subscription path uses.
        // Unlike that path, there is no detached check here.
        TrackingUtilities.instance.trackLogin(provisionalItem, AbstractTracker.LoginMethod.Subscription, response.isValid());
        if (response.isValid()) {
            // Uses the same save, bookmark and listener order as onSubscriptionAuthenticated.
            if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                if (signedInListener != null) {
                    signedInListener.onUserCredentials(User.getUsername(), User.getPassword());
                }
            }

            boolean saved = saveUserData(username, password);

            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.clearSyncState();
                BookmarkUtility.syncBookmarks((DataSynced) null);
            }

            if (saved) {
                if (signedInListener != null) {
                    signedInListener.onSignedIn(true);
                } else {
                    setProgressVisible(false);
                }
            } else {
                setProgressVisible(false);
            }

            boolean loginOk = response.isValid();
            StringBuilder receivedMessage = new StringBuilder(response.getMessage());

            // The configured success text is toasted briefly when it is non-empty; otherwise the
            // server's message is toasted for longer, and only if it is non-empty.
            String successMessage = resources.getString(R.string.login_successfull);
            if (loginOk) {
                if (successMessage.length() > 0) {
                    Toast.makeText(Application.getAppContext(), successMessage, Toast.LENGTH_SHORT).show();
                } else {
                    if (receivedMessage.length() > 0)
                        Toast.makeText(Application.getAppContext(), receivedMessage.toString(), Toast.LENGTH_LONG).show();
                }
            }

        } else {
            // Failure offers a password reset, stops progress and shows the server's message,
            // which showErrorDialog may replace with the generic one.
            showResetPasswordButton();
            setProgressVisible(false);
            showErrorDialog(response.getMessage());
        }
    }

}
