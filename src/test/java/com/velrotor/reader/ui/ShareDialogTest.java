/*
 * Tests the article share chooser on a downloaded issue. Copy to clipboard and Mail must both
 * carry a link to the article that ends with the token ContentServer returns for that article
 * reference. setUp saves credentials that can open the issue and clears the singletons.
 * installMailApp registers a package that answers mailto: so a Mail row appears, and share() taps
 * share, picks a row by label and returns the intent it started.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.DynamicArticleActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.stub.ContentServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
  private String base;

  @Before
  public void setUp() throws Exception {
    base = ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    // ArticleDataHolder is also a singleton, cleared so that no article data from an earlier test
    // is reused.
    ReflectionHelpers.setStaticField(ArticleDataHolder.class, "instance", null);
    User.saveCredentials("reader@velrotor.example", "north2024");
  }

  /**
   * Reads a URL on the server as UTF-8 text, used both to ask for the token and to fetch the
   * shared page.
   */
  private static String get(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  /** Installs an e-mail app that answers mailto: intents. */
  private static void installMailApp() {
    PackageInfo mail = new PackageInfo();
    mail.packageName = "com.google.android.gm";
    mail.applicationInfo = new ApplicationInfo();
    mail.applicationInfo.packageName = mail.packageName;
    mail.applicationInfo.nonLocalizedLabel = "Mail";
    // Installs the package first, since the icon and the resolve entry below refer to it by
    // package name.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mail);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(mail.packageName, new ColorDrawable());
    ResolveInfo compose = new ResolveInfo();
    compose.activityInfo = new ActivityInfo();
    compose.activityInfo.packageName = mail.packageName;
    compose.activityInfo.name = "com.google.android.gm.ComposeActivity";
    compose.activityInfo.applicationInfo = mail.applicationInfo;
    // The chooser finds mail apps through ACTION_SENDTO on a mailto: URI, so the compose activity
    // is registered as an answer to exactly that intent.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), compose);
  }

  /** Taps share in the article view and picks the chooser row with the given label. */
  private static Intent share(DynamicArticleActivity activity, String label) throws Exception {
    // Keeping the dialog shown before the tap lets the loop tell the chooser apart from an older
    // dialog.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(activity).clickMenuItem(R.id.menu_article_share);
    AlertDialog chooser = before;
    // Waits up to 100 rounds of 50 ms for a new dialog. If none appears, chooser stays the old
    // dialog, or null, and the lines below fail.
    for (int i = 0; i < 100 && chooser == before; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      chooser = ShadowAlertDialog.getLatestAlertDialog();
    }
    for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
      // Clicks every row whose label matches; no break is taken.
      if (((ShareDialog.ShareProvider) chooser.getListView().getAdapter().getItem(i)).label.equals(label)) {
        shadowOf(chooser).clickOnItem(i);
      }
    }
    Intent started = shadowOf(activity).getNextStartedActivity();
    // The chosen row may start its activity only after background work, so the test polls for up
    // to about 5 s. It returns null if nothing starts.
    for (int i = 0; i < 100 && started == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      started = shadowOf(activity).getNextStartedActivity();
    }
    return started;
  }

  @Test
  public void articleLinkCarriesTheServersTokenToTheClipboardAndTheMail() throws Exception {
    // Downloads the issue that holds article n1011-1 before opening it.
    DynamicArticleActivityTest.downloadIssue();
    installMailApp();
    DynamicArticleActivity activity = DynamicArticleActivityTest.open(LibraryCoverImageCardHelper.createArticleIntent(
        RuntimeEnvironment.getApplication(), "velrotor", 1011, "n1011-1"));

    Intent copy = share(activity, "Copy to clipboard");
    assertEquals(ShareToClipboardActivity.class.getName(), copy.getComponent().getClassName());
    String link = copy.getStringExtra(Intent.EXTRA_TEXT);
    // Asks the server for the token of this article directly, so it can be compared with the one
    // inside the link.
    String token = get(base + "share/token.php?customer=velrotor&article_ref=n1011-1");
    // The link must carry customer, catalog 1011 and the reference, with the token as its last
    // parameter.
    assertTrue(link, link.startsWith(base + "share/article.php?customer=velrotor&catalog=1011&ref=n1011-1&"));
    assertTrue(link.endsWith("&token=" + token));
    // The link must open the article page on the server.
    assertTrue(get(link).contains("<h1>Spring market returns to the square</h1>"));
    // Creating ShareToClipboardActivity with the intent is what puts the link on the clipboard.
    Robolectric.buildActivity(ShareToClipboardActivity.class, copy).setup();
    ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    Intent mail = share(activity, "Mail");
    // The mail intent goes straight to the installed package and carries the title, body text and
    // link in its HTML and plain text.
    assertEquals("com.google.android.gm", mail.getPackage());
    assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Spring market returns to the square"));
    String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
    assertTrue(html, html.contains("Spring market returns to the square") && html.contains("Forty stalls sell plants"));
    assertTrue(html.contains(link));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
  }
}
