/*
 * Robolectric tests drive the login screen, LoginBuyActivity, against the local ContentServer.
 * They cover password, subscription-number and voucher sign-ins, checks on empty fields, the
 * server's refusal messages, and the hand-back to the kiosk, which then opens the issue at the
 * page it asked for. The setUp state is shared by every test: the server runs, the DatabaseHelper
 * and Storage singletons are cleared, and downloads on a mobile network are allowed. The helpers
 * open the screen, pick a tab and submit the fields. await() pumps the main looper while
 * background threads finish, and dialogMessage() and started() read the outcome from Robolectric
 * shadows. selectTab, signIn and logInFromMenu are public and static, so other test classes can
 * call them.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.core.di.app.AppComponentWrapper;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.stub.ContentServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginBuyActivityTest {

  /**
   * An issue of customer "velrotor" with catalog 1012. Passing it as the "catalog_id_key" extra
   * makes the screen log in for that issue, and the subscription test later checks
   * authenticate("velrotor", 1012) against it.
   */
  private static final ProvisionalItem NORTH = new ProvisionalItem("velrotor", 1012, 101L, "Velrotor North", "2024-04-16", 4, 1, 1,
      null, false, Collections.emptyList(), Collections.emptyList(), null);

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    // Setting the static instance fields to null stops this test from reusing the database and
    // storage singletons built during an earlier test.
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    ReaderPreferenceUtilities.putBoolean("download_on_mobile_network", true); // the host's network is a mobile one
  }

  /**
   * Polls done up to 200 times, running the main looper's queued tasks and then sleeping 50 ms
   * each round, so it waits at most about 10 s of sleeping. It never fails by itself: on a timeout
   * the caller's next assertion fails instead. The last idle runs tasks posted just as the
   * condition turned true.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The login screen as the download flow opens it for an issue without access. */
  static LoginBuyActivity open(ProvisionalItem item) {
    // The issue goes under "catalog_id_key" and page 3 under the page-to-open action, the two
    // extras the download flow adds; the kiosk test later expects page 3 to reach SpreadActivity.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginBuyActivity.class)
        .putExtra("catalog_id_key", item).putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 3);
    // setup() takes the activity through create, start and resume; the idle below runs whatever
    // those steps posted.
    LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  public static void selectTab(Activity activity, int position) {
    ((TabLayout) activity.findViewById(R.id.loginbuy_tabs)).getTabAt(position).select();
    // The tab change is applied only once the looper runs, and tab 1 turns the username field into
    // a code field, so the looper is idled before the fields are filled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void signIn(Activity activity, String username, String password) {
    ((TextView) activity.findViewById(R.id.login_username)).setText(username);
    ((EditText) activity.findViewById(R.id.login_password)).setText(password);
    // Fills the fields and clicks, but does not wait: the caller awaits either the activity
    // finishing or a dialog.
    activity.findViewById(R.id.sign_in_button).performClick();
  }

  /** A user logs in from the menu's login (the login screen without an issue) on the tab at that position. */
  public static void logInFromMenu(int tab, String username, String password) throws InterruptedException {
    // Built without extras, so there is no issue and the screen acts as the menu's login.
    LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class).setup().get();
    selectTab(activity, tab);
    signIn(activity, username, password);
    // A successful login is detected only through the activity finishing.
    await(activity::isFinishing);
  }

  static String dialogMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no dialog exists yet or the latest one is hidden, so it can serve directly
    // as an await condition. Only the most recent dialog is looked at.
    return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
  }

  /** The first started activity of that class, while the main looper and the background threads run. */
  private static Intent started(Activity from, Class<?> type) throws InterruptedException {
    // A one-slot array lets the lambda store its result, because a lambda can capture only
    // effectively final locals.
    Intent[] found = new Intent[1];
    await(() -> {
      // Drains the shadow's queue of started intents. Intents of other classes are taken off the
      // queue and dropped, so a later call cannot see them, and the loop stops at the first match.
      for (Intent next = shadowOf(from).getNextStartedActivity(); next != null && found[0] == null; next = shadowOf(from).getNextStartedActivity()) {
        found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
      }
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  public void anIssueWithoutAccessLeadsToTheLoginAndOpensAfterTheRightPassword() throws Exception {
    KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    // The kiosk has no access to NORTH, so opening it at page 3 must start the login rather than
    // the reader.
    kiosk.openProvisional(NORTH, null, false, 3);
    Intent login = started(kiosk, LoginBuyActivity.class);
    assertEquals(1012, ((ProvisionalItem) login.getSerializableExtra("catalog_id_key")).getCatalog());

    // Builds the login from the kiosk's own intent, so the screen gets the same issue and page
    // extras.
    LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class, login).setup().get();
    signIn(activity, "reader@velrotor.example", "north2024");
    await(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(User.isLoggedIn());

    // back in the kiosk, the issue it was opening is fetched and opens at its page
    shadowOf(kiosk).receiveResult(login, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
    // Once the kiosk receives RESULT_OK it downloads the issue and starts SpreadActivity. The page
    // 3 given to openProvisional must arrive unchanged as the start page.
    Intent spread = started(kiosk, SpreadActivity.class);
    assertEquals(3, spread.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0));
  }

  @Test
  public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
    LoginBuyActivity activity = open(NORTH);
    signIn(activity, "reader@velrotor.example", "wrong");
    await(() -> dialogMessage() != null);

    // The text is the one the server sent back, shown in a dialog, and the screen stays open.
    assertEquals("Wrong e-mail, password, subscription number or voucher.", dialogMessage());
    assertFalse(activity.isFinishing());
    assertFalse(User.isLoggedIn());
  }

  @Test
  public void emptyFieldsAreCaughtBeforeAsking() throws Exception {
    LoginBuyActivity activity = open(NORTH);
    signIn(activity, "reader@velrotor.example", "");
    // An empty password is caught before any request, and setError runs at once, so no await is
    // needed here.
    assertEquals("Enter your password", ((EditText) activity.findViewById(R.id.login_password)).getError().toString());

    // On tab 1 the username field takes a code, so the empty-field error reads "Enter the code"
    // instead.
    selectTab(activity, 1);
    signIn(activity, "", "");
    assertEquals("Enter the code", ((TextView) activity.findViewById(R.id.login_username)).getError().toString());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void subscriptionNumberAndVoucherEachGrantTheIssue() throws Exception {
    LoginBuyActivity activity = open(NORTH);
    selectTab(activity, 1);
    signIn(activity, "SUB-1001", "");
    await(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("SUB-1001", User.getSubscriptionNumber());
    // The subscription number saved by the login also makes Authenticate accept catalog 1012.
    assertTrue(Authenticate.authenticate("velrotor", 1012).isOk());

    // from the menu's login, without an issue: the background authentication (auto-download, audio) takes its session
    User.setSubscriptionNumber("");
    activity = Robolectric.buildActivity(LoginBuyActivity.class).setup().get();
    // Tab 3 takes a voucher. Clearing the subscription number first means that only the voucher
    // can grant access.
    selectTab(activity, 3);
    signIn(activity, "VOUCHER-NORTH", "");
    await(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The app-wide AuthenticateManager comes from the DI component. It must now grant the
    // voucher's issue 1012 and refuse issue 2022.
    AuthenticateManager background = AppComponentWrapper.Companion.getComponent(RuntimeEnvironment.getApplication()).getAuthenticateManager();
    assertTrue(background.requestAuthentication("velrotor", 1012).isSuccess());
    assertFalse(background.requestAuthentication("velrotor", 2022).isSuccess());
  }

  @Test
  public void withoutAnIssueTheMenusLoginValidatesTheCredentials() throws Exception {
    LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class).setup().get();
    signIn(activity, "guest@velrotor.example", "guest2024");
    await(() -> dialogMessage() != null);
    // A valid account without a subscription is refused when there is no issue, with the server's
    // message.
    assertEquals("This account has no subscription.", dialogMessage());
    assertFalse(activity.isFinishing());
    assertFalse(User.isLoggedIn());

    // Dismissing the refusal dialog means the second attempt starts with no dialog showing.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    signIn(activity, "reader@velrotor.example", "north2024");
    await(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(User.isLoggedIn());
  }
}
