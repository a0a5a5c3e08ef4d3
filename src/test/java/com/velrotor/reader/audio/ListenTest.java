/*
 * Drives the kiosk's audio features end to end under Robolectric. Each test builds a fresh app
 * graph, logs in through the login screen helpers, opens the audio tab and taps rows, the
 * mini-player or the bottom sheet. It then polls the shared AudioPlayerHelper until its state
 * relay, current track or playback time shows the expected result. Nearly every check goes through
 * await, which idles the main looper and sleeps in small steps so the player, content server and
 * download threads can progress between checks. Analytics checks read the tag manager's data layer
 * and count the pushes made before an action, so only later pushes are inspected.
 */
package com.velrotor.reader.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.audio.ui.KioskAudioFragment;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIBottomSheet;
import com.velrotor.reader.audio.utils.AudioDownloadService;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerHelper.AudioPlayerState;
import com.velrotor.reader.audio.utils.AudioUtils;
import com.velrotor.reader.audio.utils.PlaybackTimeStatus;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.databinding.AudioPlayerBottomSheetDialogBinding;
import com.velrotor.reader.model.content.AudioTrack;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.LoginBuyActivityTest;
import com.velrotor.stub.ContentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J22: the kiosk audio tab, the mini-player and the bottom-sheet player, on the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
  /**
   * Expected titles of the audio tab's two rows, in list order; awaitPlaying compares them with
   * the current track's title.
   */
  private static final String FIRST = "New bridge opens over the north harbour";
  private static final String SECOND = "Cyclists demand safer lanes";

  private Application app;
  /**
   * Taken from the component built after the singleton reset in setUp, so it is the same helper
   * the kiosk uses in this test.
   */
  private AudioPlayerHelper player;
  /**
   * Set by openAudioTab and kept so tests can pause, stop and restart the kiosk around the login
   * screen.
   */
  private ActivityController<KioskActivity> kioskController;
  private KioskActivity kiosk;

  @Before
  public void setUp() throws Exception {
    // Runs before the app is touched, so the kiosk's first requests find the content server
    // running.
    ContentServer.start();
    // one app per test: the component, database and audio cache singletons start anew
    ReflectionHelpers.setStaticField(AppComponentWrapper.class, "instance", null);
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(AudioUtils.class, "downloadCache", null);
    ReflectionHelpers.setStaticField(AudioUtils.class, "downloadManager", null);
    app = (Application) RuntimeEnvironment.getApplication();
    // Must follow the resets: getComponent then builds a new component, whose audio helper the
    // tests poll.
    player = AppComponentWrapper.Companion.getComponent(app).getAudioPlayerHelper();
  }

  /** A subscriber logs in from the menu; the player authenticates with the session of that login. */
  private static void logIn() throws Exception {
    LoginBuyActivityTest.logInFromMenu(0, "reader@velrotor.example", "north2024");
  }

  @Test
  public void audioTabPlaysAllSkipsPausesSeeksAndCaches() throws Exception {
    logIn();
    // Returns only once both rows are bound, so the title and button lookups below find real rows.
    RecyclerView list = openAudioTab();
    assertEquals(FIRST, title(list, 0));
    assertEquals(SECOND, title(list, 1));

    // Play all on the first row starts with the first article; the skip below relies on the second
    // being next.
    list.getChildAt(0).findViewById(R.id.audio_play_all_button).performClick();
    awaitPlaying(FIRST);
    View mini = kiosk.findViewById(R.id.floating_audio_constraint);
    // The mini-player's visibility is toggled on its grandparent container, not on the constraint
    // layout itself, so that is the view checked.
    await(() -> ((View) mini.getParent().getParent()).getVisibility() == View.VISIBLE);

    mini.performClick();
    AudioPlayerBottomSheetDialogBinding sheet = awaitBottomSheet();
    assertEquals(FIRST, sheet.tvChapterText.getText().toString());

    // Captured before the skip, since currentTrack changes to the second article once the skip
    // lands.
    AudioTrack ended = player.currentTrack();
    // Number of data-layer pushes so far; the scan below starts after them, so an earlier end
    // event cannot satisfy it.
    int before = TagManager.getInstance(app).getDataLayer().getPushes().size();
    sheet.getRoot().findViewById(R.id.audio_player_skip_next).performClick();
    awaitPlaying(SECOND);
    // the end event of the skip is for the track that ended (its length: 94 s, the next one's 41 s)
    await(() -> {
      List<Map<String, Object>> pushes = TagManager.getInstance(app).getDataLayer().getPushes();
      for (Map<String, Object> push : pushes.subList(before, pushes.size())) {
        if ("vl_event_audio_end".equals(push.get("event"))) {
          // Only the first end event after the skip counts: if it carries another length, the poll
          // returns false every round until await times out. The duration is converted to whole
          // seconds and boxed as Long, so a 94 s track must be pushed as the Long 94; an Integer
          // 94 would not be equal.
          return Long.valueOf(ended.getDurationUnit().toSeconds(ended.getDuration())).equals(push.get("vl_value_audio_length"));
        }
      }
      return false;
    });
    await(() -> SECOND.equals(sheet.tvChapterText.getText().toString()));

    // The play button toggles, so with the second article playing it pauses.
    sheet.ivPlay.performClick();
    await(() -> player.getStateRelay().getValue() instanceof AudioPlayerState.Pause);
    // Waits until the length is known and over 15 s, so a 15 s forward cannot be clipped at the
    // end.
    await(() -> time().getDuration() > 15000);
    // Position rounded down to whole seconds: 3 456 ms gives 3 000, and the checks then expect
    // forward to land exactly on 18 000 and rewind to return to 3 000.
    long second = time().getCurrentPosition() / 1000 * 1000;
    sheet.ivPlayerForward.performClick();
    await(() -> time().getCurrentPosition() == second + 15000);
    sheet.fbAudioRewind.performClick();
    await(() -> time().getCurrentPosition() == second);
    sheet.ivPlay.performClick();
    awaitPlaying(SECOND);

    // Downloads only progress once the requested service runs, which Robolectric does not do on
    // its own.
    runAudioDownloads();
    // The first stored audio track of that catalog is the one whose file must end up in the
    // download cache.
    AudioTrack first = DatabaseHelper.getInstance().getAudioTracksForCatalog("velrotor", 1013).get(0);
    await(() -> {
      CacheUtil.CachingCounters counters = new CacheUtil.CachingCounters();
      CacheUtil.getCached(new DataSpec(Uri.parse(first.getUrl())), AudioUtils.getDownloadCache(), counters);
      // Complete means a known, non-zero length that is fully cached, with no download still
      // running in the manager; contentLength > 0 keeps an unknown length from passing.
      return counters.contentLength > 0 && counters.totalCachedBytes() == counters.contentLength
          && AudioUtils.INSTANCE.getDownloadManager().isIdle();
    });
    // the downloads' last answer, which stops the download service, runs before the test ends
    settle();
  }

  @Test
  public void anotherTrackAsksToPlayNowOrQueueAndTheSameTrackToggles() throws Exception {
    // a voucher's login: no cloud bookmarks store the issue, which is not stored when the track plays
    LoginBuyActivityTest.logInFromMenu(3, "VOUCHER-NORTH", "");
    // Counted before the tab opens, so only pushes caused by this test's taps are scanned.
    int before = TagManager.getInstance(app).getDataLayer().getPushes().size();
    RecyclerView list = openAudioTab();
    list.getChildAt(0).findViewById(R.id.audio_item_play).performClick();
    awaitPlaying(FIRST);
    // Tapping the playing row again pauses it rather than restarting it.
    list.getChildAt(0).findViewById(R.id.audio_item_play).performClick();
    await(() -> player.getStateRelay().getValue() instanceof AudioPlayerState.Pause);
    // the trackers get the start and the end of the track
    await(() -> {
      List<Map<String, Object>> pushes = TagManager.getInstance(app).getDataLayer().getPushes();
      List<Object> events = new ArrayList<>();
      for (Map<String, Object> push : pushes.subList(before, pushes.size())) {
        events.add(push.get("event"));
      }
      // Order and repeats are not checked; both events only have to appear among the new pushes.
      return events.containsAll(List.of("vl_event_audio", "vl_event_audio_end"));
    });
    // A third tap on the paused row resumes the same article.
    list.getChildAt(0).findViewById(R.id.audio_item_play).performClick();
    awaitPlaying(FIRST);

    list.getChildAt(1).findViewById(R.id.audio_item_play).performClick();
    // Tapping another row while something plays opens the play-now-or-queue dialog; action two
    // queues that article.
    answerActionDialog(R.id.action_dialog_action_two);
    // skipping goes to it once its preparation (authentication, download request) has queued it
    await(() -> ((List<?>) ReflectionHelpers.getField(player, "queue")).size() == 2);
    // Queuing leaves the first article playing.
    awaitPlaying(FIRST);
    // With the second article queued, play() is expected to move on to it.
    player.play();
    awaitPlaying(SECOND);

    list.getChildAt(0).findViewById(R.id.audio_item_play).performClick();
    // Action one, play now, switches straight to the first article.
    answerActionDialog(R.id.action_dialog_action_one);
    awaitPlaying(FIRST);
  }

  @Test
  public void seekingStopsAtTheEndsOfTheTrackAndLongPressStops() throws Exception {
    logIn();
    RecyclerView list = openAudioTab();
    list.getChildAt(0).findViewById(R.id.audio_item_play).performClick();
    awaitPlaying(FIRST);
    // Paused at the start, so the seek checks below see exact positions rather than a moving
    // playhead.
    player.pause();
    await(() -> player.getStateRelay().getValue() instanceof AudioPlayerState.Pause);
    await(() -> time().getDuration() > 15000);
    // Length rounded down to whole seconds (94 321 ms gives 94 000), which is where a forward past
    // the end is expected to stop.
    long end = time().getDuration() / 1000 * 1000;
    // From 0, one 15 s forward gives 15 000. The second forward is expected to be clipped at end,
    // and the rewinds mirror this, with the last one clipped at 0.
    player.forward(15);
    await(() -> time().getCurrentPosition() == 15000);
    player.forward(15);
    await(() -> time().getCurrentPosition() == end);
    player.rewind(15);
    await(() -> time().getCurrentPosition() == end - 15000);
    player.rewind(15);
    await(() -> time().getCurrentPosition() == 0);
    player.resume();
    awaitPlaying(FIRST);

    View mini = kiosk.findViewById(R.id.floating_audio_constraint);
    // A long press on the mini-player stops playback altogether: the state returns to Idle, the
    // mini-player is hidden and no track stays current.
    mini.performLongClick();
    await(() -> player.getStateRelay().getValue() == AudioPlayerState.Idle.INSTANCE);
    await(() -> ((View) mini.getParent().getParent()).getVisibility() == View.GONE);
    assertNull(player.currentTrack());

    // the key M with nothing queued does nothing
    assertTrue(kiosk.onKeyUp(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_M)));
    // The key is reported as handled even so. Twenty settle rounds (at least 400 ms) give any
    // delayed start the chance to show before checking that none happened.
    for (int i = 0; i < 20; i++) {
      settle();
    }
    assertNull(player.currentTrack());
    assertEquals(AudioPlayerState.Idle.INSTANCE, player.getStateRelay().getValue());
  }

  @Test
  public void withoutLoginPlayingWaitsForTheLoginAndPlaysAfterTheSignIn() throws Exception {
    // No login happens first in this test, so the tap opens the login screen instead of playing.
    RecyclerView list = openAudioTab();
    // the user leaves the login without signing in: nothing plays
    playAndAwaitTheLogin(list).onBackPressed();
    // Leaving the login brings the kiosk back to the front, as Android would.
    kioskController.restart().resume();
    for (int i = 0; i < 20; i++) {
      settle();
    }
    assertNull(player.currentTrack());
    // The relay may hold no value at all if the player was never touched, so null also counts as
    // not playing.
    assertTrue(player.getStateRelay().getValue() == null || player.getStateRelay().getValue() == AudioPlayerState.Idle.INSTANCE);

    // the user signs in with the subscription number: the article plays
    LoginBuyActivity login = playAndAwaitTheLogin(list);
    LoginBuyActivityTest.selectTab(login, 1);
    LoginBuyActivityTest.signIn(login, "SUB-1001", "");
    // Signing in finishes the login activity; only then is the kiosk restarted, and the play
    // request made before the login has to start the first article.
    await(login::isFinishing);
    kioskController.restart().resume();
    awaitPlaying(FIRST);
  }

  /** Taps the first article's play; the login it opens covers the kiosk, which stops. */
  private LoginBuyActivity playAndAwaitTheLogin(RecyclerView list) {
    list.getChildAt(0).findViewById(R.id.audio_item_play).performClick();
    AtomicReference<Intent> login = new AtomicReference<>();
    await(() -> {
      // Drains every activity start recorded so far and keeps the last login start; other starts
      // are dropped, and polling repeats until a login start has been seen.
      for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
        login.set(LoginBuyActivity.class.getName().equals(next.getComponent().getClassName()) ? next : login.get());
      }
      return login.get() != null;
    });
    // Covered by the login, the kiosk is paused and stopped as the system would do; the tests
    // restart it later.
    kioskController.pause().stop();
    // Builds the login activity from the kiosk's own intent, with whatever extras it carries.
    return Robolectric.buildActivity(LoginBuyActivity.class, login.get()).setup().get();
  }

  private RecyclerView openAudioTab() throws Exception {
    // setup() takes the kiosk through create, start and resume with layout, so its fragments can
    // attach.
    kioskController = Robolectric.buildActivity(KioskActivity.class).setup();
    kiosk = kioskController.get();
    AtomicReference<RecyclerView> list = new AtomicReference<>();
    await(() -> {
      for (Fragment fragment : kiosk.getSupportFragmentManager().getFragments()) {
        if (fragment instanceof KioskAudioFragment && fragment.getView() != null) {
          // The recycler is taken as the first child of the audio fragment's root view.
          list.set((RecyclerView) ((ViewGroup) fragment.getView()).getChildAt(0));
        }
      }
      // Requires both items in the adapter and both rows laid out, so getChildAt(0) and
      // getChildAt(1) are the two articles.
      return list.get() != null && list.get().getAdapter().getItemCount() == 2 && list.get().getChildCount() == 2;
    });
    return list.get();
  }

  private static String title(RecyclerView list, int position) {
    // The row's data binding holds its title view.
    return DataBindingUtil.<com.velrotor.reader.databinding.KioskAudioItemViewBinding>findBinding(list.getChildAt(position))
        .titleText.getText().toString();
  }

  private void awaitPlaying(String title) throws Exception {
    // Both the Playing state and the current track's title must match, so a Playing state for
    // another article does not pass.
    await(() -> player.getStateRelay().getValue() instanceof AudioPlayerState.Playing
        && player.currentTrack() != null && title.equals(player.currentTrack().getTitle()));
  }

  private AudioPlayerBottomSheetDialogBinding awaitBottomSheet() throws Exception {
    AtomicReference<AudioPlayerBottomSheetDialogBinding> binding = new AtomicReference<>();
    await(() -> {
      for (Fragment fragment : kiosk.getSupportFragmentManager().getFragments()) {
        // Waits for the bottom sheet fragment to have a view, then takes that view's data binding.
        if (fragment instanceof AudioPlayerUIBottomSheet && fragment.getView() != null) {
          binding.set(DataBindingUtil.findBinding(fragment.getView()));
        }
      }
      return binding.get() != null;
    });
    return binding.get();
  }

  private void answerActionDialog(int button) throws Exception {
    AtomicReference<View> view = new AtomicReference<>();
    await(() -> {
      for (Fragment fragment : kiosk.getSupportFragmentManager().getFragments()) {
        // Any fragment whose view holds the button is taken, since the dialog is found by its
        // button and not by its class.
        if (fragment.getView() != null && fragment.getView().findViewById(button) != null) {
          view.set(fragment.getView().findViewById(button));
        }
      }
      return view.get() != null;
    });
    // Checks the label before clicking: action one must read Play now, and any other button Add to
    // queue.
    assertEquals(button == R.id.action_dialog_action_one ? "Play now" : "Add to queue", ((TextView) view.get()).getText());
    view.get().performClick();
  }

  private PlaybackTimeStatus time() {
    AtomicReference<PlaybackTimeStatus> status = new AtomicReference<>();
    // The time arrives through a callback, possibly later, so it is waited for; the Kotlin lambda
    // must return Unit.
    player.requestPlaybackTime(it -> {
      status.set(it);
      return kotlin.Unit.INSTANCE;
    });
    await(() -> status.get() != null);
    return status.get();
  }

  /** Starts the AudioDownloadService for each start the app asked for, as the system would. */
  private void runAudioDownloads() {
    // Drains the recorded service starts; starts of other services are dropped without running.
    for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
      if (AudioDownloadService.class.getName().equals(start.getComponent().getClassName())) {
        // create() then startCommand with flags 0 and start id 1 runs the service as a fresh first
        // start.
        Robolectric.buildService(AudioDownloadService.class, start).create().startCommand(0, 1);
      }
    }
  }

  private static void settle() {
    // Runs the main looper's due tasks, then sleeps so the player, content server and download
    // threads can move on; an interrupt ends the test as a failure.
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static void await(BooleanSupplier condition) {
    // Up to 1500 rounds of settle, each sleeping 20 ms, so a condition gets at least 30 s. The
    // condition is only checked after a settle, so even one that is already true costs a round.
    for (int i = 0; i < 1500; i++) {
      settle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    throw new AssertionError("timed out");
  }
}
