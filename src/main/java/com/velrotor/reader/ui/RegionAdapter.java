/*
 * Feeds a RecyclerView region picker from the current user's kiosk configuration and remembers
 * recently chosen regions for each user. The constructor reads the "regions" array, adds, renames
 * or drops a trailing debug entry, builds the full region list and then loads recent picks from
 * preferences. When recent picks exist, the list shows a "recent" header, the recent rows, an
 * "all" header and every region; otherwise it shows just the regions. Tapping a row reports it
 * through the picker callback. A newly chosen region is also stored with the current time in the
 * recent list, which is trimmed and written back to preferences.
 */
package com.velrotor.reader.ui;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.config.Region;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.DebugPrefsUtil;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

    private static final String TAG = RegionAdapter.class.getSimpleName();
    /**
     * May be null; the click handler then does nothing.
     */
    private final RegionPickerFragment.RegionPickerCallBack callback;
    /**
     * Maximum number of recent entries kept, read from the kiosk config key with the integer
     * resource as the fallback.
     */
    private final int recentLimit;
    /**
     * Base preference key; the user id is appended so each user has a separate recent list.
     */
    private final String recentUsedKey = "com.velrotor.reader.recent_used_regions";
    private final String userId;
    private final VolatileResources resources;
    private final boolean isDarkPrimary;
    private final JSONObject config;
    /**
     * Recent picks hold only an id and a selection time; titles and images come from the matching
     * entry in regions.
     */
    private ArrayList<Region> recentRegions = new ArrayList<Region>();
    private ArrayList<Region> regions = new ArrayList<Region>();

    public RegionAdapter(RegionPickerFragment.RegionPickerCallBack callback) {
        resources = Application.getVolatileResources();
        this.callback = callback;
        isDarkPrimary = UIHelper.isDarkColor(resources.getColor(R.color.theme_primary));
        userId = UserConfig.getCurrentConfig();

        config = AppConfig.getInstance().getKiosks().getKiosk(userId);

        recentLimit = config.optInt("region_picker_show_recent_used_count", resources.getInteger(R.integer.region_picker_show_recent_used_count));

        JSONArray regionList = config.optJSONArray("regions");
        if (regionList != null) {
            String debugRegionName = DebugPrefsUtil.getDebugRegionName();
            try {
                // With a debug region name set, the last array entry is reused if its id is 9999;
                // otherwise a new entry with that id is appended. Either way the last entry ends
                // up with its title and its single-element titles array set to the debug name.
                if (!TextUtils.isEmpty(debugRegionName)) {
                    // On an empty array this index is -1, so getJSONObject throws JSONException;
                    // the catch below logs it, and the copy loop then runs over no entries.
                    JSONObject debugOption = regionList.getJSONObject(regionList.length() - 1);
                    if (debugOption.optInt("id", 0) == 9999) {
                        debugOption.put("title", debugRegionName);
                        JSONArray array = new JSONArray().put(debugRegionName);
                        debugOption.put("titles", array);
                    } else {
                        debugOption = new JSONObject();
                        debugOption.put("id", 9999);
                        debugOption.put("title", debugRegionName);
                        JSONArray array = new JSONArray().put(debugRegionName);
                        debugOption.put("titles", array);
                        regionList.put(debugOption);
                    }
                } else {
                    // Without a debug name, a trailing entry with id 9999 is dropped;
                    // JSONArray.remove exists only from API 19, so on older releases the entry
                    // stays in the list.
                    if (regionList.getJSONObject(regionList.length() - 1).optInt("id", 0) == 9999) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            regionList.remove(regionList.length() - 1);
                        }
                    }
                }
            } catch (JSONException e) {
                L.error(TAG, e.getMessage(), e);
            }

            for (int i = 0; i < regionList.length(); i++) {
                // Entries that are not objects are skipped; missing fields fall back to optInt's 0
                // and optString's empty string.
                JSONObject regionJson = regionList.optJSONObject(i);
                if (regionJson != null) {
                    regions.add(new Region(regionJson.optInt("id"), regionJson.optString("title"), regionJson.optString("image_url")));
                }
            }
        }

        loadRecentRegions();
    }

    protected int getSelectedRegionId() {
        return UserConfig.getRegionId(userId);
    }

    /**
     * Does nothing when the recent feature is off in the config (the resource boolean is the
     * fallback), leaving the list empty so no headers appear.
     */
    protected void loadRecentRegions() {
        if (!config.optBoolean("region_picker_show_recent_used", resources.getBoolean(R.bool.region_picker_show_recent_used))) {
            return;
        }
        // The stored value is a JSON object keyed by region id, each value holding "id" and
        // "time"; it defaults to "{}" when nothing has been saved.
        String recentRegionsStr = ReaderPreferenceUtilities.getString(recentUsedKey + "." + userId, "{}");
        try {
            JSONObject regionsJson = new JSONObject(recentRegionsStr);
            Iterator<String> keys = regionsJson.keys();
            while (keys.hasNext()) {
                try {
                    JSONObject row = regionsJson.getJSONObject(keys.next());
                    // A row missing "id" or "time" is logged and skipped without dropping the
                    // others.
                    recentRegions.add(new Region(row.getInt("id"), row.getLong("time")));
                } catch (JSONException e) {
                    L.error(TAG, e.getMessage(), e);
                }
            }
            // Sorted newest first by RegionTimeComparator.
            Collections.sort(recentRegions, new RegionTimeComparator());
        } catch (JSONException e) {
            L.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the two headers. Example: 3 recents and 10 regions give 15 rows: a
        // header, 3 recents, a header and 10 regions.
        if (recentRegions.size() > 0) {
            return regions.size() + recentRegions.size() + 2;
        } else {
            return regions.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header, 1 a recent row and 2 a full-list row. With 3 recents, positions 0
        // and 4 are headers, 1 to 3 are recent rows and 5 onward are regions; with no recents
        // every position is type 2.
        if (recentRegions.size() > 0 && (position == 0 || position == recentRegions.size() + 1)) {
            return 0;
        } else if (recentRegions.size() > 0 && position > 0 && position < recentRegions.size() + 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns null when a recent id no longer matches any configured region; onBindViewHolder then
     * leaves that row unbound.
     */
    private Region getRegionAt(int position) {
        int type = getItemViewType(position);
        if (type == 1) {
            Region selectedRecentRegion = recentRegions.get(position - 1);
            for (Region region : regions) {
                if (region.getId() == selectedRecentRegion.getId()) {
                    return region;
                }
            }
            return null;
        }

        if (recentRegions.size() > 0) {
            // Skips both headers and the recent rows; with 3 recents, position 5 maps to regions
            // index 0.
            return regions.get(position - 2 - recentRegions.size());
        }

        return regions.get(position);
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View rowView;
        // Headers get the header layout; recent and full-list rows share the item layout.
        if (viewType == 0) {
            rowView = layoutInflater.inflate(R.layout.regionpicker_header, parent, false);
        } else {
            rowView = layoutInflater.inflate(R.layout.regionpicker_item, parent, false);
        }

        return new RegionViewHolder(rowView);
    }

    /**
     * Returns the index to scroll to for the selected region. When recents are shown, or when the
     * selected id is not found, it returns 0, the top of the list.
     */
    public int getSelectedPosition() {
        // Not showing recent region. find the selected region.
        if (0 == recentRegions.size()) {
            for (int index = 0, size = regions.size(); size > index; index++) {
                if (regions.get(index).getId() == getSelectedRegionId()) {
                    return index;
                }
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            if (position == 0) {
                holder.headerText.setText(R.string.recent);
            } else {
                holder.headerText.setText(R.string.all);
            }
        } else {
            final Region region = getRegionAt(position);
            if (region == null) {
                return;
            }
            // A row shows either the image loaded by Glide or the trimmed title text, never both.
            if (!TextUtils.isEmpty(region.getUrl())) {
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.GONE);
                Glide.with(Application.getAppContext())
                        .load(region.getUrl())
                        .into(holder.flagImage);
            } else {
                holder.flagImage.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.VISIBLE);
                String name = region.getTitle().trim();
                holder.nameText.setText(name);
            }

            // When recents are shown, only the recent row is highlighted, so the same region is
            // not marked twice; without recents, the full-list row is highlighted.
            if (region.getId() == getSelectedRegionId() && (0 == recentRegions.size() || getItemViewType(position) == 1)) {
                holder.overlay.setBackgroundColor(resources.getColor(R.color.theme_primary));
                // The text colour contrasts with the primary colour, whose darkness was computed
                // once in the constructor.
                holder.nameText.setTextColor(isDarkPrimary ? Color.WHITE : Color.BLACK);
            } else {
                holder.overlay.setBackgroundResource(R.drawable.region_picker_selector_background);
                holder.nameText.setTextColor(resources.getColor(R.color.dark_grey));
            }

            holder.overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        // Picking a different region reports it and then records it with the
                        // current time. Tapping the already selected region only calls
                        // onCurrentRegionClicked and leaves the recent list unchanged.
                        if (region.getId() != getSelectedRegionId()) {
                            callback.onRegionSelected(region.getId(), region.getTitle());
                            long now = System.currentTimeMillis();
                            Region newRegionSelection = new Region(region.getId(), now);
                            saveRecentRegion(newRegionSelection);
                        } else {
                            callback.onCurrentRegionClicked();
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the same feature check as loadRecentRegions, so nothing is stored while recents are
     * off.
     */
    private void saveRecentRegion(Region newRegionSelection) {
        if (!config.optBoolean("region_picker_show_recent_used", resources.getBoolean(R.bool.region_picker_show_recent_used))) {
            return;
        }
        // List.remove uses Region.equals to drop an earlier entry equal to the new one before the
        // new one is appended.
        recentRegions.remove(newRegionSelection);
        recentRegions.add(newRegionSelection);

        // Sorting happens only when the list is over the limit. Because the order is newest first,
        // the removed last element is the oldest. Example: limit 3 with times 10, 20 and 30 plus a
        // new 40 sorts to 40, 30, 20, 10 and drops 10.
        if (recentRegions.size() > recentLimit) {
            Collections.sort(recentRegions, new RegionTimeComparator());
            recentRegions.remove(recentRegions.size() - 1);
        }

        JSONObject recentRegionsJsonObject = new JSONObject();

        for (Region region : recentRegions) {
            try {
                JSONObject row = new JSONObject();
                row.put("id", region.getId());
                row.put("time", region.getSelectedTime());
                // Entries are keyed by id, so two entries with the same id collapse into one when
                // stored.
                recentRegionsJsonObject.put("" + region.getId(), row);
            } catch (JSONException e) {
                L.error(TAG, e.getMessage(), e);
            }
        }

        ReaderPreferenceUtilities.putString(recentUsedKey + "." + userId, recentRegionsJsonObject.toString());
        L.debug(TAG, "Saved recent regions: " + recentRegionsJsonObject.toString());
    }

    /**
     * Orders regions by selection time, newest first. Comparing the long difference by its sign
     * avoids the overflow a cast to int could cause; a null on either side compares as equal.
     */
    public static class RegionTimeComparator implements Comparator<Region> {

        @Override
        public int compare(Region lhs, Region rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            long diff = rhs.getSelectedTime() - lhs.getSelectedTime();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Looks up views by id for both layouts; onBindViewHolder touches headerText only for header
     * rows and the other three views only for item rows.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {

        ImageView flagImage;
        TextView nameText;
        LinearLayout overlay;
        TextView headerText;

        public RegionViewHolder(View itemView) {
            super(itemView);
            flagImage = (ImageView) itemView.findViewById(R.id.region_picker_item_imageview);
            nameText = (TextView) itemView.findViewById(R.id.region_picker_item_textview);
            overlay = (LinearLayout) itemView.findViewById(R.id.region_picker_overlay);
            headerText = (TextView) itemView.findViewById(R.id.region_picker_header_text);
        }
    }
}
