/*
 * Shows the article titles of one catalog in a plain list; the catalog is given by the customer
 * and catalog-id extras. A background task loads the articles through the shared
 * ArticleDataHolder. Back on the main thread it fills both the articles list and the adapter, then
 * titles the screen after the holder's catalog. A tapped row opens that article in
 * DynamicArticleActivity with the same customer and catalog.
 */
package com.velrotor.reader.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;


import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the articles of a downloaded issue; a tap opens the article view.
 */
public class ArticlesActivity extends BaseActivity {

  /**
   * Kept parallel to the adapter's titles: both are filled in the same order, so row i of the list
   * is articles.get(i) in the click handler.
   */
  private final List<Article> articles = new ArrayList<>();

  @SuppressLint("StaticFieldLeak")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_articles);
    final String customer = getIntent().getStringExtra("extra_customer");
    // This is -1 when the extra is absent; it is passed on unchanged to the loader and to the
    // article screen.
    final int catalogId = getIntent().getIntExtra("extra_catalog_id", -1);
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    final ListView list = findViewById(R.id.articles_list);
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, position, id) -> {
      final Intent intent = new Intent(this, DynamicArticleActivity.class);
      intent.putExtra("extra_customer", customer);
      intent.putExtra("extra_catalog_id", catalogId);
      intent.putExtra("extra_type", 1);
      intent.putExtra("extra_article_ref", articles.get(position).getRefId());
      intent.putExtra("tagging_source", "Articles");
      startActivity(intent);
    });
    // The task runs on the thread-pool executor, so it does not queue behind other AsyncTasks on
    // the serial default executor.
    new AsyncTask<Void, Void, List<Article>>() {
      @Override
      protected List<Article> doInBackground(Void... params) {
        final ArticleDataHolder holder = ArticleDataHolder.getInstance();
        holder.loadData(customer, null, catalogId, false, 0, true, false, false, null);
        // The holder's list is copied, so a later load into the shared holder does not change this
        // screen's list. A null list gives an empty screen.
        return holder.getArticles() != null ? new ArrayList<>(holder.getArticles()) : new ArrayList<Article>();
      }

      @Override
      protected void onPostExecute(List<Article> result) {
        articles.addAll(result);
        for (Article article : result) {
          adapter.add(article.getTitle());
        }
        final Catalog catalog = ArticleDataHolder.getInstance().getCatalog();
        if (catalog != null) {
          setTitle(catalog.getDisplayTitle());
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
