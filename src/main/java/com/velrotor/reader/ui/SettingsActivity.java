/*
 * Hosts the preferences screen in a toolbar activity whose up button acts as back, with a
 * slide-out animation when leaving. The settings fragment is added only on first creation and gets
 * the auto-delete flag from the intent, false when absent.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.fragment.SettingsFragment;
import com.velrotor.reader.utilities.ActivityUtility;

public class SettingsActivity extends BaseActivity {


    @Override
    public boolean isNavigationEnabled() {
        // Turns off the navigation that BaseActivity would otherwise provide.
        return false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed() so the slide-out animation applies to the closing
        // activity.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = setupToolbar();
        getSupportActionBar().setTitle(R.string.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            PreferenceFragment settingsFragment = new SettingsFragment();
            Bundle b = new Bundle();

            // Passes the flag on as a fragment argument so the fragment can open its auto-delete
            // option directly.
            b.putBoolean("extra_open_auto_delete",
                    ActivityUtility.getBoolean(getIntent(), savedInstanceState, "extra_open_auto_delete", false));
            settingsFragment.setArguments(b);

            getFragmentManager().beginTransaction().add(R.id.container, settingsFragment).commit();
        }
    }
}
