package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrotor.reader.model.network.AutoDownloadTest;
import com.velrotor.stub.ContentServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs the app as a user would, on Robolectric with the content stand-in: launches the manifest's launcher (or the app's
 * screen for -Dlink=URI) through the real Application, prints what the screen the user lands on shows, then does each step
 * of -Dtaps=step1,step2 in order (in the dialog shown, if one is) and prints the screen after each: a view id or text taps
 * that view, web link or menu item, name=text types into a view, scroll, swipe, hold:NAME, at:X:Y, back, key:NAME, jobs,
 * push:TEXT and notification are the user's other gestures and the system's deliveries (README lists them). It does the
 * host's part as the system does: puts the screen in touch mode as the user's first touch does, runs the services the app
 * starts and answers its binds with them, gives web views their pages and frames, and when the screen on top finishes,
 * returns to the one below with the result.
 * Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps=...] [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.WebViewFrame.class)
public class AppRun {
  /** This host's web view has no engine, and the engine is what takes the frame its parent lays it out in: here the view takes it. */
  @Implements(WebView.class)
  public static class WebViewFrame extends ShadowWebView {
    @RealObject
    private WebView web;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
      // @Direct calls View's own setFrame, past this shadow, so the view gets a real size. At 0 by
      // 0, onScreen would skip the view along with its links and text.
      return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
    }
  }

  @ForType(View.class)
  interface ViewFrame {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }

  /**
   * stack and starts grow and shrink together: the start on top holds the intent and request code
   * of the screen on top.
   */
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private final Deque<IntentForResult> starts = new ArrayDeque<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Set<ServiceConnection> binds = new HashSet<>();
  private ActivityController<? extends Activity> controller;
  private Activity current;
  /**
   * The last load of each kind seen per web view (URL, data with base, data), so each new load is
   * read once.
   */
  private final Map<WebView, Object[]> pageLoads = new HashMap<>();
  private final Map<WebView, String> pages = new HashMap<>();
  private int startId;
  private int toasts;
  /**
   * DOTALL lets a link's text run over several lines, and the lazy group stops at the first </a>.
   * Only double-quoted hrefs match.
   */
  private static final Pattern LINK = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);

  @Test
  public void run() throws Exception {
    ContentServer.start();
    android.app.Application app = RuntimeEnvironment.getApplication();
    String link = System.getProperty("link", "");
    Intent start = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    start.setPackage(app.getPackageName());
    // The first activity that answers the launcher intent or the link; if none does, this throws.
    ResolveInfo info = app.getPackageManager().queryIntentActivities(start, 0).get(0);
    start.setClassName(app, info.activityInfo.name);
    // Set before the first screen is built, so that screen lays out and takes focus as in touch
    // mode.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    // Request code -1: back() gives no screen a result for this start.
    launch(new IntentForResult(start, -1));
    settle();
    print("start");
    String taps = System.getProperty("taps", "");
    for (String name : taps.split(",")) {
      // An empty taps gives one empty name, which is skipped here.
      if (name.trim().isEmpty()) {
        continue;
      }
      // A step that finds nothing does not settle or print; the next step runs on the same screen.
      if (!step(name.trim())) {
        System.out.println("== no view " + name + " on " + current.getClass().getSimpleName());
        continue;
      }
      settle();
      print(name.trim());
    }
  }

  /** Does one entry of taps as the user's hands or the system do; false when there is nothing on the screen to do it to. */
  private boolean step(String name) throws Exception {
    // Only the first colon splits, so at:X:Y keeps X:Y whole. A name that is no command goes to
    // tap as written.
    String[] command = name.split(":", 2);
    String arg = command.length > 1 ? command[1] : "";
    switch (command[0]) {
      case "scroll":
        scroll(current.getWindow().getDecorView());
        return true;
      case "back":
        return key("BACK");
      case "key":
        return key(arg);
      case "hold":
        View held = find(arg);
        return held != null && held.performLongClick();
      case "at":
        String[] point = arg.split(":");
        // The same x twice makes finger a tap: down, then up.
        finger(Float.parseFloat(point[0]), Float.parseFloat(point[0]), Float.parseFloat(point[1]));
        return true;
      case "swipe":
        return swipe();
      case "jobs":
        runJobs();
        return true;
      case "push":
        push(arg);
        return true;
      case "notification":
        return openNotification();
      default:
        return tap(name);
    }
  }

  /** Taps the view of that id or text (name=text types the text into it), that link on a web page, or that menu item. */
  private boolean tap(String name) {
    // Only the first = splits, so the typed text may hold more of them.
    String[] typed = name.split("=", 2);
    View view = find(typed[0]);
    if (view != null && typed.length > 1) {
      view.requestFocus();
      ((TextView) view).setText(typed[1]);
    } else if (view != null && view.getParent() instanceof AdapterView) {
      // A list's row is clicked through the list, so its OnItemClickListener runs; the row's own
      // performClick would not reach it.
      AdapterView<?> list = (AdapterView<?>) view.getParent();
      int position = list.getPositionForView(view);
      list.performItemClick(view, position, list.getItemIdAtPosition(position));
    } else if (view != null) {
      view.performClick();
    } else {
      int id = id(typed[0]);
      // A web link with that text is tried before a menu item with that id.
      return followLink(typed[0]) || (id != 0 && shadowOf(current).clickMenuItem(id));
    }
    return true;
  }

  /** The app's or android's view id of that name, or 0. */
  private int id(String name) {
    int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
    // Android's own ids cover names such as home, the id of the up button.
    return id != 0 ? id : current.getResources().getIdentifier(name, "id", "android");
  }

  /** The window on top: the dialog shown over the screen, if one is, else the screen's. */
  private Window top() {
    Dialog dialog = dialog();
    return dialog != null ? dialog.getWindow() : current.getWindow();
  }

  /** The view of that id in the window on top, or else the shown view with that text. */
  private View find(String name) {
    int id = id(name);
    View root = top().getDecorView();
    // A name that is an id is looked up only as an id, never as text.
    return id != 0 ? root.findViewById(id) : withText(root, name);
  }

  /**
   * Presses the key KEYCODE_NAME in the window on top. ENTER in a text field that has focus is the keyboard's action key:
   * the field's editor action (search, go, done), as the keyboard sends it, unless the field takes a new line.
   */
  private boolean key(String name) {
    int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
    if (code == KeyEvent.KEYCODE_UNKNOWN) {
      return false;
    }
    Window window = top();
    View focus = window.getCurrentFocus();
    EditorInfo editor = new EditorInfo();
    // ENTER in a text field goes to its input connection as the keyboard's action; other keys are
    // dispatched as events.
    InputConnection input = code == KeyEvent.KEYCODE_ENTER && focus != null && focus.onCheckIsTextEditor()
        ? focus.onCreateInputConnection(editor) : null;
    if (input != null && (editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
      // The masked bits are the action itself, e.g. search or done.
      return input.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
    }
    // Down and up share one down time, as a single press does.
    long down = SystemClock.uptimeMillis();
    window.getCallback().dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
    window.getCallback().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    return true;
  }

  /** A finger on the screen at y: down at fromX, moving in tenths to toX if that is elsewhere, then up; through the window on top. */
  private void finger(float fromX, float toX, float y) {
    Window window = top();
    int[] at = new int[2];
    window.getDecorView().getLocationOnScreen(at);
    // A tap is down and up; a drag takes 10 steps, 11 events. Dragging from 900 to 100, step 5 is
    // at 500.
    int steps = fromX == toX ? 1 : 10;
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i <= steps; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // Event coordinates are relative to the window, so the window's place on the screen is taken
      // off.
      MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fromX + (toX - fromX) * i / steps - at[0], y - at[1], 0);
      window.getCallback().dispatchTouchEvent(event);
      event.recycle();
      // 20 ms of looper clock between events gives a drag its speed: 200 ms for the 10 steps.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  /** Swipes the shown pager from right to left across its middle, which turns it to its next page. */
  private boolean swipe() {
    for (View view : tree(top().getDecorView())) {
      if (view instanceof ViewPager && onScreen(view)) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A 1000 px pager at x 0 is dragged from 900 to 100.
        finger(at[0] + view.getWidth() * .9f, at[0] + view.getWidth() * .1f, at[1] + view.getHeight() / 2f);
        return true;
      }
    }
    return false;
  }

  /** As the system does when their time comes: runs each job the app has scheduled, and those that the jobs schedule. */
  private void runJobs() throws Exception {
    JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    // Each job id runs once per call, so a job that schedules itself again does not loop forever.
    Set<Integer> ran = new HashSet<>();
    for (boolean more = true; more; ) {
      more = false;
      // A copy, since jobs may schedule others while the list is walked. Passes repeat until one
      // runs nothing new.
      for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
        if (ran.add(job.getId())) {
          JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
          boolean goesOn = service.onStartJob(AutoDownloadTest.jobParameters(job.getId()));
          System.out.println("-- job " + job.getId() + " of " + service.getClass().getSimpleName() + (goesOn ? ": working" : ": done"));
          more = true;
        }
      }
    }
  }

  /** Delivers a push message with that text to the app's messaging service, as the push service does. */
  private void push(String text) throws ClassNotFoundException {
    android.app.Application app = RuntimeEnvironment.getApplication();
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
    // The service declared for MESSAGING_EVENT; if there is none, this throws.
    String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
    FirebaseMessagingService service = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class), event).create().get();
    // The text goes in the data entry "message".
    service.onMessageReceived(new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com").addData("message", text).build());
  }

  /** Taps the newest notification: sends its intent and, if it cancels itself on a tap, removes it, as the system does. */
  private boolean openNotification() throws PendingIntent.CanceledException {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    StatusBarNotification newest = null;
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      // At equal post times, the later one in the list wins.
      newest = newest == null || posted.getPostTime() >= newest.getPostTime() ? posted : newest;
    }
    if (newest == null || newest.getNotification().contentIntent == null) {
      return false;
    }
    newest.getNotification().contentIntent.send();
    // As the system does on a tap, an auto-cancel notification is removed; others stay.
    if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
      manager.cancel(newest.getTag(), newest.getId());
    }
    return true;
  }

  /**
   * Lets the main looper and the background work run, following the activities and services started meanwhile,
   * for as long as the app keeps the device awake or talks to the server (up to 100 s more of its clock).
   */
  private void settle() throws Exception {
    // i counts quiet 250 ms ticks, and 40 of them (10 s of clock) end the wait. A new screen, a
    // closed screen or work seen starts the count again. awake grows only while work is seen, and
    // stops that at 400 ticks, 100 s.
    for (int i = 0, awake = 0, answered = ContentServer.answered(); i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      runServices();
      loadPages(current.getWindow().getDecorView());
      draw(current.getWindow().getDecorView());
      IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
      // An intent with no component leaves the app; it is reported, not run.
      if (next != null && next.intent.getComponent() == null) {
        System.out.println("-- opened outside the app: " + next.intent);
      } else if (next != null) {
        // A caller that goes on stays stopped on the stack; one that has finished is destroyed and
        // dropped together with its start.
        if (!current.isFinishing()) {
          controller.pause().stop();
        } else {
          controller.pause().stop().destroy();
          stack.pop();
          starts.pop();
        }
        launch(next);
        i = 0;
      } else if (current.isFinishing() && stack.size() > 1) {
        back();
        i = 0;
      } else if (working(answered) && awake++ < 400) {
        i = 0;
      }
      // Each tick compares against the count from the tick before.
      answered = ContentServer.answered();
      // Real time for the app's background threads, which the looper clock does not move.
      Thread.sleep(50);
    }
  }

  private void launch(IntentForResult start) throws ClassNotFoundException {
    Intent intent = start.intent;
    // setup() runs create, start and resume, and makes the screen visible.
    controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    current = controller.get();
    stack.push(controller);
    starts.push(start);
  }

  /** The screen on top has finished: the one below comes back, getting the result if it asked for one. */
  private void back() {
    ActivityController<? extends Activity> top = stack.pop();
    IntentForResult start = starts.pop();
    // The order follows Android's: the top pauses, the one below restarts and gets the result
    // before it resumes, then the top stops and is destroyed.
    top.pause();
    controller = stack.peek().restart();
    current = controller.get();
    if (start.requestCode >= 0) {
      shadowOf(current).receiveResult(start.intent, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
    }
    controller.resume();
    top.stop().destroy();
  }

  /** Whether the app still works in the background: it keeps the device awake, or the server has answered it since. */
  private static boolean working(int answered) {
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // Only the latest wake lock is checked.
    return ContentServer.answered() != answered || lock != null && lock.isHeld();
  }

  /** Runs each service the app started, one instance per service that answers the binds to it. */
  private void runServices() throws ClassNotFoundException {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
      if (new ArrayList<>(app.getBoundServiceConnections()).stream().anyMatch(binds::add)) {
        continue; // a new bind: this host lists each bind as a start too
      }
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      // One instance per service name, so later starts reach the same one. Its onBind result is
      // registered at once, so binds to the service get that binder.
      if (service == null) {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, service);
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()), intent.getComponent(), service.get().onBind(intent));
      }
      // startId grows across all services, so no two starts share one.
      service.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** Draws a frame of the screen, as the system does: scrolls and flings go on with the frames. */
  private static void draw(View decor) {
    // Before layout the size is 0, and a 0 by 0 bitmap cannot be made.
    if (decor.getWidth() > 0 && decor.getHeight() > 0) {
      decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
  }

  /** Whether the user sees the view: shown, and not outside the screen (a pager's other pages, a list's rows below it). */
  private static boolean onScreen(View view) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    View screen = view.getRootView();
    // A zero-size view never intersects, so it counts as off the screen.
    return view.isShown() && Rect.intersects(new Rect(0, 0, screen.getWidth(), screen.getHeight()),
        new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
  }

  /** The view and every view within it, in drawing order. */
  private static List<View> tree(View view) {
    List<View> views = new ArrayList<>(List.of(view));
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      views.addAll(tree(((ViewGroup) view).getChildAt(i)));
    }
    return views;
  }

  /** Scrolls each shown list a screen further, as a swipe up does. */
  private static void scroll(View root) {
    for (View view : tree(root)) {
      if (view instanceof RecyclerView && onScreen(view)) {
        // RecyclerView scrolls with scrollBy; an AbsListView moves its rows through scrollListBy.
        view.scrollBy(0, view.getHeight());
      } else if (view instanceof AbsListView && onScreen(view)) {
        ((AbsListView) view).scrollListBy(view.getHeight());
      }
    }
  }

  /** The shown view with that text, or the view that holds it and takes taps or long presses (a tab, a tile, a list's row), or null. */
  private static View withText(View root, String text) {
    for (View view : tree(root)) {
      // contentEquals compares only the characters, so styled text matches its plain form.
      if (view instanceof TextView && onScreen(view) && text.contentEquals(((TextView) view).getText())) {
        // Climbs to the first ancestor that takes taps, but stops at a list's row, so tap clicks
        // it through the list.
        while (!view.isClickable() && !view.isLongClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
          view = (View) view.getParent();
        }
        return view;
      }
    }
    return null;
  }

  /** As a web view's engine does: reads each page a web view was given, by URL or as data, and tells its client the page has finished. */
  private void loadPages(View root) {
    for (View view : tree(root)) {
      if (!(view instanceof WebView)) {
        continue;
      }
      WebView web = (WebView) view;
      ShadowWebView.LoadDataWithBaseURL withBase = shadowOf(web).getLastLoadDataWithBaseURL();
      ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
      Object[] loads = {shadowOf(web).getLastLoadedUrl(), withBase, data};
      // A load counts as new when it differs from the last load of its kind seen for this web
      // view.
      Object[] seen = pageLoads.getOrDefault(web, new Object[3]);
      for (int i = 0; i < loads.length; i++) {
        if (loads[i] != null && !loads[i].equals(seen[i])) {
          pageLoads.put(web, loads);
          // Data without a history URL is reported as about:blank.
          String url = i == 0 ? (String) loads[0] : i == 1 && withBase.historyUrl != null ? withBase.historyUrl : "about:blank";
          pages.put(web, i == 0 ? read(url) : i == 1 ? withBase.data : data.data);
          if (shadowOf(web).getWebViewClient() != null) {
            // The page is stored before the client hears that it has finished.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
          }
        }
      }
    }
  }

  private static String read(String url) {
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A URL that java cannot open, such as a custom scheme, gives an empty page.
      return "";
    }
  }

  /** Taps the link of that text on a shown web page: its client is asked first, as a web view does; one without a client lets the system open it. */
  private boolean followLink(String text) {
    for (Map.Entry<WebView, String> page : pages.entrySet()) {
      Matcher link = LINK.matcher(page.getValue());
      // Links on pages off the screen are not followed.
      while (onScreen(page.getKey()) && link.find()) {
        if (text.equals(linkText(link))) {
          // The href comes from HTML, so &amp; is turned back into &.
          String href = link.group(1).replace("&amp;", "&");
          WebViewClient client = shadowOf(page.getKey()).getWebViewClient();
          // As a web view does: true from the client means it handled the link; false lets the
          // view load it.
          if (client == null) {
            current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
          } else if (!client.shouldOverrideUrlLoading(page.getKey(), href)) {
            page.getKey().loadUrl(href);
          }
          return true;
        }
      }
    }
    return false;
  }

  private void print(String step) {
    System.out.println("== " + step + ": " + current.getClass().getSimpleName());
    if (current.isFinishing()) {
      System.out.println("-- the app's last screen has closed: the home screen shows");
      return;
    }
    printTexts(current.getWindow().getDecorView());
    Dialog dialog = dialog();
    if (dialog != null) {
      System.out.println("-- dialog");
      printTexts(dialog.getWindow().getDecorView());
    }
    // Counts the toasts already printed, so each is printed once; of several new ones, only the
    // latest text shows.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }
  }

  /** The dialog shown over the current screen (the user taps in it first), or null. */
  private Dialog dialog() {
    Dialog shown = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      Context context = dialog.getContext();
      // A dialog's context may wrap its activity; unwrapping finds whose screen the dialog is on.
      while (context instanceof ContextWrapper && !(context instanceof Activity)) {
        context = ((ContextWrapper) context).getBaseContext();
      }
      // Of several dialogs shown on this screen, the last in the list wins.
      shown = context == current && dialog.isShowing() ? dialog : shown;
    }
    return shown;
  }

  /** The text of a link found on a page, without its markup. */
  private static String linkText(MatchResult link) {
    return link.group(2).replaceAll("<[^>]*>", "").trim();
  }

  /** What a page shows: its text without markup, scripts or styles, a line a block, its links as [link] text. */
  private static String pageText(String html) {
    // Head, scripts and styles go first, so their text never shows. Links are marked before the
    // tags go, and &amp; is decoded last, so "&amp;lt;" stays "&lt;".
    String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "");
    text = LINK.matcher(text).replaceAll(link -> Matcher.quoteReplacement("\n[link] " + linkText(link) + "\n"));
    text = text.replaceAll("(?i)</?(br|p|div|h[1-6]|li|tr|table|ul|ol|section|article|header|footer)\\b[^>]*>", "\n").replaceAll("<[^>]*>", "");
    text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    // Runs of spaces become one and blank lines collapse: "a  b\n \n c" gives "a b\nc".
    return text.replaceAll("[ \\t\\r]+", " ").replaceAll(" ?\\n[ \\n]*", "\n").trim();
  }

  private void printTexts(View root) {
    for (View view : tree(root)) {
      if (!onScreen(view)) {
        continue;
      }
      String page = pages.containsKey(view) ? pageText(pages.get(view)) : "";
      if (!page.isEmpty()) {
        System.out.println(page);
      }
      // A Checkable prints [x] or [ ]; one with no text prints the mark alone.
      String mark = view instanceof Checkable ? ((Checkable) view).isChecked() ? "[x] " : "[ ] " : "";
      CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
      if (text.length() > 0 || !mark.isEmpty()) {
        System.out.println(text.length() > 0 ? mark + text : mark.trim());
      }
      if (view instanceof ImageView && view.getContentDescription() != null) {
        System.out.println("[" + view.getContentDescription() + "]");
      }
      if (view instanceof TextView && ((TextView) view).getError() != null) {
        System.out.println("[error] " + ((TextView) view).getError());
      }
    }
  }
}
