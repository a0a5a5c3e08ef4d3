/*
 * Holds one author and email pair for an article and writes it as a row of the "byline" table. The
 * article id can be changed after construction, and getInsertValues uses whatever id the object
 * holds when it is called.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

import java.io.Serializable;

/**
 * Describes authors and emails of an article.
 */
public class Byline implements Container, Serializable {

    /**
     * Same column names, in the same order, as the keys written by getInsertValues.
     */
    public static final String[] BYLINE_COLUMNS = {"article_id", "author", "email"};

    /** The id of the article the byline belongs to */
    private int articleID;

    private String author;

    private String email;

    public Byline(int articleID, String author, String email) {
        this.articleID = articleID;
        this.author = author;
        this.email = email;
    }

    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    public String getAuthor() {
        return author;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();

        // Written as the id held at call time, so the value from setArticleID takes effect if it
        // is called first.
        values.put("article_id", articleID);
        values.put("author", author);
        values.put("email", email);
        return values;
    }

    @Override
    public String getTableName() {
        return "byline";
    }

}
