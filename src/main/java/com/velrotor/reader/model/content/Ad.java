/*
 * Holds one advertisement as immutable fields and turns it into a ContentValues row for the "ads"
 * table through the Container methods. The image sources stay on the object and are not part of
 * the insert values. getWhereArgs gives name, customer and folder for matching a row.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

import java.io.Serializable;
import java.util.List;

/**
 * An advertisement: a row of the ads table, with its image sources.
 */
public class Ad implements Container, Serializable {
    /**
     * Keeps serialized Ad objects readable as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 5151880365370147209L;
    private final int adId;
    private final AdTypes type;
    private final String name;
    private final String customer;
    private final String url;
    private final int timesShown;
    private final String tracking;
    private final String articles;
    private final String folder;
    private final String catalogs;
    private final String pages;
    private final String dateFrom;
    private final String dateTo;
    private final List<AdSource> sources;

    public Ad(int adId, AdTypes type, String name, String customer, String url, int timesShown, String tracking, String articles,
              String folder, String catalogs, String pages, String dateFrom, String dateTo, List<AdSource> sources) {
        this.adId = adId;
        this.type = type;
        this.name = name;
        this.customer = customer;
        this.url = url;
        this.timesShown = timesShown;
        this.tracking = tracking;
        this.articles = articles;
        this.folder = folder;
        this.catalogs = catalogs;
        this.pages = pages;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.sources = sources;
    }

    public int getAdId() {
        return adId;
    }

    public AdTypes getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public List<AdSource> getSources() {
        return sources;
    }

    public String getArticles() {
        return articles;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("ad_id", adId);
        // A missing type is written as SQL NULL instead of failing on the type lookup.
        values.put("type", type == null ? null : type.getTypeString());
        values.put("name", name);
        values.put("customer", customer);
        values.put("url", url);
        // Column names mix styles, timesShown beside date_from, and must match the table's columns
        // exactly.
        values.put("timesShown", timesShown);
        values.put("tracking", tracking);
        values.put("articles", articles);
        values.put("folder", folder);
        values.put("catalogs", catalogs);
        values.put("pages", pages);
        values.put("date_from", dateFrom);
        values.put("date_to", dateTo);
        return values;
    }

    @Override
    public String getTableName() {
        return "ads";
    }

    /**
     * The order name, customer, folder must match the order of the placeholders in the where
     * clause these values fill.
     */
    public String[] getWhereArgs() {
        return new String[]{name, customer, folder};
    }
}
