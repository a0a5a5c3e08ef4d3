/*
 * Links a video URL and a poster URL to an article and produces the row values for the "video"
 * table. setArticleId allows the article ID to be assigned after construction.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

import java.io.Serializable;

public class Video implements Container, Serializable {
    /* Columns */
    public static final String[] COLUMNS = {"article_id", "video_url", "poster_url"};

    /* Variables */
    private int articleID;
    private String videoUrl;
    private String posterUrl;

    /* Constructor */
    public Video(int articleID, String videoUrl, String posterUrl) {
        this.articleID = articleID;
        this.videoUrl = videoUrl;
        this.posterUrl = posterUrl;
    }

    public void setArticleId(int articleID) {
        this.articleID = articleID;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * The keys must match the names in COLUMNS.
     */
    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("article_id", articleID);
        values.put("video_url", videoUrl);
        values.put("poster_url", posterUrl);
        return values;
    }

    @Override
    public String getTableName() {
        return "video";
    }
}
