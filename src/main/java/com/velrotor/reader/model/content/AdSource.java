/*
 * Holds one advertisement source and turns it into a row for the adsource table. It is filled
 * either through the full constructor or through the no-argument constructor plus setters. Width
 * and height arrive as strings through their setters and are parsed to ints, and the file name is
 * taken from the end of the source path. getAdUrl then builds a local path from that file name.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.utils.L;

import java.io.Serializable;

/**
 * Representation of an advertisement source.
 */
public class AdSource implements Container, Serializable {
    private static final String logTag = "AdSource";
    private static final long serialVersionUID = -7532018620795179055L;
    /**
     * Stored by getInsertValues but left out of equals and hashCode, so two sources that differ
     * only in id compare equal.
     */
    private int adId;
    private String source;
    private String type;
    private String resolution;
    private String orientation;
    private int height;
    private int width;

    public AdSource() {
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Takes the text after the last slash, e.g. "ads/2/banner.jpg" gives "banner.jpg". A source
     * with no slash comes back whole, because lastIndexOf gives -1 and substring starts at 0.
     */
    public String getFileName() {
        final int lastIndexOf = source.lastIndexOf('/');
        return source.substring(lastIndexOf + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdSource adSource = (AdSource) o;

        if (height != adSource.height) return false;
        if (width != adSource.width) return false;
        if (orientation != null ? !orientation.equals(adSource.orientation) : adSource.orientation != null)
            return false;
        if (resolution != null ? !resolution.equals(adSource.resolution) : adSource.resolution != null)
            return false;
        if (source != null ? !source.equals(adSource.source) : adSource.source != null) return false;
        if (type != null ? !type.equals(adSource.type) : adSource.type != null) return false;

        return true;
    }

    /**
     * "320" sets 320, while a non-numeric value such as "320px" sets 0 and logs an error instead
     * of throwing.
     */
    public void setWidth(String width) {
        try {
            this.width = Integer.parseInt(width);
        } catch (NumberFormatException e) {
            this.width = 0;
            L.error(logTag, "Could not parse int from string " + width);
        }
    }

    /**
     * Formats a resource template with the file name only, so sources in different folders that
     * share a file name map to the same local path.
     */
    public String getAdUrl() {
        return Application.getAppResources().getString(R.string.local_url_paper_ads, getFileName());
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", adId);
        contentValues.put("source", source);
        contentValues.put("type", type);
        contentValues.put("resolution", resolution);
        contentValues.put("orientation", orientation);
        contentValues.put("width", width);
        contentValues.put("height", height);
        return contentValues;
    }

    public String getOrientation() {
        return orientation;
    }

    /**
     * Combines the same six fields that equals compares, leaving out adId.
     */
    @Override
    public int hashCode() {
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    public String getSource() {
        return source;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String getTableName() {
        return "adsource";
    }

    public AdSource(int adId, String source, String type, String resolution, String orientation, int width, int height) {
        this.adId = adId;
        this.source = source;
        this.type = type;
        this.resolution = resolution;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    /**
     * Follows the same rule as setWidth: unparsable text gives 0 and an error log.
     */
    public void setHeight(String height) {
        try {
            this.height = Integer.parseInt(height);
        } catch (NumberFormatException e) {
            this.height = 0;
            L.error(logTag, "Could not parse int from string " + height);
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getHeight() {
        return height;
    }
}
