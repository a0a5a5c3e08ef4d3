package com.velrotor.reader.model;

import androidx.annotation.StringRes;

import com.velrotor.reader.R;

/**
 * Kinds of stored page files, each with the format string of its file name (takes the page number).
 */
public enum FileType {
    THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page_large),
    SMALL_THUMBNAIL_PAGE(R.string.local_thumbnail_page_small);

    private final int resourceId;

    FileType(@StringRes int resourceId) {
        this.resourceId = resourceId;
    }

    @StringRes
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Returns the same string id as getResourceId; format it with the page number to get the file
     * name.
     */
    public int getPathResource() {
        return resourceId;
    }
}
