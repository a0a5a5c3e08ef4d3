/*
 * Robolectric tests of the article template package, each starting from a downloaded issue. setUp
 * registers a local receiver that gathers every TEMPLATE_PACKAGE_UPDATED broadcast into updates.
 * The first test checks that the package installed with the issue carries the server's hash. It is
 * kept when the hash is unchanged and replaced, with a broadcast, when the hash differs. The
 * second test checks how the manifest picks a template set by orientation, article and type.
 */
package com.velrotor.reader.utilities.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.DynamicArticleActivityTest;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.stub.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TemplatePackageTest {
  /**
   * Filled by the receiver from setUp; JUnit creates a new test object for each test, so every
   * test starts with an empty list.
   */
  private final List<Intent> updates = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    ReflectionHelpers.setStaticField(Storage.class, "instance", null);
    ReflectionHelpers.setStaticField(ArticleDataHolder.class, "instance", null);
    User.saveCredentials("reader@velrotor.example", "north2024");
    // LocalBroadcastManager delivers sendBroadcast on the main looper, which is why each count
    // below follows an idle.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updates.add(intent);
      }
    }, new IntentFilter("com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED"));
  }

  @Test
  public void packageIsFetchedWithTheIssueAndAgainOnlyWhenItsHashChanges() throws Exception {
    Catalog catalog = DynamicArticleActivityTest.downloadIssue();
    TemplatePackageInfo info = UpdateTemplatePackage.fetchTemplatePackageInfo(catalog);
    TemplatePackage installed = DatabaseHelper.getInstance().getTemplatePackage("velrotor", "101");
    assertEquals(info.getHash(), installed.getHash());
    assertEquals(2, TemplateManifest.load("velrotor", "101").getTemplateSetCount());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, updates.size());

    // same hash: nothing is fetched or replaced
    File marker = new File(TemplatePackage.getDestinationDir("velrotor", "101"), "marker");
    // A file placed in the installed package's directory; it survives only if that directory is
    // left alone.
    assertTrue(marker.createNewFile());
    new DownloadManager().downloadTemplatePackage(catalog);
    assertTrue(marker.exists());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, updates.size());

    // another hash: the package is replaced and the article view told
    assertTrue(new UpdateTemplatePackageTask("velrotor", "101", info.getUrl(), "older", null).updatePackage());
    assertFalse(marker.exists());
    assertEquals("older", DatabaseHelper.getInstance().getTemplatePackage("velrotor", "101").getHash());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("101", updates.get(1).getStringExtra("folderId"));
    // The stored hash older now differs from the server's, so this download installs the package
    // again; across the steps, updates goes 1, 1, 2, 3.
    new DownloadManager().downloadTemplatePackage(catalog);
    assertEquals(info.getHash(), DatabaseHelper.getInstance().getTemplatePackage("velrotor", "101").getHash());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, updates.size());
  }

  @Test
  public void templateSetIsChosenByOrientationAndEvaluators() throws Exception {
    Catalog catalog = DynamicArticleActivityTest.downloadIssue();
    List<Article> articles = DatabaseHelper.getInstance().getArticlesSortedByRefId(catalog, null);
    TemplateManifest manifest = TemplateManifest.load("velrotor", "101");
    HashMap<String, String> filter = new HashMap<>();
    filter.put("type", "article");

    assertTrue(manifest.findBestTemplateSet(filter, articles.subList(0, 1)).getBasePath().endsWith("article_portrait"));
    // Adding the land qualifier and passing the new configuration to the application makes the
    // next pick see landscape.
    RuntimeEnvironment.setQualifiers("+land");
    RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    assertTrue(manifest.findBestTemplateSet(filter, articles.subList(0, 1)).getBasePath().endsWith("article_landscape"));
    // with an image the optional evaluator adds to the score
    assertEquals(1.5f, manifest.getMatchScore(), 0.001f);
    // The second article scores 1.0, half a point below the first; getMatchScore gives the score
    // of the most recent pick.
    manifest.findBestTemplateSet(filter, articles.subList(1, 2));
    assertEquals(1.0f, manifest.getMatchScore(), 0.001f);

    // The same filter with type replaced by spread; no template set matches, so the pick is null.
    filter.put("type", "spread");
    assertNull(manifest.findBestTemplateSet(filter, Collections.singletonList(articles.get(0))));
  }
}
