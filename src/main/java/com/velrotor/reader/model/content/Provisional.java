/*
 * Turns a service's JSON list of available publications into catalog entries, choosing a cover and
 * front-page images for each entry, and fetches that list over HTTP. fetchAvailable fills a URL
 * template, sends a cached OkHttp request and hands the body to parseList. parseList builds one
 * Provisional per element of "items". Each constructor passes the core fields to the superclass,
 * then uses pickImage for the cover and for each section's teaser.
 */
package com.velrotor.reader.model.content;

import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.OkHttpFactory;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.VolatileResources;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalog data built from the kiosk service's list of available publications.
 */
@Deprecated
public class Provisional extends AbstractCatalogData implements Serializable {
    private static final long serialVersionUID = 1770224129216178166L;
    private static final String TAG = Provisional.class.getSimpleName();

    /**
     * Compiled when the class loads, so the application context must already be available at that
     * point.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile(Application.getAppContext().getString(R.string.title_date_pattern));

    //-----------------------------------------------------------------------------------------------------------------------
    // Provisional content
    //-----------------------------------------------------------------------------------------------------------------------
    public static class FrontPage implements Serializable {
        private static final long serialVersionUID = 4291356954784173102L;

        /**
         * The page number that is substituted into this front page's image URL template.
         */
        private final int mPage;
        private final Image mImage;

