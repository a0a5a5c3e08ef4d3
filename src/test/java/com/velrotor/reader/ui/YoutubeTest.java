/*
 * Tests the video overview and the video dialog. YoutubeOverviewActivity lists the three videos of
 * a ContentServer playlist, newest first. Tapping a card starts YoutubeDialogActivity with that
 * video's id. Leaving the dialog with back returns RESULT_OK, the play position in milliseconds
 * and the playing state.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
  }

  @Test
  public void playlistListsVideosAndTheDialogPlaysOneAndReturnsItsTimestamp() throws Exception {
    YoutubeOverviewActivity overview = Robolectric.buildActivity(YoutubeOverviewActivity.class).setup().get();
    RecyclerView list = overview.findViewById(R.id.youtube_player_recycler_view);
    // The list fills after a background load, so the test waits up to 200 rounds for three bound
    // rows.
    for (int i = 0; i < 200 && list.getChildCount() < 3; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("The harbour bridge opens", ((TextView) list.getChildAt(0).findViewById(R.id.youtube_content_title)).getText().toString());
    assertEquals("Festival lineup", ((TextView) list.getChildAt(1).findViewById(R.id.youtube_content_title)).getText().toString());
    // The adapter's items field is read through reflection to reach the dates, which the rows do
    // not show.
    List<YoutubeContentItem> items = ReflectionHelpers.getField(list.getAdapter(), "items");
    assertEquals("2024-05-08", items.get(0).getDate());
    // The first and third items are dated 2024-05-08 and 2024-05-06, so the list runs from newest
    // to oldest.
    assertEquals("2024-05-06", items.get(2).getDate());

    // The card of the second row, "Festival lineup", starts the dialog with its video id under
    // "YOUTUBE_VIDEO_ID_DIALOG".
    list.getChildAt(1).findViewById(R.id.youtube_content_cardview).performClick();
    Intent play = shadowOf(overview).getNextStartedActivity();
    assertEquals("vlrFestival2", play.getStringExtra("YOUTUBE_VIDEO_ID_DIALOG"));
    ActivityController<YoutubeDialogActivity> controller = Robolectric.buildActivity(YoutubeDialogActivity.class, play).setup();
    shadowOf(Looper.getMainLooper()).idle();
    YoutubeDialogActivity dialog = controller.get();
    // The dialog's player must hold the same video id, read through its private fields.
    assertEquals("vlrFestival2", ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "player"), "videoId"));
    // Under Robolectric this moves the simulated clock forward by 4000 ms instead of sleeping,
    // which stands in for four seconds of playing.
    SystemClock.sleep(4000);
    dialog.onBackPressed();
    ShadowActivity shadow = shadowOf(dialog);
    assertTrue(dialog.isFinishing());
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    // The timestamp returned equals the 4000 ms advanced, and the playing state is still true.
    assertEquals(4000, shadow.getResultIntent().getIntExtra("YOUTUBE_TIMESTAMP_DIALOG", -1));
    assertTrue(shadow.getResultIntent().getBooleanExtra("YOUTUBE_VIDEO_PLAYING_STATE", false));
  }
}
