package com.velrotor.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.ui.KioskActivity;

/**
 * The launcher: shows the splash, then opens the kiosk with the push or deep-link data it was started with.
 */
public class SplashScreenActivity extends AppCompatActivity {
  private final Handler handler = new Handler();
  private final Runnable openKiosk = this::openKiosk;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppComponentWrapper.Companion.getComponent(getApplication()).inject(this);
    setContentView(R.layout.activity_splash);
    AppConfig.getInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.postDelayed(openKiosk, getResources().getInteger(R.integer.splash_duration));
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(openKiosk);
    super.onPause();
  }

  private void openKiosk() {
    Intent intent = new Intent(this, KioskActivity.class);
    Intent started = getIntent();
    intent.setAction(started.getAction());
    intent.setData(started.getData());
    if (started.getExtras() != null) {
      intent.putExtras(started.getExtras());
    }
    startActivity(intent);
    finish();
  }
}
