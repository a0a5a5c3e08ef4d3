/*
 * Runs user validation off the main thread and hands the result back on it. doInBackground clears
 * the logged-in flag, URL-encodes the credentials, gets a provider from ValidateFactory and calls
 * it with an empty extra query. onPostExecute then passes the response to the callback.
 */
package com.velrotor.reader.activityhelper;

import android.net.Uri;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.User;

public class ValidateUser extends AsyncTask<Void, Void, ValidationResponse> {
    private static final String TAG = ValidateUser.class.getSimpleName();

    public static interface ValidateUserResponse {
        public void onResponse(ValidationResponse validationResponse);
    }
    private final String email, pass, sourceId, voucherNumber;
    private final ValidateUserResponse callbackResponse;

    public ValidateUser(String email, String pass, String sourceId, String voucherNumber, ValidateUserResponse callback) {
        this.email = email;
        this.pass = pass;
        this.sourceId = sourceId;
        this.voucherNumber = voucherNumber;
        this.callbackResponse = callback;
    }

    @Override
    protected ValidationResponse doInBackground(Void... params) {
        // Cleared before any check, so the flag ends up false even when validation is turned off
        // by configuration.
        User.setLoggedIn(false);
        // With validation turned off, access is reported as granted without any network request.
        if (!Application.getVolatileResources().getBoolean(R.bool.use_validate_user))
            return new ValidationResponse(true, "", "", ValidationResponse.ValidationStatus.NONE);

        final String encodedEmail = Uri.encode(email);
        final String encodedPasswd = Uri.encode(pass);
        final String encodedSourceId = Uri.encode(sourceId);
        final String encodedVoucherNumber = Uri.encode(voucherNumber);
        ValidationProvider validationProvider = ValidateFactory.create();
        // The empty extra query makes composeExtra return the extra template formatted with "", or
        // "" when the template is empty.
        ValidationResponse validationResponse = validationProvider.validateUser(encodedEmail, encodedPasswd, encodedSourceId, encodedVoucherNumber, "");
        L.debug(TAG, "Validation response: " + validationResponse);
        return validationResponse;
    }

    @Override
    protected void onPostExecute(ValidationResponse validationResponse) {
        // Nothing is delivered when no callback was given.
        if (validationResponse != null && callbackResponse != null) {
            callbackResponse.onResponse(validationResponse);
        }
    }
}
