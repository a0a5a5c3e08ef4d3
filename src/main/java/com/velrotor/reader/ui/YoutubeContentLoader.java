package com.velrotor.reader.ui;

import android.net.ConnectivityManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.OkHttpFactory;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.VolatileResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * YoutubeContentLoader loads the items of a YouTube playlist.
 *
 */
public class YoutubeContentLoader {

    private static final String TAG = YoutubeContentLoader.class.getSimpleName();

    private final VolatileResources resources;

    private final String apiKey;

    private final int redownloadPeriod;

    /**
     * Key and cache period are read once, so the loader uses the resources that are current when
     * it is constructed.
     */
    public YoutubeContentLoader() {
        resources = Application.getVolatileResources();
        apiKey = resources.getString(R.string.google_developer_api_key);
        redownloadPeriod = resources.getInteger(R.integer.kiosk_xml_redownload_period);
    }

    /**
     * Loads the items of the given playlist, or of the default playlist
     * from the resources when no playlist id is given.
     *
     * The number of items requested depends on whether the device is on a mobile network.
     *
     * @param playlistId Optional playlist id.
     * @return An ArrayList of YoutubeContentItem with the YouTube data, empty if nothing could be loaded.
     */
    public ArrayList<YoutubeContentItem> loadItems(String playlistId) {
        // Get the playlist to load
        if (playlistId == null || playlistId.length() == 0) {
            // A null or empty id falls back to the default playlist. If that is also empty, the
            // check below returns an empty list.
            playlistId = resources.getString(R.string.youtube_playlist_id);
        }
        // Without a key no request is made, and callers get an empty list rather than null.
        if (apiKey.length() == 0) {
            L.error(TAG, "No Google Developer API key available");
            return new ArrayList<>();
        }
        if (playlistId.length() == 0) {
            L.error(TAG, "YouTube playlist id");
            return new ArrayList<>();
        }

        int maxResults;

        // Use the mobile playlist size on mobile networks
        if (NetworksUtility.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
            maxResults = resources.getInteger(R.integer.youtube_playlist_size_mobile);
        } else {
            maxResults = resources.getInteger(R.integer.youtube_playlist_size_wifi);
        }

        // Fit the URL with the corresponding settings
        Replace replace = Replace.of(resources.getString(R.string.url_youtube_playlist_items));
        URLHelper.addCommonParameters(replace);
        replace.put("ID", playlistId);
        replace.put("LIMIT", maxResults);
        replace.put("API_KEY", apiKey);
        String url = replace.getResult().toString();
        // The key is masked so it never appears in the log.
        L.debug(TAG, "Loading youtube items: " + url.replace(apiKey, "***"));

        // Creating helper datastructures to fill up with items.
        ArrayList<YoutubeContentItem> items = new ArrayList<>();
        OkHttpClient client = OkHttpFactory.INSTANCE.getClient();
        Request.Builder builder = new Request.Builder()
                                    .url(url);
        CacheControl.Builder cacheControl = new CacheControl.Builder();
        // The resource value is treated as milliseconds, so 3600000 gives a max age of 3600
        // seconds. Integer division drops any part below one second.
        cacheControl.maxAge(redownloadPeriod / 1000, TimeUnit.SECONDS);
        // A cached response up to 7200 seconds past its age is still accepted.
        cacheControl.maxStale(7200, TimeUnit.SECONDS);
        builder.cacheControl(cacheControl.build());
        Request request = builder.build();

        // Runs the request and fills the list from the "items" array of the response.
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            // A body without an "items" array throws JSONException, and the result is an empty
            // list.
            JSONObject responseJson = new JSONObject(response.body().string());
            JSONArray array = responseJson.getJSONArray("items");
            // If a JSONException stops the loop part way, the items already added are still
            // returned.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject)array.get(i);
                YoutubeContentItem item = new YoutubeContentItem(object);
                items.add(item);
            }
        } catch (IOException | JSONException e) {
            L.error(TAG, e.getMessage(), e);

        } finally {
            // Runs on success and on failure, so the response is also closed when the status check
            // throws.
            Utils.closeQuietly(response);
        }
        return items;
    }
}
