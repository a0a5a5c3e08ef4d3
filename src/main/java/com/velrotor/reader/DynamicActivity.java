/*
 * Base of screens that keep a loaded issue (catalog, template manifest, articles, sections,
 * categories) in a headless retained fragment, so the data survives recreation of the activity.
 * onCreate looks the fragment up by tag and creates it only if missing, then listens on the local
 * broadcast bus for a template-package-updated action. Each such broadcast passes its customer and
 * folderId extras to the subclass's onTemplatePackageUpdated. The receiver lives from onCreate to
 * onDestroy, so subclasses hear updates even while the screen is in the background.
 */
package com.velrotor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;

import java.util.List;

/**
 * Base of the screens that render an issue with the HTML templates of its template package. Keeps the
 * issue data in a retained fragment across configuration changes and reloads when the package is updated.
 */
public abstract class DynamicActivity extends BaseActivity {

  private static final String RETAIN_FRAGMENT_TAG = "DynamicActivity.RetainFragment";

  protected RetainFragment retainFragment;

  private final BroadcastReceiver templatePackageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onTemplatePackageUpdated(intent.getStringExtra("customer"), intent.getStringExtra("folderId"));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final FragmentManager fm = getSupportFragmentManager();
    // A recreated activity finds the instance kept by the FragmentManager, so the data loaded
    // before is reused rather than loaded again.
    retainFragment = (RetainFragment) fm.findFragmentByTag(RETAIN_FRAGMENT_TAG);
    if (retainFragment == null) {
      retainFragment = new RetainFragment();
      // commitNow adds the fragment synchronously, so later lookups by tag in subclass onCreate
      // find it.
      fm.beginTransaction().add(retainFragment, RETAIN_FRAGMENT_TAG).commitNow();
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(templatePackageReceiver,
        new IntentFilter("com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED"));
  }

  @Override
  protected void onDestroy() {
    // Unregistered before super.onDestroy, so no update can reach a destroyed activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(templatePackageReceiver);
    super.onDestroy();
  }

  /** Called when a new template package for customer/folderId has been installed. */
  protected abstract void onTemplatePackageUpdated(String customer, String folderId);

  /** Headless fragment that keeps the loaded issue data while the activity is recreated. */
  public static class RetainFragment extends Fragment {
    /**
     * Every field is null until a subclass stores a loaded value; readers must expect null on the
     * first creation.
     */
    private Catalog catalog;
    private TemplateManifest templateManifest;
    private List<Article> articles;
    private List<Section> sections;
    private List<Category> categories;

    public RetainFragment() {
      // Retaining the instance keeps these fields across configuration changes, but not across
      // process death.
      setRetainInstance(true);
    }

    public Catalog getCatalog() {
      return catalog;
    }

    public void setCatalog(Catalog catalog) {
      this.catalog = catalog;
    }

    public TemplateManifest getTemplateManifest() {
      return templateManifest;
    }

    public void setTemplateManifest(TemplateManifest templateManifest) {
      this.templateManifest = templateManifest;
    }

    public List<Article> getArticles() {
      return articles;
    }

    public void setArticles(List<Article> articles) {
      this.articles = articles;
    }

    public List<Section> getSections() {
      return sections;
    }

    public void setSections(List<Section> sections) {
      this.sections = sections;
    }

    public List<Category> getCategories() {
      return categories;
    }

    public void setCategories(List<Category> categories) {
      this.categories = categories;
    }
  }
}
