/*
 * Authenticates a user against the authenticate URL and supplies the buy and login fragments and
 * the logout behaviour for the authentication provider interface. authenticate fills the URL
 * template with customer, catalog, credentials, subscription, voucher and extras, performs a
 * blocking uncached request, and wraps the body in an AuthenticateResponse. logout clears the
 * stored user id and resets the trackers, but only when someone is logged in.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.OkHttpFactory;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.ui.BuyFragment;
import com.velrotor.reader.ui.LoginFragment;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StandardAuthenticationProvider implements AuthenticationProvider {

    private static final String TAG = Authenticate.class.getSimpleName();

    @Override
    public AuthenticateResponse authenticate(final String customer, int catalog, String username, String password, String subscription, String voucher, String extra) {
        // The caller's extras are merged with the configured standard extras before substitution.
        String modifiedExtra = composeExtra(extra);
        Replace replaceUrl = Replace.of((CharSequence) Application.getInstance().getString(R.string.url_authenticate));
        URLHelper.addCommonParameters(replaceUrl);
        replaceUrl.put("CUSTOMER", customer);
        replaceUrl.put("CATALOG", catalog);
        replaceUrl.put("EMAIL", username);
        replaceUrl.put("PASSWORD", password);
        replaceUrl.put("SUBSCRIPTION", subscription);
        replaceUrl.put("VOUCHER", voucher);
        replaceUrl.put("EXTRAS", modifiedExtra);
        String url = replaceUrl.getResult().toString();
        // The URL carries the email and password, so it is masked before logging.
        L.debug(TAG , "Auth with url: " + URLHelper.maskForLog(url));
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().noStore().build())
                .url(url)
                .build();
        OkHttpClient client = OkHttpFactory.INSTANCE.getClient();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // Any non-2xx status counts as failure; for example, a 401 throws here and is then
            // logged by the catch below.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            String responseString = response.body().string();
            return new AuthenticateResponse(responseString);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            // The IOException leaves this method unchecked, because this method declares no
            // checked exceptions.
            throw sneakyThrow(e);
        } finally {
            Utils.closeQuietly(response);
        }
    }

    /**
     * Joins the configured extras and the caller's extras into one query fragment, prefixing each
     * non-empty part with '&' if it lacks one. For example, standard 'a=1' and extra '&b=2' give
     * '&a=1&b=2'; if both are empty, the result is an empty string.
     */
    protected String composeExtra(String extra) {
        String standardExtra = Application.getInstance().getString(R.string.url_authenticate_extra);
        StringBuilder modifiedExtra = new StringBuilder();
        if (!TextUtils.isEmpty(standardExtra)) {
            if (!standardExtra.startsWith("&")) {
                modifiedExtra.append("&");
            }
            modifiedExtra.append(standardExtra);
        }
        if (!TextUtils.isEmpty(extra)) {
            if (!extra.startsWith("&")) {
                modifiedExtra.append("&");
            }
            modifiedExtra.append(extra);
        }
        return modifiedExtra.toString();
    }

    @Override
    public Fragment getBuyFragment() {
        return new BuyFragment();
    }

    @Override
    public Fragment getLoginFragment() {
        return new LoginFragment();
    }

    @Override
    public boolean logout() {
        // Returns whether a user was logged in; when nobody is logged in, nothing changes.
        final boolean isLoggedIn = User.isLoggedIn();
        if (isLoggedIn) {
            // The tracking calls run while the user id is still set, before it is reset to an
            // empty client id.
            TrackingUtilities.INSTANCE.trackLogout();
            TrackingUtilities.INSTANCE.userLoginChanged();
            User.setUserIdType("client");
            User.setUserId("");
            // Each tracker is reinitialized after the user id has been reset.
            for (AbstractTracker tracker : TrackingUtilities.INSTANCE.getTrackers()) {
                tracker.reinitialize();
            }
        }
        return isLoggedIn;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
