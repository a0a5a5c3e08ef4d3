/*
 * Background task that authenticates a user against the server and reports the result through a
 * callback. When no customer or catalog is given, it uses the first provisional catalog file. The
 * first failed attempt registers the product and, if registration succeeds, starts a second
 * non-initial task that asks for a new token. Every path that finishes reports to the callback
 * exactly once, provided a callback was given.
 */
package com.velrotor.reader.activityhelper;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.purchase.ProductHandler;

import java.io.IOException;
import java.util.List;

/**
 * Authenticate user to server. Notify when done
*/
public class AuthenticateUser extends AsyncTask<Void, Void, AuthenticateResponse> {

    private static final String TAG = AuthenticateUser.class.getSimpleName();

    private final String deviceId;
    private final String deviceName;
    private final String username;
    private final String password;
    /**
     * true for the first attempt. A false value adds forcenew to the request and reports the
     * result without trying again.
     */
    private boolean initialAttempt;
    private String customer;
    private int catalogId;
    private final AuthenticateUserResponse callback;

    public AuthenticateUser(final String customer, final int catalogId, final String username,
                            final String password, final String deviceId, final String deviceName,
                            AuthenticateUserResponse callback) {
        L.info(TAG, "AuthenticateUser for " + customer + "/" + catalogId);
        this.customer = customer;
        this.catalogId = catalogId;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.initialAttempt = true;
        this.callback = callback;
    }

    @Override
    protected AuthenticateResponse doInBackground(Void... params) {
        AuthenticateResponse authResponse;
        // Cleared before the request, so the user counts as unauthenticated until onPostExecute
        // records a successful response.
        User.setAuthenticated(false);
        try {
            // Only the first provisional catalog file is used. If there is none, customer and
            // catalog stay invalid and the error branch below builds the response.
            if(customer == null || catalogId < 1) {
                final List<Provisional> provisionalCatalogs = Provisional.listCatalogFiles();
                if(!provisionalCatalogs.isEmpty()) {
                    Provisional provisionalCatalog = provisionalCatalogs.get(0);
                    customer = provisionalCatalog.getCustomer();
                    catalogId = provisionalCatalog.getCatalog();
                }
            }

            if(customer != null && catalogId > 0) {
                // For example, a retry task sends "&forcenew=true", while the first attempt sends
                // an empty string.
                final String forceNew = initialAttempt ? "" : "&forcenew=true";
                authResponse = Authenticate.authenticate(customer, catalogId, username,
                        password, deviceId, deviceName, forceNew);
            } else {
                final String errorMessage = Application.getVolatileResources().getString(R.string.error_parsing_xml_data);
                authResponse = new AuthenticateResponse(errorMessage, errorMessage,
                        "Customer or catalog was empty");
            }

        } catch (IOException e) {
            L.error(TAG, "IOException from auth: " + e.getMessage(), e);
            // Network failures produce an error response rather than null, so the callback always
            // receives a response object.
            final String errorMessage = Application.getVolatileResources().getString(R.string.network_error);
            authResponse = new AuthenticateResponse(errorMessage, errorMessage,
                    null);
        }

        return authResponse;
    }

    @Override
    protected void onPostExecute(AuthenticateResponse response) {
        User.setAuthenticated(response != null && response.isOk());
        if (callback != null) {
            // A success or a failed retry goes straight to the callback. Only a failed first
            // attempt with a usable customer and catalog goes on to registration.
            if((response != null && response.isOk()) || !initialAttempt) {
                L.info(TAG, "AuthenticateUser responding " + (response != null ? response.isOk() : null));
                callback.onResponse(response);
            } else {
                if(customer != null && catalogId > 0) {
                    // customer and catalogId may be the values taken from the provisional file
                    // during doInBackground.
                    registerProductAndRetry(customer, catalogId, response);
                } else {
                    L.info(TAG, "AuthenticateUser responding " + (response != null ? response.isOk() : null));
                    callback.onResponse(response);
                }
            }
        }
    }

    /**
     * Registers the product, and if that succeeds retries authentication.
     * @param customer customer to register
     * @param catalogId catalog to register
     * @param authResponse the last auth response (passed to callback)
     */
    protected void registerProductAndRetry(String customer, int catalogId,
                                           final AuthenticateResponse authResponse) {
        ProductHandler productHandler = new ProductHandler();
        productHandler.register(customer, catalogId, new ProductHandler.OnRegistrationFinishedListener() {
            @Override
            public void onFinished(boolean ok) {
                if (ok) {
                    // Retry as a non-initial attempt: requests a new token and
                    // reports the result without retrying again
                    AuthenticateUser authenticateUser = new AuthenticateUser(AuthenticateUser.this.customer,
                            AuthenticateUser.this.catalogId,
                            username, password, User.getDeviceId(), User.getDeviceName(), callback);
                    authenticateUser.setInitialAttempt(false);
                    authenticateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // If registration fails, the callback receives the original failed response.
                    L.info(TAG, "AuthenticateUser responding " + (authResponse != null ? authResponse.isOk() : null));
                    callback.onResponse(authResponse);
                }
            }
        });
    }

    /**
     * Set initial attempt indicating wether we should retry if an error occurs
     */
    public void setInitialAttempt(boolean initialAttempt) {
        // Must be set before the task is executed, because doInBackground and onPostExecute read
        // it.
        this.initialAttempt = initialAttempt;
    }

    public interface AuthenticateUserResponse {
        void onResponse(AuthenticateResponse response);
    }
}
