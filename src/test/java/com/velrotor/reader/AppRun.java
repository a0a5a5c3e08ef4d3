package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user would, on Robolectric with the content stand-in: launches the manifest's launcher
 * through the real Application, prints the texts of the screen the user lands on, then taps each view-id name
 * of -Dtaps=name1,name2 in order (in the dialog shown, if one is; android ids such as button1 too) and prints the screen after each tap;
 * an id of no view taps that menu item, a name that is no id the shown view or web link with that text; name=text types the text into that view. It does the host's
 * part as the system does: runs the services the app starts and answers its binds with them, tells web views their pages have loaded,
 * and when the screen on top finishes, returns to the one below with the result.
 * Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private final Deque<IntentForResult> starts = new ArrayDeque<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Set<ServiceConnection> binds = new HashSet<>();
  private ActivityController<? extends Activity> controller;
  private Activity current;
  private final Map<WebView, String> pageUrls = new HashMap<>();
  private final Map<WebView, String> pages = new HashMap<>();
  private int startId;
  private static final Pattern LINK = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);

  @Test
  public void run() throws Exception {
    ContentServer.start();
    android.app.Application app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
    launcher.setClassName(app, info.activityInfo.name);
    launch(new IntentForResult(launcher, -1));
    settle();
    print("start");
    String taps = System.getProperty("taps", "");
    for (String name : taps.split(",")) {
      if (name.trim().isEmpty()) {
        continue;
      }
      if (name.trim().equals("scroll")) {
        scroll(current.getWindow().getDecorView());
        settle();
        print("scroll");
        continue;
      }
      String[] typed = name.trim().split("=", 2);
      int id = current.getResources().getIdentifier(typed[0], "id", app.getPackageName());
      id = id != 0 ? id : current.getResources().getIdentifier(typed[0], "id", "android");
      Dialog dialog = dialog();
      View root = dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
      View view = id != 0 ? root.findViewById(id) : withText(root, typed[0]);
      if (view != null && typed.length > 1) {
        ((TextView) view).setText(typed[1]);
      } else if (view != null) {
        view.performClick();
      } else if (!followLink(typed[0]) && !(id != 0 && shadowOf(current).clickMenuItem(id))) {
        System.out.println("== no view " + name + " on " + current.getClass().getSimpleName());
        continue;
      }
      settle();
      print("tap " + name);
    }
  }

  /** Lets the main looper and the background work run, following the activities and services started meanwhile. */
  private void settle() throws Exception {
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      runServices();
      loadPages(current.getWindow().getDecorView());
      draw(current.getWindow().getDecorView());
      IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
      if (next != null && next.intent.getComponent() == null) {
        System.out.println("-- opened outside the app: " + next.intent);
      } else if (next != null) {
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
      }
      Thread.sleep(50);
    }
  }

  private void launch(IntentForResult start) throws ClassNotFoundException {
    Intent intent = start.intent;
    controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    current = controller.get();
    stack.push(controller);
    starts.push(start);
  }

  /** The screen on top has finished: the one below comes back, getting the result if it asked for one. */
  private void back() {
    ActivityController<? extends Activity> top = stack.pop();
    IntentForResult start = starts.pop();
    top.pause();
    controller = stack.peek().restart();
    current = controller.get();
    if (start.requestCode >= 0) {
      shadowOf(current).receiveResult(start.intent, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
    }
    controller.resume();
    top.stop().destroy();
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
      if (service == null) {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, service);
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()), intent.getComponent(), service.get().onBind(intent));
      }
      service.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** Draws a frame of the screen, as the system does: scrolls and flings go on with the frames. */
  private static void draw(View decor) {
    if (decor.getWidth() > 0 && decor.getHeight() > 0) {
      decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
  }

  /** Whether the user sees the view: shown, and not outside the screen (a pager's other pages, a list's rows below it). */
  private static boolean onScreen(View view) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    View screen = view.getRootView();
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
        view.scrollBy(0, view.getHeight());
      }
    }
  }

  /** The shown view with that text, or the clickable view that holds it (a tab, a tile), or null. */
  private static View withText(View root, String text) {
    for (View view : tree(root)) {
      if (view instanceof TextView && onScreen(view) && text.contentEquals(((TextView) view).getText())) {
        while (!view.isClickable() && view.getParent() instanceof View) {
          view = (View) view.getParent();
        }
        return view;
      }
    }
    return null;
  }

  /** As a web view's engine does: reads each page a web view was given and tells its client the page has finished. */
  private void loadPages(View root) {
    for (View view : tree(root)) {
      WebView web = view instanceof WebView ? (WebView) view : null;
      String url = web != null ? shadowOf(web).getLastLoadedUrl() : null;
      if (url != null && !url.equals(pageUrls.put(web, url))) {
        try (InputStream in = new URL(url).openStream()) {
          pages.put(web, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
          pages.put(web, "");
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
      }
    }
  }

  /** Taps the link of that text on a shown web page: its client is asked first, as a web view does. */
  private boolean followLink(String text) {
    for (Map.Entry<WebView, String> page : pages.entrySet()) {
      Matcher link = LINK.matcher(page.getValue());
      while (onScreen(page.getKey()) && link.find()) {
        if (text.equals(linkText(link))) {
          String href = link.group(1).replace("&amp;", "&");
          if (!shadowOf(page.getKey()).getWebViewClient().shouldOverrideUrlLoading(page.getKey(), href)) {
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

  /** The text of a link found on a page, without its markup. */
  private static String linkText(Matcher link) {
    return link.group(2).replaceAll("<[^>]*>", "").trim();
  }

  private void printTexts(View root) {
    for (View view : tree(root)) {
      Matcher link = LINK.matcher(onScreen(view) && pages.containsKey(view) ? pages.get(view) : "");
      while (link.find()) {
        System.out.println("[link] " + linkText(link));
      }
      if (view instanceof TextView && onScreen(view) && ((TextView) view).getText().length() > 0) {
        System.out.println(((TextView) view).getText());
      }
    }
  }
}
