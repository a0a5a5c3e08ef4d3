/*
 * Holds one video entry parsed from a JSON object whose snippet carries a title, description,
 * resourceId.videoId, publishedAt and thumbnails. The constructor reads everything once. A
 * JSONException keeps the fields already read and turns the rest into empty strings, with an empty
 * thumbnail URL and -1 sizes. The publish date is reduced to yyyy-MM-dd, and which thumbnail is
 * picked depends on screen size.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Screen;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentItem implements Serializable {
    private final String TAG = YoutubeContentItem.class.getSimpleName();
    private final static long serialVersionUID = 1L;

    private String mTitle;
    private String mDescription;
    private String mEmpty;
    private String mVideoImageThumb;
    private String mVideoId;
    private String mDate;

    private final int mVideoImageWidth;
    private final int mVideoImageHeight;

    /**
     * The constant names double as keys in the thumbnails object.
     */
    public enum ThumbnailSize {
        medium,
        high,
        standard,
        maxres
    }

    public YoutubeContentItem(JSONObject object) {
        String itemTitle = null;
        String itemDesc = null;
        JSONObject jsonVideoImageObject;
        String itemVideoId = null;
        String itemDate = null;

        try {
            JSONObject snippetObject = object.getJSONObject("snippet");
            itemTitle = snippetObject.getString("title");
            itemDesc = snippetObject.getString("description");
            itemVideoId = snippetObject.getJSONObject("resourceId").getString("videoId");
            // Read again from the root object through a helper that returns empty instead of
            // throwing. formatDate then falls back to the current date.
            itemDate = getNestedStringOrEmpty(object, "snippet", "publishedAt");
            itemDate = formatDate(itemDate, "yyyy-MM-dd");
            jsonVideoImageObject = getThumbnail(snippetObject);
        } catch (JSONException e) {
            jsonVideoImageObject = new JSONObject();
        }

        // Must be set before the orEmpty calls below, because orEmpty returns this field for null
        // input.
        mEmpty = "";
        mTitle = orEmpty(itemTitle);
        mDescription = orEmpty(itemDesc);
        // optString and optInt give an empty URL and -1 sizes when the thumbnail object is empty
        // after a parse failure. The adapter treats sizes that are not positive as unknown.
        mVideoImageThumb = jsonVideoImageObject.optString("url");
        mVideoImageWidth = jsonVideoImageObject.optInt("width", -1);
        mVideoImageHeight = jsonVideoImageObject.optInt("height", -1);
        mVideoId = orEmpty(itemVideoId);
        mDate = orEmpty(itemDate);
    }

    /**
     * Prefers standard only on large screens, then high, then medium, then the default entry. If
     * even the default key is missing, getJSONObject throws and the constructor falls back to an
     * empty thumbnail.
     */
    private JSONObject getThumbnail(JSONObject snippetObject) throws JSONException {
        JSONObject thumbnailsObject = snippetObject.getJSONObject("thumbnails");
        JSONObject jsonObject;

        if( thumbnailsObject.has(ThumbnailSize.standard.name()) && Screen.isLargeScreen()) {
            jsonObject = thumbnailsObject.getJSONObject(ThumbnailSize.standard.name());
        } else if( thumbnailsObject.has(ThumbnailSize.high.name()) ) {
            jsonObject = thumbnailsObject.getJSONObject(ThumbnailSize.high.name());
        } else if( thumbnailsObject.has(ThumbnailSize.medium.name()) ) {
            jsonObject = thumbnailsObject.getJSONObject(ThumbnailSize.medium.name());
        } else { // Return default thumbnail as a last resort
            jsonObject = thumbnailsObject.getJSONObject("default");
        }

        return jsonObject;
    }

    /**
     * On any lookup failure, logs the resource prefix followed by each key and a comma, for
     * example "snippet,publishedAt,", and returns an empty string.
     */
    public String getNestedStringOrEmpty(final JSONObject json, final String... searchPath) {
        try {
            return getNestedString(json, searchPath);
        } catch(JSONException e) {
            final StringBuilder builder = new StringBuilder(Application.getVolatileResources().getString(R.string.log_warning_json_error_search_path));
            for(final String key : searchPath) {
                builder.append(key).append(',');
            }
            L.warn(TAG, builder.toString());
            return "";
        }
    }

    /**
     * Walks every key but the last as a nested object and reads the last one as a string. At least
     * one key is required.
     */
    public static String getNestedString(final JSONObject json, final String... searchPath) throws JSONException {
        JSONObject inner = json;
        for(int i = 0; i < searchPath.length - 1; i++) {
            inner = inner.getJSONObject(searchPath[i]);
        }
        return inner.getString(searchPath[searchPath.length - 1]);
    }

    public String getDate() {
        return mDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getThumbnailUrl() {
        return mVideoImageThumb;
    }

    public int getVideoImageHeight() {
        return mVideoImageHeight;
    }

    public int getVideoImageWidth() {
        return mVideoImageWidth;
    }

    private String orEmpty(String string) {
        return string == null ? mEmpty : string;
    }

    /**
     * Parses the input as a timestamp with fractional seconds and a literal Z, then formats it
     * with the out pattern in the default locale, so "2017-12-01T16:00:03.000Z" with "yyyy-MM-dd"
     * gives "2017-12-01". Input that fails to parse, including an empty string, leaves the current
     * time in date, so today's date is returned.
     */
    public String formatDate(String input, String out) {

        String inPattern = "yyyy-MM-dd'T'HH:mm:ss.S'Z'";  //"2017-12-01T16:00:03.000Z", meaning it's GMT 0
        SimpleDateFormat inSdf = new SimpleDateFormat(inPattern, Locale.getDefault());

        Date date = new Date();
        try {
            date = inSdf.parse(input);
        } catch (ParseException e) {
            L.warn(TAG, "Could not parse to Date object", e);
        }

        SimpleDateFormat outSdf = new SimpleDateFormat(out, Locale.getDefault());

        String result = outSdf.format(date);

        return result;
    }
}
