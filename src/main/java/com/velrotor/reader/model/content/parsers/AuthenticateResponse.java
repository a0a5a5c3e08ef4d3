/*
 * Holds the outcome of an authentication request, built either from explicit error, message and
 * reason strings or from the JSON text of a response. The JSON constructor reads the error fields
 * and a nested urls object, and it always hands user_data to User. When no error is present, it
 * also stores the user id type, id field, user id and session key in User and reinitialises every
 * tracker. The backdrop getters choose among the stored image URLs by screen size, resolution and
 * WebP support.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication response data class.
 */
@Deprecated
public class AuthenticateResponse implements Serializable {

    private static final String TAG = AuthenticateResponse.class.getSimpleName();

    private static final long serialVersionUID = 2958425402147064999L;
    private String mTeaser = null;
    private String mBackdrop = null;
    private String mBackdropWebpSmall = null;
    private String mBackdropWebpLarge = null;
    private String mBackdropJpgLarge = null;

    private String mVector = null;
    private String mArchive = null;
    private String mError = null;
    private String mMessage = null;
    private String mReason = null;
    private boolean mAuthorized;
    private JSONObject mJsonObject = null;

    public final String getArchive() {
        return mArchive;
    }

    public final String getBackdrop() {
        // Large screens get the 1536 JPG URL when one was sent; otherwise the default backdrop is
        // returned, which may itself be null.
        if (Screen.isLargeScreen() && mBackdropJpgLarge != null) {
            return mBackdropJpgLarge;
        }
        return mBackdrop;
    }

    public final String getError() {
        return mError;
    }

    public final JSONObject getJsonObject() {
        return mJsonObject;
    }

    public final String getMessage() {
        return mMessage;
    }

    public String getReason() {
        return mReason;
    }

    public final String getTeaser() {
        return mTeaser;
    }

    public final String getVector() {
        return mVector;
    }

    public final String getBackdropWebp() {
        if (Screen.supportsWebp()) {
            // High-resolution screens prefer the 2048 WebP URL, any screen falls back to the 1024
            // one, and the result is null when neither exists or WebP is unsupported.
            String backDrop = (mBackdropWebpLarge != null) && Screen.isHighResolution() ? mBackdropWebpLarge : null;
            if (backDrop == null && mBackdropWebpSmall != null) {
                backDrop = mBackdropWebpSmall;
            }
            return backDrop;
        }
        return null;
    }

    public AuthenticateResponse(String pError, String pMessage, String pReason) {
        // Only these three fields are set, and isOk is true exactly when pError is null.
        mError = pError;
        mMessage = pMessage;
        mReason = pReason;
    }

    /**
     * Create Authentication from json response.
     * NB! If the given json string is invalid json, this Authentication can still be 'ok', but should never be used.
     */
    public AuthenticateResponse(final String pJsonString) {
        try {
            mJsonObject = new JSONObject(pJsonString);
            L.debug(TAG, "Auth response: " + mJsonObject.toString());
            // optString with a null default leaves mError null when the key is absent, which is
            // what makes isOk true.
            mError = mJsonObject.optString("error", null);
            mMessage = mJsonObject.optString("message", null);
            mReason = mJsonObject.optString("reason", null);

            final JSONObject urls = mJsonObject.optJSONObject("urls");
            if (urls != null) {
                mTeaser = urls.optString("teaser", null);
                mBackdrop = urls.optString("backdrop", null);
                mBackdropWebpSmall = urls.optString("backdrop_1024webp", null);
                mBackdropWebpLarge = urls.optString("backdrop_2048webp", null);
                mBackdropJpgLarge = urls.optString("backdrop_1536jpg", null);
                mVector = urls.optString("vector", null);
                mArchive = urls.optString("archive", null);
            }

            final JSONObject userData = mJsonObject.optJSONObject("user_data");
            if (userData != null) {
                // An access_type inside user_data replaces the top-level reason; when it is
                // missing, the earlier reason is kept.
                mReason = userData.optString("access_type", mReason);
            }
            // Runs even for error responses, and passes null when user_data is absent.
            User.setUserData(userData);

            if (isOk()) {
                //First user ID fields and user type:
                final String userType = mJsonObject.optString("user_id_type", "client");
                User.setUserIdType(userType);
                final JSONArray fieldNames = mJsonObject.optJSONArray("user_id_fields");
                // Only the first listed field name is used; when one exists, the trackers are
                // reinitialised here and again after the user id is set below.
                if (fieldNames != null && fieldNames.length() > 0) {
                    User.setUserIdField(fieldNames.optString(0));
                    for (final AbstractTracker aTracker : TrackingUtilities.instance.getTrackers()) {
                        aTracker.reinitialize();
                    }
                }

                //Then the user id itself:
                final String userId = mJsonObject.optString("user_id", "");
                // A missing user_id or key is stored as an empty string, not null.
                User.setUserId(userId);
                User.setSessionKey(mJsonObject.optString("key", ""));
                for (final AbstractTracker aTracker : TrackingUtilities.instance.getTrackers()) {
                    aTracker.reinitialize();
                }
            }
        } catch (JSONException e) {
            // Fields assigned before the failing call keep their values, and the rest stay null.
            L.error(TAG, "JSONException: " + e.getMessage(), e);
            L.error(TAG, "JSON data was : " + pJsonString);
        }
    }

    public boolean isOk() {
        return mError == null;
    }

}
