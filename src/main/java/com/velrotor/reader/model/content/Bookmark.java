/*
 * Represents one page bookmark that a customer set in a catalog, and converts it between three
 * forms: a JSON object for syncing, a ContentValues row for the "bookmarks" table, and the object
 * itself. The status field tracks sync state. Local creation starts at NEW, and JSON input becomes
 * DELETE or SYNCED depending on its "void" flag. Equality and hashing use customer, catalog, page
 * and refID only, so a status change never changes identity.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a single Bookmark.
 */
public class Bookmark implements Container, Serializable {

    /**
     * Stored by name in the "status" column and read back by name through the String constructor.
     */
    public enum BookmarkStatus {
        NEW,
        DELETE,
        SYNCED,
    }

    private final String customer;
    private final int catalog;
    private final int page;
    private final String refID;
    private BookmarkStatus status;

    /**
     * Create a new bookmark.
     */
    public Bookmark(final String customer, final int catalog, final int page, final String refID) {
        // A bookmark created locally has not been sent anywhere yet, so it starts as NEW.
        this(customer, catalog, page, refID, BookmarkStatus.NEW);
    }

    /**
     * Constructor for an existing bookmark read from the database.
     */
    public Bookmark(final String customer, final int catalog, final int page, final String refID, final String status) {
        // Enum.valueOf needs the exact constant name, for example "SYNCED". Any other string
        // throws IllegalArgumentException, and a null string throws NullPointerException.
        this(customer, catalog, page, refID, Enum.valueOf(BookmarkStatus.class, status));
    }

    /**
     * Create a bookmark from a jsonObject
     */
    public static Bookmark fromJson(final JSONObject jObj) throws JSONException {

        BookmarkStatus status;
        // A missing "void" key makes getBoolean throw JSONException. Because of this mapping, a
        // bookmark read from JSON is never NEW.
        if (jObj.getBoolean("void")) {
            status = Bookmark.BookmarkStatus.DELETE;
        } else {
            status = Bookmark.BookmarkStatus.SYNCED;
        }

        return new Bookmark(
                jObj.getString("customer"),
                jObj.getInt("catalog"),
                jObj.getInt("page"),
                jObj.getString("refid"),
                status
        );
    }

    public Bookmark(final String customer, final int catalog, final int page, final String refID, final BookmarkStatus status) {
        this.customer = customer;
        this.catalog = catalog;
        this.page = page;
        this.refID = refID;
        this.status = status;
    }

    /**
     * Status is the only mutable field and is left out of equals and hashCode, so a bookmark held
     * in a HashSet can still be found after setStatus.
     */
    public void setStatus(BookmarkStatus status) {
        this.status = status;
    }

    public int getPage() {
        return page;
    }

    public int getCatalog() {
        return catalog;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Bookmark bookmark = (Bookmark) o;

        // A NEW and a SYNCED copy of the same customer, catalog, page and refID compare equal.
        if (catalog != bookmark.catalog) {
            return false;
        }
        if (page != bookmark.page) {
            return false;
        }
        if (customer != null ? !customer.equals(bookmark.customer) : bookmark.customer != null) {
            return false;
        }
        if (refID != null ? !refID.equals(bookmark.refID) : bookmark.refID != null) {
            return false;
        }
        return true;
    }

    public String getRefID() {
        return refID;
    }

    public BookmarkStatus getStatus() {
        return status;
    }

    public String getCustomer() {
        return customer;
    }


    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalog);
        values.put("page", page);
        values.put("refid", refID);
        // Stores the enum name, which the String constructor parses back; a null status would
        // throw here.
        values.put("status", status.name());
        return values;
    }

    /**
     * Create a json object with the bookmark data.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("customer", customer);
        jObj.put("catalog", catalog);
        jObj.put("page", page);
        jObj.put("refid", refID);

        // Only DELETE maps to void true, so NEW and SYNCED both send false. A NEW bookmark run
        // through toJson and then fromJson comes back as SYNCED.
        if (status == BookmarkStatus.DELETE) {
            jObj.put("void", true);
        } else {
            jObj.put("void", false);
        }

        return jObj;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, with nulls counted as 0.
        int result = customer != null ? customer.hashCode() : 0;
        result = 31 * result + catalog;
        result = 31 * result + page;
        result = 31 * result + (refID != null ? refID.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Status is printed by name, so a null status would throw here as well.
        return "Bookmark (" + Integer.toHexString(hashCode()) + "): customer " + customer
                + ", catalog: " + catalog
                + ", page: " + page
                + ", refid: " + refID
                + ", status: " + status.name();
    }

    @Override
    public String getTableName() {
        return "bookmarks";
    }
}
