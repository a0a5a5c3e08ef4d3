package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.velrotor.stub.ContentServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user would, on Robolectric with the content stand-in: launches the manifest's launcher
 * through the real Application, prints the texts of the screen the user lands on, then taps each view-id name
 * of -Dtaps=name1,name2 in order (in the dialog shown, if one is; android ids such as button1 too) and prints the screen after each tap.
 * Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  private ActivityController<? extends Activity> controller;
  private Activity current;

  @Test
  public void run() throws Exception {
    ContentServer.start();
    android.app.Application app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
    launcher.setClassName(app, info.activityInfo.name);
    launch(launcher);
    settle();
    print("start");
    String taps = System.getProperty("taps", "");
    for (String name : taps.split(",")) {
      if (name.trim().isEmpty()) {
        continue;
      }
      int id = current.getResources().getIdentifier(name.trim(), "id", app.getPackageName());
      id = id != 0 ? id : current.getResources().getIdentifier(name.trim(), "id", "android");
      Dialog dialog = dialog();
      View view = dialog != null ? dialog.findViewById(id) : current.findViewById(id);
      if (view == null) {
        System.out.println("== no view " + name + " on " + current.getClass().getSimpleName());
        continue;
      }
      view.performClick();
      settle();
      print("tap " + name);
    }
  }

  /** Lets the main looper and the background work run, following the activities started meanwhile. */
  private void settle() throws Exception {
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null && next.getComponent() == null) {
        System.out.println("-- opened outside the app: " + next);
      } else if (next != null) {
        if (!current.isFinishing()) {
          controller.pause().stop();
        }
        launch(next);
        i = 0;
      }
      Thread.sleep(50);
    }
  }

  private void launch(Intent intent) throws ClassNotFoundException {
    controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    current = controller.get();
  }

  private void print(String step) {
    System.out.println("== " + step + ": " + current.getClass().getSimpleName());
    printTexts(current.getWindow().getDecorView());
    Dialog dialog = dialog();
    if (dialog != null) {
      System.out.println("-- dialog");
      printTexts(dialog.getWindow().getDecorView());
    }
  }

  /** The dialog shown over the current screen (the user taps in it first), or null. */
  private Dialog dialog() {
    Dialog shown = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      Context context = dialog.getContext();
      while (context instanceof ContextWrapper && !(context instanceof Activity)) {
        context = ((ContextWrapper) context).getBaseContext();
      }
      shown = context == current && dialog.isShowing() ? dialog : shown;
    }
    return shown;
  }

  private static void printTexts(View view) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
