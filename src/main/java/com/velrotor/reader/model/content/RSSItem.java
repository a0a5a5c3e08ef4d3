/*
 * Immutable feed entry holding a title, a URL and a publication string. Equality and hashing are
 * built from those three values.
 */
package com.velrotor.reader.model.content;

public class RSSItem implements RSSListItem {

    protected final String title;
    protected final String url;
    protected final String published;

    public RSSItem(String title, String url, String published) {
        this.title = title;
        this.url = url;
        this.published = published;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPublished() {
        return published;
    }

    /**
     * Returns the text before the first space. For example, "abc def" gives "abc". With no space,
     * or a space at index 0, the whole string comes back. A null published value throws.
     */
    public String getDate() {
        String date = getPublished();
        int firstSpacePos = date.indexOf(' ');
        if (firstSpacePos > 0) {
            return getPublished().substring(0, firstSpacePos);
        } else {
            return date;
        }
    }

    public String getSubtitle() {
        return "";
    }

    /**
     * Accepts any RSSListItem and compares through its getters, so an instance of a different
     * implementation with equal values counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof RSSListItem)) {
            return false;
        }
        RSSListItem that = (RSSListItem) o;

        if (published != null ? !published.equals(that.getPublished()) : that.getPublished() != null) {
            return false;
        }
        if (title != null ? !title.equals(that.getTitle()) : that.getTitle() != null) {
            return false;
        }
        if (url != null ? !url.equals(that.getUrl()) : that.getUrl() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (published != null ? published.hashCode() : 0);
        return result;
    }
}
