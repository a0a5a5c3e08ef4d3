/*
 * Builds the app's settings screen from a preference XML stored in the "reader_preferences" file,
 * removing sections that resource flags or device state rule out and wiring listeners on the rest.
 * onCreate inflates the XML, runs each configure step, and registers the fragment as a
 * shared-preference listener and a receiver for media mount and unmount; onDestroy unregisters
 * both. Values written to the preference file reach onSharedPreferenceChanged, which refreshes
 * list summaries and starts side effects: push registration, auto-download scheduling and
 * auto-delete work. A storage change moves files in a background task, under a wake lock and with
 * a progress dialog fed by local broadcasts, and stores the new location only after the move
 * succeeds.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.VersionActivity;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.fragments.dialogs.OpenSourceLicensesDialog;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.RenameAndMoveFiles;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.AutoDeleteListPreference;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Preference fragment that also listens to changes in its own preference file, so side effects run
 * however a value gets written.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used both as the log tag and as the wake lock tag during a storage move.
     */
    private final static String TAG = "SettingsFragment";
    /**
     * Points at the same "reader_preferences" file the preference manager is told to use, so
     * explicit writes from listeners trigger onSharedPreferenceChanged too.
     */
    private SharedPreferences preferences;
    /**
     * Kept in a field so onDestroy can unregister the exact instance registered on the application
     * context.
     */
    private ExternalStorageBroadcastReceiver storageReceiver;
    /**
     * Source of the storage labels shown as summaries in the storage list and after a move.
     */
    private VolatileResources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = Application.getVolatileResources();

        // Must be set before addPreferencesFromResource, so the inflated preferences read and
        // persist in the file this fragment listens to rather than in the default preferences
        // file.
        getPreferenceManager().setSharedPreferencesName("reader_preferences");
        preferences = getActivity().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.preferences);

        // The configure steps rely on findPreference, so they run only after the XML is inflated;
        // several of them remove whole categories from the screen.
        configureMobileNetwork();
        configureAutoDownload();
        configureStorageLocation();
        configureAutoDelete();
        configureTracking();
        configureGooglePush();
        configureSignOut();
        configureLicenses();
        configurePrivacyPolicy();
        configureAppSummary();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount and unmount broadcasts carry a file URI, so the filter must declare the "file"
        // scheme or it matches none of them.
        filter.addDataScheme("file");

        storageReceiver = new ExternalStorageBroadcastReceiver();

        // Registered on the application context rather than the activity, so it must be
        // unregistered from that same context in onDestroy.
        Application.getAppContext().registerReceiver(storageReceiver, filter);

        Bundle args = this.getArguments();
        // Callers can pass "extra_open_auto_delete" to open the auto-delete choice dialog as soon
        // as the screen is built.
        boolean autoOpenAutoDelete = args.getBoolean("extra_open_auto_delete", false);
        if (autoOpenAutoDelete) {
            AutoDeleteListPreference listPref = (AutoDeleteListPreference) findPreference("auto_delete");
            listPref.showAutoDeleteDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate before the fragment is torn down.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        Application.getAppContext().unregisterReceiver(storageReceiver);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key may belong to a value with no preference on this screen; instanceof is false for
        // null, so only list preferences get their summary refreshed.
        Preference listPreference = findPreference(key);

        if (listPreference instanceof ListPreference) {
            updateSummary(listPreference);
        }

        if (key.equals("com.velrotor.reader.google_cloud_messaging_enabled")) {
            // If the key is missing, the default comes from a resource flag, which keeps this in
            // step with how the checkbox was first shown.
            boolean enabled = sharedPreferences.getBoolean(key, Application.getVolatileResources().getBoolean(R.bool.google_cloud_messaging_default_value));
            if (enabled) {
                CloudMessagingUtilities.register();

            } else {
                CloudMessagingUtilities.unregister();
            }

        } else if (key.equals("com.velrotor.reader.use_auto_download")) {
            boolean enabled = sharedPreferences.getBoolean(key, false);

            Activity activity = getActivity();
            if (activity != null) {
                // From API 21 the job service handles periodic downloads; older versions use the
                // alarm-based receiver, so a toggle schedules or cancels on whichever path the
                // device uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (enabled) {
                        DownloadJobService.Companion.scheduleJob(activity);
                    } else {
                        DownloadJobService.Companion.cancelJob(activity);
                    }

                } else {
                    if (enabled) {
                        AutoDownloadReceiver.scheduleAlarm(activity);
                    } else {
                        AutoDownloadReceiver.cancelAlarm(activity);
                    }
                }
            }
        } else if (key.equals("auto_delete")) {
            // This listener fires after the write, so the value read here is the one just stored.
            // "0" clears the auto-delete prevention flags; any other value runs an AutoDelete pass
            // when the feature flag is on.
            String previousValue = sharedPreferences.getString("auto_delete", Application.getVolatileResources().getString(R.string.auto_delete_default_value));
            if (previousValue.equals("0")) {
                // Reset all star markings
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Locks on AutoDelete.class, so this reset cannot interleave with any
                        // other block that holds the same lock.
                        synchronized (AutoDelete.class) {
                            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                            // Limits the query to catalogs whose partialcontent column holds the
                            // name of the Full constant.
                            String whereClause = "partialcontent = '" +
                                    AbstractCatalogData.PartialContent.Full.name() + "'";
                            // Iterates over a copy of the returned catalogs.
                            List<Catalog> catalogs = new ArrayList<>(databaseHelper.getCatalogs(null, null, whereClause));
                            for (Catalog catalog : catalogs) {
                                // Only catalogs for which listCatalogFiles returns true have the
                                // prevention flag cleared and written back through updateStar.
                                if (catalog.listCatalogFiles()) {
                                    catalog.setAutoDeletePrevention(false);
                                    databaseHelper.updateStar(catalog);
                                }
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (getResources().getBoolean(R.bool.auto_delete_enable)) {
                // The AutoDelete runnable gets its own thread, so the preference callback on the
                // main thread returns at once.
                Thread deleteThread = new Thread(new AutoDelete());
                deleteThread.start();
            }
        }
    }

    /**
     * Leaves the screen alone when the XML has no "app_summary" entry.
     */
    private void configureAppSummary() {
        Preference summaryPreference = findPreference("app_summary");

        if (summaryPreference == null) {
            return;
        }

        setClickListener("app_summary", new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClass(preference.getContext(), VersionActivity.class);
                startActivity(intent);
                // Tapping the version entry also sets L.debugEnabled, a static flag this class
                // never clears. Returning false leaves the click unconsumed.
                L.debugEnabled = true;
                return false;
            }
        });
    }

    /**
     * When the auto-delete feature flag is off, its list is removed from the storage group; if
     * either preference is missing, nothing changes.
     */
    private void configureAutoDelete() {
        ListPreference autoDeletePreference = (ListPreference) findPreference("auto_delete");
        PreferenceGroup group = (PreferenceGroup) findPreference("storage_group");
        if (autoDeletePreference != null && group != null && !Application.getVolatileResources().getBoolean(R.bool.auto_delete_enable)) {
            group.removePreference(autoDeletePreference);
        }
    }

    /**
     * Public so any list preference can show its current entry. The caller must pass a
     * ListPreference, because of the cast. getEntry gives the label that matches the stored value.
     */
    public void updateSummary(Preference listPreference) {
        if (listPreference == null) {
            return;
        }

        CharSequence title = ((ListPreference) listPreference).getEntry();
        listPreference.setSummary(title);
    }

    /**
     * Builds the mobile-data section only if the device reports a mobile network whose state is
     * known.
     */
    private void configureMobileNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager)Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobileNetwork == null || mobileNetwork.getState() == NetworkInfo.State.UNKNOWN) {
            // Remove if network isn't 3G/4G capable
            PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
            PreferenceCategory category = (PreferenceCategory) findPreference("network_category");
            screen.removePreference(category);
        } else {
            // Setup checkbox for downloading content from mobile network
            final CheckBoxPreference downloadMobileNetwork = (CheckBoxPreference) findPreference("download_on_mobile_network");
            // The stored value defaults to false, and it decides both this checkbox and whether
            // the dialog option below is enabled.
            boolean checked = preferences.getBoolean("download_on_mobile_network", false);
            downloadMobileNetwork.setChecked(checked);
            // The listener stores the value and ticks the box itself, then updates the dependent
            // dialog option.
            downloadMobileNetwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (boolean) newValue;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("download_on_mobile_network", checked);
                    editor.apply();
                    downloadMobileNetwork.setChecked(checked);
                    updateMobileNetworkDialog(checked);
                    // Returning false stops the framework from saving the value a second time,
                    // since the write was already done above.
                    return false;
                }
            });

            // Setup checkbox that decides if you have to allow the option of downloading from mobile network
            final CheckBoxPreference seeMobileNetworkDialog = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
            // Brings the dialog option in line with the stored mobile-data choice when the screen
            // first opens.
            updateMobileNetworkDialog(checked);

            seeMobileNetworkDialog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same pattern as above: write explicitly, tick manually, return false.
                    SharedPreferences.Editor editor = preferences.edit();
                    Boolean checked = (Boolean) newValue;
                    editor.putBoolean("see_mobile_network_dialog", checked);
                    editor.apply();
                    seeMobileNetworkDialog.setChecked(checked);
                    return false;
                }
            });
        }
    }

    /**
     * Keeps the dialog option consistent with mobile downloads. Example: mobile downloads on gives
     * a greyed, unticked option; off re-enables it and restores its stored value, defaulting to
     * true.
     */
    private void updateMobileNetworkDialog(boolean checked) {
        CheckBoxPreference seeMobileNetworkDialog = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
        if (checked) {
            seeMobileNetworkDialog.setEnabled(false);
            seeMobileNetworkDialog.setChecked(false);
        } else {
            seeMobileNetworkDialog.setEnabled(true);
            seeMobileNetworkDialog.setChecked(preferences.getBoolean("see_mobile_network_dialog", true));
        }
    }

    /**
     * Removes the whole auto-download category when the feature flag is off; scheduling happens in
     * onSharedPreferenceChanged when the box is toggled.
     */
    private void configureAutoDownload() {
        PreferenceCategory autoDownloadCategory = (PreferenceCategory) findPreference("use_auto_download_category");
        PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
        if (autoDownloadCategory == null || screen == null) {
            return;
        }

        if (!Application.getVolatileResources().getBoolean(R.bool.auto_download_enable)) {
            screen.removePreference(autoDownloadCategory);
            return;
        }

        CheckBoxPreference usePreference = (CheckBoxPreference) findPreference("com.velrotor.reader.use_auto_download");
        boolean defaultValue = Application.getVolatileResources().getBoolean(R.bool.auto_download_default_value);
        usePreference.setSummary(ResourcesUtilities.getString(R.string.use_auto_download_summary));
        // The resource default applies only when the user has never saved a choice.
        boolean isAutoDownload = preferences.getBoolean("com.velrotor.reader.use_auto_download", defaultValue);
        usePreference.setChecked(isAutoDownload);
    }

    /**
     * Rebuilds the storage list from the directories that exist now. It runs at creation, on every
     * mount or unmount broadcast, and after a successful move.
     */
    private void configureStorageLocation() {
        final ListPreference storageLocation = (ListPreference) findPreference("storage_location");
        if (storageLocation == null) {
            return;
        }

        storageLocation.setOnPreferenceChangeListener(new StorageChangedListener());

        ArrayList<CharSequence> entries = new ArrayList<>();
        ArrayList<CharSequence> entryValues = new ArrayList<>();

        // Index 0 is treated as the primary storage and index 1 as the SD card; either may be
        // absent or null.
        File[] storages = Storage.getInstance().getStorageDirectories();
        // Add SD Card storage if available
        if (storages.length > 1 && storages[1] != null && storages[1].exists() && isStorageMounted(storages[1])) {
            // The free bytes feed the grey second line of the entry; buildStorageSummary drops
            // that line for a negative size.
            long external_storage = Storage.getAvailableBytes(new StatFs(storages[1].getAbsolutePath()));
            SpannableString externalString = buildStorageSummary(Application.getVolatileResources().getString(R.string.sd_card_storage), external_storage);
            entries.add(externalString);
            entryValues.add("SD_CARD");
        }

        // Add internal storage
        if (storages.length > 0 && storages[0] != null && storages[0].exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            long internal_storage = Storage.getAvailableBytes(new StatFs(storages[0].getAbsolutePath()));
            SpannableString internalString = buildStorageSummary(Application.getVolatileResources().getString(R.string.internal_storage), internal_storage);
            entries.add(internalString);
            entryValues.add("EXTERNAL");
        }

        // Entries and values are added in the same order, so index i of one matches index i of the
        // other, as ListPreference expects.
        storageLocation.setEntries(entries.toArray(new SpannableString[0]));
        storageLocation.setEntryValues(entryValues.toArray(new CharSequence[0]));

        // Runs after the entries are set, so the stored choice can be checked against what is
        // actually available.
        applyStorageSelection(storageLocation, entryValues);

        DownloadManager downloadManager = new DownloadManager();
        boolean hasOngoingDownloads = downloadManager.hasActiveDownloads();

        // Storage can't be changed while downloads are running
        storageLocation.setEnabled(!hasOngoingDownloads);

    }

    /**
     * Reconciles the stored location with the options just built and rewrites the stored value
     * when the saved location is gone. Example: stored "SD_CARD" with the card removed but primary
     * storage present stores and selects "EXTERNAL". With neither present it falls back to
     * "INTERNAL", which still shows the internal storage label.
     */
    private void applyStorageSelection(ListPreference storageLocation, ArrayList<CharSequence> entryValues) {
        // An unset value is read as "EXTERNAL", the same default the change listener uses.
        String storageKey = ReaderPreferenceUtilities.getString("storage_location", "EXTERNAL");
        if ("SD_CARD".equals(storageKey)) {
            if (entryValues.contains(storageKey)) {
                storageLocation.setValue("SD_CARD");
                storageLocation.setSummary(resources.getString(R.string.sd_card_storage));
            } else if (entryValues.contains("EXTERNAL")) {
                ReaderPreferenceUtilities.putString("storage_location", "EXTERNAL");
                storageLocation.setValue("EXTERNAL");
                storageLocation.setSummary(resources.getString(R.string.internal_storage));
            } else {
                // fallback to internal storage
                ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
                storageLocation.setValue("INTERNAL");
                storageLocation.setSummary(resources.getString(R.string.internal_storage));
            }
        } else if ("EXTERNAL".equals(storageKey) && entryValues.contains("EXTERNAL")) {
            storageLocation.setValue("EXTERNAL");
            storageLocation.setSummary(resources.getString(R.string.internal_storage));
        } else {
            // fallback to internal storage
            ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
            storageLocation.setValue("INTERNAL");
            storageLocation.setSummary(resources.getString(R.string.internal_storage));
        }
    }

    /**
     * The per-path state query exists from KitKat, so older versions treat the path as mounted and
     * rely on the exists check alone.
     */
    private boolean isStorageMounted(File storagePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String storageState = Environment.getStorageState(storagePath);
            return storageState.equals(Environment.MEDIA_MOUNTED);
        } else {
            return true;
        }
    }

    /**
     * Formats free space as gigabytes with exactly one decimal, on a second line. Example:
     * 2684354560 bytes is 2684354560 / 1024 / 1024 / 1024 = 2.5, giving the name, a line break,
     * then "2.5 GB" and the free label.
     */
    private SpannableString buildStorageSummary(String storageName, long storageSize) {
        if (storageSize >= 0) {
            double free_gigabytes = storageSize / 1024.0 / 1024.0 / 1024.0;

            // DecimalFormat follows the default locale, so the decimal separator can differ from a
            // dot.
            DecimalFormat format = new DecimalFormat();
            format.setMinimumFractionDigits(1);
            format.setMaximumFractionDigits(1);
            String freeString = "\n" + format.format(free_gigabytes) + " GB " + resources.getString(R.string.free);
            SpannableString storageString = new SpannableString(storageName + freeString);
            // Both spans start at the end of the name, so only the free-space line is shrunk to
            // 80% and coloured grey.
            storageString.setSpan(new RelativeSizeSpan(0.8f), storageName.length(), storageString.length(), 0); // set size
            storageString.setSpan(new ForegroundColorSpan(Color.GRAY), storageName.length(), storageString.length(), 0);
            return storageString;
        }

        // A negative size yields the bare name with no free-space line.
        return new SpannableString(storageName);
    }

    /**
     * Fires on the main thread whenever storage is mounted or unmounted and rebuilds the storage
     * list.
     */
    public class ExternalStorageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            L.debug(TAG, "ExternalStorageBroadcastReceiver got action " + intent.getAction());

            configureStorageLocation();
        }
    }

    /**
     * Intercepts storage changes: it never lets the framework store the new value. The value is
     * written in onPostExecute, and only after the files have moved.
     */
    private class StorageChangedListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference,
                                          Object newValue) {

            // Read straight from this fragment's preference file, with the same "EXTERNAL" default
            // used elsewhere.
            String oldStorageLocation = preferences.getString("storage_location", "EXTERNAL");
            final String newStorageLocationKey = (String)newValue;

            // Choosing the current location does nothing, and false leaves the selection as it
            // was.
            if (newStorageLocationKey.equals(oldStorageLocation)) {
                // No movement needed, so we just do nothing.
                return false;
            }

            final String oldStorageLocationKey = oldStorageLocation;

            // Without an attached activity, no move starts and the selection stays unchanged.
            final Activity activity = getActivity();

            if (activity != null) {
                // The dialog cannot be cancelled, so the user waits for the move; its maximum and
                // progress come from the broadcasts below.
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(Application.getVolatileResources().getString(R.string.moving_publications_message));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equals("com.velrotor.reader.file.moved.action")) {
                            // Both counts arrive as long extras and are narrowed to int; a missing
                            // extra counts as 0.
                            int movedFiles = (int)intent.getLongExtra("com.velrotor.areader.moved_files", 0);
                            int totalFiles = (int)intent.getLongExtra("com.velrotor.areader.total_files", 0);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMax(totalFiles);
                                progressDialog.setProgress(movedFiles);
                            }
                        }
                    }
                };
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
                // Registered before the task starts, so the first progress broadcasts are not
                // missed; onPostExecute unregisters it.
                lbm.registerReceiver(progressReceiver, new IntentFilter("com.velrotor.reader.file.moved.action"));

                PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
                // The partial wake lock keeps the CPU running through a long move, and its
                // 60-minute timeout frees it even if onPostExecute never releases it. The window
                // flag keeps the screen on meanwhile.
                final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.acquire(TimeUnit.MINUTES.toMillis(60));
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                new AsyncTask<Void, Void, Boolean>() {

                    String errorMessage = null;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Both root folders are resolved on the worker thread; if either is null
                        // the task fails without a message, and the user sees the generic toast.
                        Storage oldStorage = Storage.forLocation(oldStorageLocationKey);
                        File oldFolder = oldStorage.getRootFolder(null);
                        Storage newStorage = Storage.forLocation(newStorageLocationKey);
                        File newFolder = newStorage.getRootFolder(null);
                        if (oldFolder != null && newFolder != null) {
                            try {
                                // An IOException from the move keeps its message, which is then
                                // shown in an alert dialog.
                                new RenameAndMoveFiles().moveFiles(oldFolder, newFolder);
                            } catch (IOException e) {
                                errorMessage = e.getMessage();
                                return false;
                            }
                            return true;
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Runs on the main thread: stop progress updates, close the dialog, commit
                        // or report, then release the wake lock and the screen flag.
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
                        lbm.unregisterReceiver(progressReceiver);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (success) {
                            // The new location is stored only now, and the list preference is set
                            // to match with the matching label.
                            ReaderPreferenceUtilities.putString("storage_location", newStorageLocationKey);
                            if ("SD_CARD".equals(newStorageLocationKey)) {
                                ((ListPreference)preference).setValue("SD_CARD");
                                preference.setSummary(resources.getString(R.string.sd_card_storage));
                            } else if ("EXTERNAL".equals(newStorageLocationKey)) {
                                ((ListPreference)preference).setValue("EXTERNAL");
                                preference.setSummary(resources.getString(R.string.internal_storage));
                            } else {
                                ((ListPreference)preference).setValue("INTERNAL");
                                preference.setSummary(resources.getString(R.string.internal_storage));
                            }
                            // Rebuilds the list so the free-space figures reflect the files just
                            // moved.
                            configureStorageLocation();
                        }
                        if (!success) {
                            if (activity != null) {
                                if (errorMessage != null) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(errorMessage)
                                            .setTitle(R.string.error)
                                            .setNeutralButton(R.string.ok, null)
                                            .setCancelable(true)
                                            .show();
                                } else {
                                    String systemErrorMessage = ResourcesUtilities.getString(R.string.error_moving_files);
                                    Toast.makeText(activity, systemErrorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Checked first because the timed wake lock may have expired already.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Returns at once, before the move finishes; the selection changes only when
            // onPostExecute succeeds.
            return false; // wait for move to success...
        }
    }

    /**
     * A missing key is ignored, so callers can attach listeners to preferences that configure
     * steps may have removed.
     */
    private void setClickListener(String key, Preference.OnPreferenceClickListener clickListener) {
        Preference preference = (Preference) findPreference(key);
        if (preference == null){
            return;
        }
        preference.setOnPreferenceClickListener(clickListener);
    }

    /**
     * The push category is removed if the option is hidden or cloud messaging is off; registering
     * and unregistering happen in onSharedPreferenceChanged.
     */
    private void configureGooglePush() {
        PreferenceCategory r = (PreferenceCategory) findPreference("com.velrotor.reader.google_push_messaging");
        PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
        if (r == null || screen == null) {
            return;
        }

        boolean hideGCMOption = Application.getVolatileResources().getBoolean(R.bool.hide_google_cloud_messaging_option);
        boolean isGmsDisabled = !Application.getVolatileResources().getBoolean(R.bool.use_cloud_messaging);
        if (hideGCMOption || isGmsDisabled) {
            screen.removePreference(r);
        } else {
            CheckBoxPreference _preference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_cloud_messaging_enabled");
            _preference.setSummary(ResourcesUtilities.getText(R.string.google_push_messaging_summary));
        }
    }

    /**
     * Removes the tracking category when hidden; otherwise switching it off stops tracking at
     * once.
     */
    private void configureTracking() {
        PreferenceCategory analyticsCategory = (PreferenceCategory) findPreference("tracking_category");
        PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
        if (analyticsCategory == null || screen == null) {
            return;
        }
        boolean hideTrackingOption = Application.getVolatileResources().getBoolean(R.bool.hide_tracking_option);
        if (hideTrackingOption) {
            screen.removePreference(analyticsCategory);

        } else {
            CheckBoxPreference analyticsPreference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_analytics_enabled");
            analyticsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences.Editor editor = preferences.edit();
                    Boolean checked = (Boolean) newValue;
                    editor.putBoolean("com.velrotor.reader.google_analytics_enabled", checked);
                    editor.apply();
                    // Turning tracking off disables every current tracker, empties the tracker
                    // list and starts Fabric again with a disabled Crashlytics core. Turning it
                    // back on does nothing here.
                    if (!checked) {
                        for (AbstractTracker tracker : TrackingUtilities.INSTANCE.getTrackers()) {
                            tracker.enableTracking(false);
                        }
                        TrackingUtilities.INSTANCE.clearTrackers();
                        // Disable Crashlytics
                        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(true).build();
                        Crashlytics crashlytics = new Crashlytics.Builder().core(core).build();
                        Fabric.with(getActivity(), crashlytics);
                    }
                    // Returning true lets the checkbox update and persist itself, unlike the
                    // mobile-data listeners, which return false and tick manually.
                    return true;
                }
            });
        }
    }

    private void configureSignOut() {
        Preference signOutPreference = findPreference("sign_out");
        if (signOutPreference == null) {
            return;
        }
        // Logged-out users do not see sign-out; logged-in users see their email, else username,
        // else user id, else an empty summary.
        if (!User.isLoggedIn()) {
            PreferenceCategory appCategory = (PreferenceCategory) findPreference("com.velrotor.reader.app");
            if (appCategory != null) {
                appCategory.removePreference(signOutPreference);
            }
        } else {
            String userSummary = "";
            if (User.getEmail() != null) {
                userSummary = User.getEmail();
            } else if (User.getUsername() != null) {
                userSummary = User.getUsername();
            } else if (User.getUserId() != null) {
                userSummary = User.getUserId();
            }
            signOutPreference.setSummary(userSummary);
            setClickListener("sign_out", new SignOutOnPreferenceClickListener());

        }
    }

    private class SignOutOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Activity activity = getActivity();

            // Sign-out runs only when the host is a SettingsActivity; in any other host the tap
            // does nothing.
            if (activity != null && activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).signOut();
            }

            return true;
        }

    }

    private void configureLicenses() {
        setClickListener("open_source_licenses", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Any licenses dialog already shown is removed in the same transaction, so
                // repeated taps do not stack dialogs.
                Fragment previousDialog = fragmentManager.findFragmentByTag("dialog_licenses");
                if (previousDialog != null) {
                    fragmentTransaction.remove(previousDialog);
                }
                // Adding to the back stack lets Back close the dialog; show commits the
                // transaction with the tag.
                fragmentTransaction.addToBackStack(null);

                OpenSourceLicensesDialog dialog = new OpenSourceLicensesDialog();
                dialog.show(fragmentTransaction, "dialog_licenses");

                return false;
            }
        });
    }

    private void configurePrivacyPolicy() {
        // An empty policy URL removes the entry, after which setClickListener finds no preference
        // and attaches nothing.
        if (TextUtils.isEmpty(Application.getVolatileResources().getString(R.string.privacy_policy_url))) {
            PreferenceGroup group = (PreferenceGroup) findPreference("com.velrotor.reader.app");
            Preference privacyPolicyPreference = findPreference("privacy_policy");

            if (privacyPolicyPreference != null && group != null) {
                group.removePreference(privacyPolicyPreference);
            }
        }

        setClickListener("privacy_policy", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the configured policy URL, with its title, in the app's web view activity.
                WebActivity.openInWebView(getActivity(),
                        Application.getVolatileResources().getString(R.string.privacy_policy_url),
                        Application.getVolatileResources().getString(R.string.privacy_policy_title));
                return true;
            }
        });
    }

}
