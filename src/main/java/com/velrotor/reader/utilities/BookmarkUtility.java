package com.velrotor.reader.utilities;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.network.RequestsKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.User;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Bookmarked articles: a bookmark is NEW until the server has it, then SYNCED; a removed SYNCED bookmark stays as
 * DELETE until the server has been told. With use_cloud_bookmarks a sync sends the NEW and DELETE ones and takes the
 * user's list the server answers (C17) as the truth; the issues of bookmarks from elsewhere are fetched for them.
 */
public final class BookmarkUtility {
  private static final String TAG = BookmarkUtility.class.getSimpleName();
  /**
   * A single thread runs syncs one after another, so they never overlap on the bookmark table.
   */
  private static final Executor SYNC_EXECUTOR = Executors.newSingleThreadExecutor();

  private BookmarkUtility() {
  }

  public static void removeBookmark(Article article, boolean sync) {
    Bookmark bookmark = getBookmark(article);
    // A bookmark the server has is marked DELETE so the next sync can tell it. One the server
    // never had is simply deleted.
    if (bookmark != null && bookmark.getStatus() == Bookmark.BookmarkStatus.SYNCED) {
      DatabaseHelper.getInstance().updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.DELETE);
    } else if (bookmark != null) {
      DatabaseHelper.getInstance().deleteBookmark(bookmark);
    }
    if (sync) {
      syncBookmarks(null);
    }
  }

  /** Forgets what the server has (after a change of user): every bookmark is sent again at the next sync. */
  public static void clearSyncState() {
    DatabaseHelper db = DatabaseHelper.getInstance();
    // DELETE rows are dropped, because the new user's server never had them.
    for (Bookmark bookmark : db.getBookmarksByStatus(Bookmark.BookmarkStatus.DELETE)) {
      db.deleteBookmark(bookmark);
    }
    for (Bookmark bookmark : db.getBookmarksByStatus(Bookmark.BookmarkStatus.SYNCED)) {
      // SYNCED rows become NEW so they are sent to the new user's server.
      db.updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.NEW);
    }
  }

  /** Syncs in the background; the callback (may be null) hears on the main thread whether the server was reached. */
  public static void syncBookmarks(final DataSynced callback) {
    SYNC_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        final boolean synced = sync();
        if (callback != null) {
          // Posted to the main thread so the callback can touch views.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              callback.onDataSynced(synced);
            }
          });
        }
      }
    });
  }

  /** The article's bookmark in the database, in whatever status; null when there is none. */
  public static Bookmark getBookmark(Article article) {
    return DatabaseHelper.getInstance().getBookmark(article.getCustomer(), article.getArticleId(), article.getPage(), article.getRefId());
  }

  private static boolean sync() {
    // the id the last authentication gave; a signed-out user has none
    String user = User.getUserId();
    // Without cloud bookmarks or a signed-in user nothing is sent, and the result is false.
    if (!Application.getAppResources().getBoolean(R.bool.use_cloud_bookmarks) || TextUtils.isEmpty(user)) {
      return false;
    }
    DatabaseHelper db = DatabaseHelper.getInstance();
    try {
      // Only pending changes are sent, since the server already has the SYNCED ones.
      List<Bookmark> sent = db.getBookmarksByStatus(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.DELETE);
      JSONArray array = new JSONArray();
      for (Bookmark bookmark : sent) {
        array.put(bookmark.toJson());
      }
      Replace replace = Replace.of(Application.getAppResources().getString(R.string.url_bookmarks_sync));
      URLHelper.addCommonParameters(replace);
      replace.put("USER_ID", Uri.encode(user));
      replace.put("BOOKMARKS", Uri.encode(array.toString()));
      JSONObject answer = new JSONObject(RequestsKt.bodyAsString(URLHelper.getResponse(replace.getResult().toString(), false)));
      // A refusal leaves every status as it was, so the same changes go out again next time.
      if (answer.has("error")) {
        L.warn(TAG, "Bookmark sync refused: " + answer.optString("error"));
        return false;
      }
      Set<Bookmark> remote = new HashSet<>();
      JSONArray list = answer.getJSONArray("bookmarks");
      for (int i = 0; i < list.length(); i++) {
        Bookmark bookmark = Bookmark.fromJson(list.getJSONObject(i));
        // Only entries the server marks SYNCED count as its list.
        if (bookmark.getStatus() == Bookmark.BookmarkStatus.SYNCED) {
          remote.add(bookmark);
        }
      }
      for (Bookmark local : db.getBookmarksByStatus()) {
        // Matching goes through Bookmark's equals and hashCode. A match becomes SYNCED and leaves
        // remote, so only unknown ones stay there.
        if (remote.remove(local)) {
          db.updateBookmarkStatus(local, Bookmark.BookmarkStatus.SYNCED);
        } else if (local.getStatus() != Bookmark.BookmarkStatus.NEW) {
          db.deleteBookmark(local);
        }
      }
      for (Bookmark bookmark : remote) {
        // An issue not in the database is fetched first for the bookmark.
        if (db.getCatalog(bookmark.getCustomer(), bookmark.getCatalog()) == null) {
          new DownloadXml(Application.getAppContext(), bookmark.getCustomer(), bookmark.getCatalog(),
              "bookmark_" + bookmark.getCatalog() + ".lock", -1, true).loadArticles();
        }
        // Nothing local matched this one, so it is inserted as the server sent it.
        db.insertContainer(bookmark);
      }
      return true;
    } catch (Exception e) {
      L.error(TAG, "Bookmark sync failed", e);
      return false;
    }
  }
}
