/*
 * Models one named category of a catalog as a page range from first to last, with a color string
 * and a number, and turns it into column values for the "categories" table. Equality and hashing
 * use only the range, the name and the number, so the catalog and colors can change without
 * affecting lookups. The static findClosest picks the category whose range boundary lies nearest
 * to a page.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

import java.util.List;

public class Category implements Container {

	/**
	 * Not final, so setCatalog can attach the owning catalog after construction; getInsertValues
	 * needs it to be non-null.
	 */
	private Catalog catalog;

	private final int first;
	private final int last;
	private final String name;
	private final int number;
        private final String colors;

	public Category(Catalog catalog, int first, int last, String name, String colors,int number) {
		this.catalog = catalog;
		this.first = first;
		this.last = last;
		this.name = name;
                this.colors = colors;
		this.number = number;
	}

	public int getFirst() {
		return first;
	}

	public int getLast() {
		return last;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) return true;

		if (!(o instanceof Category)) return false;

		Category found = (Category) o;

		// The catalog and colors are left out, so two categories with the same range, name and
		// number are equal even when they belong to different catalogs.
		if (first != found.first) return false;

		if (last != found.last) return false;

		if (name != null ? !name.equals(found.name) : found.name != null) return false;

		if (number != found.number ) return false;

		return true;
	}

	@Override
	public ContentValues getInsertValues() {

		ContentValues values = new ContentValues();

		values.put("catalogID", catalog.getCatalogID());
		values.put("first", first);
		values.put("last", last);
		values.put("name", name);
                values.put("colors", colors);
		values.put("number", number);

		return values;
	}

	/**
	 * Uses only first, last and name, which are a subset of the fields equals compares, so equal
	 * categories always get the same hash.
	 */
	@Override
	public int hashCode() {

		int result;

		result = first;
		result = 31 * result + last;
		result = 31 * result + (name != null ? name.hashCode() : 0);

		return result;
	}

	@Override
	public String toString() {
		return this.name + " from " + this.first + " to " + this.last;
	}

	/**
	 * Returns null when the list is null or empty or the page is 0 or less. Both boundaries of
	 * each category are measured, and only a strictly smaller distance replaces the winner, so
	 * ties keep the earlier category. Example: ranges 1–4 and 5–9 with page 7 gives distance 3 for
	 * the first category, then 2 at first=5, so the second category wins.
	 */
	public static Category findClosest(List<Category> categories, int page) {

		Category closest = null;

		if (categories != null && page > 0) {

			int smallestDifference = Integer.MAX_VALUE;

			for (Category category : categories) {

				int difference;

				difference = Math.abs(category.getFirst() - page);

				if (difference < smallestDifference) {
					smallestDifference = difference;
					closest = category;
				}

				difference = Math.abs(category.getLast() - page);

				if (difference < smallestDifference) {
					smallestDifference = difference;
					closest = category;
				}
			}
		}

		return closest;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	@Override
	public String getTableName() {
		return "categories";
	}

}
