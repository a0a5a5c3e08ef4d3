/*
 * Checks a user's credentials against a remote validation endpoint and turns the reply into a
 * ValidationResponse. validateUser fills a URL template from resources with common parameters, the
 * credentials and an extras value built by composeExtra, then fetches it and reads a JSON body.
 * When access is granted it stores the returned identity on User and reinitialises every tracker.
 * Failures become a status and a resource message instead of being thrown.
 */
package com.velrotor.reader.activityhelper;

import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.MissingFormatArgumentException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardValidationProvider implements ValidationProvider {
    private static final String TAG = ValidateUser.class.getSimpleName();

    /**
     * Returns null instead of throwing when the key is absent or its value can't be converted, so
     * optional fields such as reason and message stay null.
     */
    private String getString(JSONObject jsonObject, String name) {
        try {
            return jsonObject.getString(name);
        } catch (JSONException e) {
            L.debug(TAG, Application.getVolatileResources().getFormattedString(R.string.log_debug_invalid_json_identifier, name));
            return null;
        }
    }
    
    @Override
    public ValidationResponse validateUser(String email, String pass, String sourceId, String voucherNumber, String extraQuery) {
        // Holds the server's message on success, or a localized error text on failure. It becomes
        // the response's error string, which is empty when neither is set.
        StringBuilder errorMessage = new StringBuilder();
        VolatileResources prefsUtil = Application.getVolatileResources();
        // Stays NONE on every path that parses the reply, including a refusal; only the catch
        // blocks change it.
        ValidationResponse.ValidationStatus validationStatus = ValidationResponse.ValidationStatus.NONE;
        boolean authenticated = false;
        String reason = null;
        Response urlResponse = null;
    
        try {
            String extras = composeExtra(extraQuery);
            String getString = prefsUtil.getString(R.string.url_validate_user);
            Replace urlReplace = Replace.of(getString);
            URLHelper.addCommonParameters(urlReplace);
            urlReplace.put("EMAIL", email);
            urlReplace.put("PASSWORD", pass);
            urlReplace.put("SUBSCRIPTION", sourceId);
            urlReplace.put("VOUCHER", voucherNumber);
            urlReplace.put("EXTRAS", extras);
            String url = urlReplace.getResult().toString();
    
            L.debug(TAG, "Validate with url: " + URLHelper.maskForLog(url));
    
            urlResponse = URLHelper.getResponse(url, false);
            // Parse the response
            JSONObject json = new JSONObject(urlResponse.body().string());
            // A missing or non-boolean access_granted throws JSONException, so the result becomes
            // JSON_ERROR with authenticated still false.
            authenticated = json.getBoolean("access_granted");
            reason = getString(json, "reason");
            String message = getString(json, "message");
    
            if (message != null) {
                errorMessage.append(message);
            }

            // Stored whether or not access was granted; optJSONObject yields null when user_data
            // is absent.
            User.setUserData(json.optJSONObject("user_data"));
            if (authenticated) {
                // Missing fields fall back to "client" and empty strings rather than failing the
                // parse.
                User.setUserIdType(json.optString("user_id_type", "client"));
                User.setUserId(json.optString("user_id", ""));
                User.setSessionKey(json.optString("key", ""));
                for (AbstractTracker tracker : TrackingUtilities.INSTANCE.getTrackers()) {
                    tracker.reinitialize();
                }
            }
        } catch (UnknownHostException | IllegalArgumentException e) {
            L.error(TAG, e.getMessage(), e);
            errorMessage.append(prefsUtil.getString(R.string.network_error));
            validationStatus = ValidationResponse.ValidationStatus.NETWORK_ERROR;
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            errorMessage.append(prefsUtil.getString(R.string.error_logging_in));
            validationStatus = ValidationResponse.ValidationStatus.IO_ERROR;
        } catch (JSONException e) {
            L.error(TAG, e.getMessage(), e);
            errorMessage.append(prefsUtil.getString(R.string.error_parsing_xml_data));
            validationStatus = ValidationResponse.ValidationStatus.JSON_ERROR;
        } finally {
            Utils.closeQuietly(urlResponse);
        }
    
        return new ValidationResponse(authenticated, errorMessage.toString(), reason, validationStatus);
    }

    /**
     * Builds the EXTRAS value. A null query gives "", and an empty extra template returns the
     * query unchanged. Otherwise the query is substituted into the template; for example, template
     * "&x=%s" with "a" gives "&x=a". If the template needs more than one argument, the
     * MissingFormatArgumentException is caught and "" is returned.
     */
    protected String composeExtra(String extraQuery) {
        VolatileResources prefsUtil = Application.getVolatileResources();
        try {
            String urlExtra = prefsUtil.getString(R.string.url_validate_extra);
            if (extraQuery != null) {
                return (TextUtils.isEmpty(urlExtra)) ? extraQuery : String.format(urlExtra, extraQuery);
            }
        } catch (MissingFormatArgumentException e) {
            L.error(TAG, "Missing format exception: " + e.getMessage());
        }
        return "";
    }
}
