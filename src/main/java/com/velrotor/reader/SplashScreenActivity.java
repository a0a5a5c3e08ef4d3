/*
 * Shows the splash layout, adding the first stored splash ad's image for the current orientation
 * when its file is in local storage. After a configured delay it opens the kiosk, or the library
 * when there is no network, passing on the launch intent's action, data and extras.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.Collections;
import java.util.List;

/**
 * The launcher: shows the splash with the stored splash ad, then opens the kiosk (the library when offline) with the push or deep-link data it was started with.
 */
public class SplashScreenActivity extends AppCompatActivity {
  private final Handler handler = new Handler();
  /**
   * Kept as a single instance so that onPause can remove exactly the callback that was posted.
   */
  private final Runnable openKiosk = this::openKiosk;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppComponentWrapper.Companion.getComponent(getApplication()).inject(this);
    setContentView(R.layout.activity_splash);
    AppConfig.getInstance();
    showSplashAd();
  }

  /** The stored splash ad in its image for this orientation, if the ads feed brought one. */
  private void showSplashAd() {
    List<Ad> ads = DatabaseHelper.getInstance().getAds(AdTypes.SPLASH, null, null, null, null, null, null, false, false);
    String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    // Only the first ad's sources are checked, and with no ads the loop runs zero times.
    for (AdSource source : ads.isEmpty() ? Collections.<AdSource>emptyList() : ads.get(0).getSources()) {
      // A source fits when its orientation matches or is "any" and its file exists in storage. The
      // first fit is shown and tracked, and the rest are skipped.
      if ((source.getOrientation().equals(orientation) || "any".equals(source.getOrientation())) && Storage.getInstance().fileExists(source.getAdUrl())) {
        ImageView view = findViewById(R.id.splash_ad);
        view.setImageBitmap(BitmapFactory.decodeFile(Storage.getInstance().getFile(source.getAdUrl()).getPath()));
        view.setVisibility(View.VISIBLE);
        TrackingUtilities.INSTANCE.trackAd(null, ads.get(0), null, 0);
        return;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The delay restarts on every resume and onPause cancels it, so leaving the splash early opens
    // nothing.
    handler.postDelayed(openKiosk, getResources().getInteger(R.integer.splash_duration));
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(openKiosk);
    super.onPause();
  }

  private void openKiosk() {
    Intent intent = new Intent(this, NetworksUtility.isNetworkAvailable() ? KioskActivity.class : LibraryActivity.class);
    Intent started = getIntent();
    intent.setAction(started.getAction());
    intent.setData(started.getData());
    // Extras are copied only when present, while action and data are copied as they are.
    if (started.getExtras() != null) {
      intent.putExtras(started.getExtras());
    }
    startActivity(intent);
    // Finishing removes the splash, so going back does not return to it.
    finish();
  }
}