        public FrontPage(int page, Image image) {
            mPage = page;
            mImage = image;
        }
    }

    public static class Image implements Serializable {
        private String mUrl;
        private int mWidth;
        private int mHeight;

        public Image(String url, int width, int height) {
            mUrl = url;
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * Null when the JSON has no usable "image_alternatives"; the superclass width and height are
     * then left as passed in.
     */
    private final Image mCoverImage;
    private final FrontPage[] mFrontPages;
    private boolean mFromTitles;
    private boolean mShowNewBadge;
    private boolean mIsArticlesImported;

    /**
     * A missing "content_version" falls back to "spread_version". The width and height start at 0
     * and are replaced by the cover's size when a cover exists. "archive" counts only when its
     * string form equals "true". A missing required key throws JSONException, which fails the
     * whole entry.
     */
    public Provisional(JSONObject jsonObject) throws JSONException {
        super(jsonObject.getString("customer"),
                jsonObject.getString("publication_date"),
                jsonObject.getInt("catalog"),
                jsonObject.getInt("pages"),
                jsonObject.optInt("content_version", jsonObject.getInt("spread_version")),
                jsonObject.getInt("spread_version"),
                0, 0,
                jsonObject.getString("folder_id"),
                jsonObject.has("archive") && Boolean.TRUE.toString().equals(jsonObject.getString("archive")),
                1);
        // optBoolean yields false when the key is absent or not a boolean.
        mIsArticlesImported = jsonObject.optBoolean("articles_imported");

        final DisplayMetrics metrics = Application.getVolatileResources().getDisplayMetrics();
        final JSONArray coverAlternatives = jsonObject.optJSONArray("image_alternatives");

        title = jsonObject.optString("title");
        mCoverImage = pickImage(metrics, coverAlternatives);
        if (mCoverImage != null) {
            width = mCoverImage.mWidth;
            height = mCoverImage.mHeight;
        }

        final JSONArray sections = jsonObject.optJSONArray("sections");
        if (sections != null && sections.length() > 0) {
            mFrontPages = new FrontPage[sections.length()];

            // Each element must be a JSON object, or the cast fails. The image URL's PAGE
            // placeholder gets the section's front_page number, so front_page 3 fills PAGE with 3.
            for (int i = 0; i < sections.length(); i++) {
                final JSONObject section = (JSONObject) sections.get(i);
                final int page = section.getInt("front_page");
                final JSONArray pageAlternatives = section.optJSONArray("page_teaser_image_alternatives");
                Image image = pickImage(metrics, pageAlternatives);

                if (image != null) {
                    Replace urlReplace = Replace.of((CharSequence) image.mUrl);
                    urlReplace.put("PAGE", page);
                    image.mUrl = urlReplace.getResult().toString();
                }

                mFrontPages[i] = new FrontPage(page, image);
            }
        } else {
            // Without sections there is one front page, page 1, which shares the cover Image
            // object. The cover is never rewritten with a page number.
            mFrontPages = new FrontPage[1];
            mFrontPages[0] = new FrontPage(1, mCoverImage);
        }
    }

    /**
     * The screen width appears on both sides of the comparison and cancels out, so a candidate
     * replaces the current pick only when it is strictly wider. Ties keep the earlier one. For
     * example, widths 600, 1200 and 1200 keep the first 1200. A null or empty array returns null.
     */
    protected Image pickImage(DisplayMetrics metrics, JSONArray image) throws JSONException {
        Image image1 = null;

        if (image != null && image.length() > 0) {
            // Keeps the widest of the alternatives
            for (int i = 0; i < image.length(); i++) {
                final JSONObject candidate = image.getJSONObject(i);
                if (image1 == null || (metrics.widthPixels - candidate.getInt("width") < metrics.widthPixels - image1.mWidth)) {
                    image1 = new Image(candidate.getString("url"), candidate.getInt("width"), candidate.getInt("height"));
                }
            }
        }

        return image1;
    }

    /**
     * A missing or empty "items" array gives an empty list. Malformed JSON, or any single item
     * that fails to parse, is logged and also gives an empty list, so one bad item discards all
     * the others.
     */
    public static List<Provisional> parseList(String multipleProvisionalsJson) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(multipleProvisionalsJson);
            final JSONArray items = jsonObject.optJSONArray("items");
            final List<Provisional> provisionals;
            if (items != null && items.length() > 0) {
                provisionals = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    provisionals.add(new Provisional(items.getJSONObject(i)));
                }
            } else {
                provisionals = new ArrayList<>();
            }
            return provisionals;
        } catch (JSONException e) {
            L.error(TAG, "Unable to parse: " + multipleProvisionalsJson);
            L.error(TAG, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Convenience function for retrieving available catalogs for the configured titles
     *
     * @return List of available catalogs
     */
    public static List<Provisional> listCatalogFiles() throws IOException {
        // Runs with an empty date, which becomes "tomorrow", a null limit, which becomes 14, and 0
        // for both date direction and offset.
        return fetchAvailable(UserConfig.getTitles(), "", null, 0, 0);
    }

    public void setFromTitles(boolean fromTitles) {
        mFromTitles = fromTitles;
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time. Null or empty titles
     * return an empty list without any network call. Network failures and non-success status codes
     * are logged and rethrown as IOException. JSON errors are not thrown; they come back as an
     * empty list from parseList.
     */
    public static synchronized List<Provisional> fetchAvailable(String[] titles, String date, Integer limit, int dateDirection, int dateOffset) throws IOException {
        final VolatileResources vr = Application.getVolatileResources();
        // The resource holds milliseconds; the cache settings below divide it by 1000 with integer
        // division. For example, 90500 becomes 90 seconds, and any value under 1000 becomes 0.
        final int maxAge = vr.getInteger(R.integer.kiosk_xml_redownload_period); // miliseconds

        if (titles == null || titles.length == 0) {
            L.warn(TAG, "Unable to get provisionals without titles parameter");
            return new ArrayList<>();
        }

        if (TextUtils.isEmpty(date)) {
            date = "tomorrow";
        }

        // Format the url
        final Replace urlReplace = Replace.of((CharSequence) vr.getString(R.string.url_kiosk));

        // Common parameters go into the template before the call-specific ones.
        URLHelper.addCommonParameters(urlReplace);

        // Add in other parameters
        urlReplace.put("TITLES", Uri.encode(StringHelper.join(titles, ",")));
        urlReplace.put("DATE", date);
        // A null or non-positive limit is sent as 14.
        urlReplace.put("LIMIT", (limit != null && limit.intValue() > 0) ? limit.intValue() : 14);
        urlReplace.put("DATE_DIRECTION", dateDirection);
        urlReplace.put("DATE_OFFSET", dateOffset);

        // Only fill in the extras when the url template has a placeholder for them
        if (urlReplace.containsKey("EXTRAS")) {
            // The settings JSON takes priority, then the base JSON, then an empty string.
            urlReplace.put("EXTRAS", AppConfig.getInstance().getSettings().getJson().optString("available_extras", AppConfig.getInstance().getBaseJson().optString("available_extras", "")));
        }
        final String url = urlReplace.getResult().toString();

        // Log the url for debugging
        L.debug(TAG, "Available: " + URLHelper.maskForLog(url));

        // Create the okhttp request
        final Request.Builder builder = new Request.Builder();
        final CacheControl.Builder cb = new CacheControl.Builder();
        // The same value bounds both freshness and staleness, so a cached response up to twice
        // this age may still be served.
        cb.maxAge(maxAge / 1000, TimeUnit.SECONDS);
        cb.maxStale(maxAge / 1000, TimeUnit.SECONDS);
        builder.cacheControl(cb.build());
        builder.url(url);
        final Request request = builder.build();
        // Make the request
        final OkHttpClient client = OkHttpFactory.INSTANCE.getClient();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            // The body can be read only once; it is read here before the response is closed in the
            // finally block.
            final String responseJSON = response.body().string();
            L.info(TAG, "Available response: " + response);

            // Parse the response
            return Provisional.parseList(responseJSON);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            throw e;
        } finally {
            Utils.closeQuietly(response);
        }
    }
}
