/*
 * Serializable read-only view of a feed entry's title, link and published text.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

public interface RSSListItem extends Serializable {
    String getTitle();

    String getUrl();

    String getPublished();
}
