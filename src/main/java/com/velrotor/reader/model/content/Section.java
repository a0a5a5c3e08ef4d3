/*
 * Describes a named, inclusive page range within a catalog, with optional page dimensions, and
 * maps to one row of the "sections" table. findByPage picks the section covering a page. When
 * width or height is 0 and a catalog is attached, the getters fall back to the catalog's thumbnail
 * size. equals and hashCode use the range, the size, the name and the catalog, but not
 * sectionNumber. Changing the catalog through setCatalog therefore changes the hash, so a section
 * should not be re-pointed while it sits in a hash-based collection.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

import java.io.Serializable;
import java.util.List;

public class Section implements Container, Serializable {
    private static final long serialVersionUID = 3529521096365503434L;

    private final int first;
    private final int last;
    private final int width;
    private final int height;
    private final String name;
    private final int sectionNumber;

    private Catalog catalog;

    public Section(
                    Catalog catalog,
                    int first,
                    int last,
                    int width,
                    int height,
                    String name,
                    int sectionNumber) {
        this.catalog = catalog;
        this.first = first;
        this.last = last;
        this.width = width;
        this.height = height;
        this.name = name;
        this.sectionNumber = sectionNumber;
    }

    /**
     * Utility function for retrieving section from a list of sections given a specific page
     *
     * @param sections List of sections
     * @param page     Page in list
     * @return The section containing the page, or null
     */
    public static Section findByPage(List<Section> sections, int page) {
        if (sections != null) {
            for (Section section : sections) {
                if (section.getFirst() <= page && page <= section.getLast()) {
                    return section;
                }
            }
        }
        return null;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Section section = (Section) o;

        if (first != section.first) {
            return false;
        }
        if (last != section.last) {
            return false;
        }
        if (width != section.width) {
            return false;
        }
        if (height != section.height) {
            return false;
        }
        if (name != null ? !name.equals(section.name) : section.name != null) {
            return false;
        }
        return (catalog != null ? catalog.equals(section.catalog) : section.catalog == null);
    }

    public int getFirst() {
        return first;
    }

    public int getHeight() {
        if (height == 0 && catalog != null) {
            return catalog.getThumbHeight();
        }
        return height;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues newRow = new ContentValues();
        newRow.put("catalogID", catalog.getCatalogID());
        newRow.put("first", first);
        newRow.put("last", last);
        newRow.put("width", width);
        newRow.put("height", height);
        newRow.put("name", name);
        return newRow;
    }

    public String getTitle() {
        return getName();
    }

    public int getLast() {
        return last;
    }

    @Override
    public int hashCode() {
        int result = first;
        result = 31 * result + last;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (catalog != null ? catalog.hashCode() : 0);
        return result;
    }

    public String getName() {
        return name;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }

    /**
     * Despite the name, returns the catalog's thumbnail path for the first page of the range; it
     * throws when no catalog is set.
     */
    public String getFirstPageDate() {
        return catalog.getThumbnailPath(getFirst());
    }

    public int getWidth() {
        if (width == 0 && catalog != null) {
            return catalog.getThumbWidth();
        }
        return width;
    }

    @Override
    public String toString() {
        return name + " (" + first + ", " + last + ")";
    }

    @Override
    public String getTableName() {
        return "sections";
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
