/*
 * Searches the articles of several catalogs for a query, going through the catalogs newest first
 * and combining all their matches into one list. The caller's list is sorted in place, and a
 * database error in one catalog is logged and skipped so that the remaining catalogs are still
 * searched.
 */
package com.velrotor.reader.ui;

import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchHelper {

	public static ArrayList<Article> search(List<Catalog> catalogList, String searchQuery,
			AsyncTask task) {
		ArrayList<Article> results = new ArrayList<>();

		DatabaseHelper dbh = DatabaseHelper.getInstance();
		sortByDateDesc(catalogList);
		for (Catalog catalog : catalogList) {
			// With a null task no catalog is searched and the result is empty; after cancellation
			// the loop keeps going but runs no more queries.
			if (task != null && !task.isCancelled() && dbh.hasArticles(catalog, null)) {
				try {
					ArrayList<Article> articleArrayList = dbh.searchArticles(searchQuery, catalog);
					if (articleArrayList.size() > 0) {
						results.addAll(articleArrayList);
					}
				} catch (SQLiteException sqLiteException) {
					L.error(SearchHelper.class.getSimpleName(), sqLiteException.getMessage(), sqLiteException);
				}
			}
		}
		return results;
	}

	private static void sortByDateDesc(List<Catalog> list) {
		// Sorts by the yyyy-MM-dd publish date, later dates first; a date that fails to parse
		// makes that comparison return 0, so the two catalogs count as equal.
		Collections.sort(list, new Comparator<Catalog>() {
			@Override
			public int compare(Catalog object1, Catalog object2) {
				try {
					Date date1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(object1.getPublished());
					Date date2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(object2.getPublished());
					return date2.compareTo(date1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return 0;
			}
		});
	}
}
