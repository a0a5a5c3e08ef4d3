/*
 * Describes one downloaded template package by customer, folder id, hash and path, and works out
 * where such a package lives on the device. The storage path comes from a formatted resource
 * string. It is placed under the external files directory when that is writable, and under
 * internal storage otherwise, with the manifest file inside that directory. Instances supply their
 * values and table name for database insertion, and compare equal only when all four fields match.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.utils.storage.InternalStorage;

import java.io.File;
import java.io.Serializable;

public class TemplatePackage implements Container, Serializable {

    /**
     * These column names match the keys used in getInsertValues.
     */
    public static final String[] COLUMNS = new String[]{"customer", "folderID", "hash", "path"};

    // FIELDS
    private final String mCustomer;
    private final String mFolderID;
    private final String mHash;
    private final String mPath;

    // METHODS
    public TemplatePackage(final String pCustomer, final String pFolderID, final String pHash, final String pPath) {
        mCustomer = pCustomer;
        mFolderID = pFolderID;
        mHash = pHash;
        mPath = pPath;
    }

    public static File getDestinationDir(final String pCustomer, final String pFolderID) {
        final File externalDir = Application.getAppContext().getExternalFilesDir(null);
        // External storage is used only when the directory exists and is writable; otherwise the
        // path falls back to the internal storage root.
        if (externalDir != null && externalDir.exists() && externalDir.canWrite()) {
            return new File(externalDir + File.separator + getLocalUrl(pCustomer, pFolderID));
        } else {
            return new File(new InternalStorage().getRootFolder(null) + File.separator + getLocalUrl(pCustomer, pFolderID));
        }
    }

    public static File getManifestFile(final String pCustomer, final String pFolderID) {
        return new File(getDestinationDir(pCustomer, pFolderID).getAbsolutePath() + File.separator + "manifest");
    }

    private static final String getLocalUrl(final String pCustomer, final String pFolderID) {
        // The resource string gets the customer as its first argument and the folder id as its
        // second.
        return Application.getAppResources().getFormattedString(R.string.local_url_template_package, new Object[] { pCustomer, pFolderID });
    }

    public String getFolderID() {
        return mFolderID;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TemplatePackage that = (TemplatePackage) o;

        if (mFolderID != null ? !mFolderID.equals(that.mFolderID) : that.mFolderID != null) {
            return false;
        }
        // mHash and mCustomer are dereferenced without a null check, so equals needs both to be
        // non-null on this instance; hashCode likewise needs mCustomer to be non-null.
        if (!mHash.equals(that.mHash)) {
            return false;
        }
        if (!mCustomer.equals(that.mCustomer)) {
            return false;
        }
        return mPath != null ? mPath.equals(that.mPath) : that.mPath == null;

    }

    public String getHash() {
        return mHash;
    }

    public String getPath() {
        return mPath;
    }

    public String getCustomer() {
        return mCustomer;
    }

    @Override
    public ContentValues getInsertValues() {
        final ContentValues values = new ContentValues();
        values.put("customer", mCustomer);
        values.put("folderID", mFolderID);
        values.put("hash", mHash);
        values.put("path", mPath);
        return values;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with a multiplier of 31, so equal
        // packages hash alike.
        int result = mCustomer.hashCode();
        result = 31 * result + (mFolderID != null ? mFolderID.hashCode() : 0);
        result = 31 * result + (mHash != null ? mHash.hashCode() : 0);
        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TemplatePackage{" + "customer='" + mCustomer + '\'' + ", folderID=" + mFolderID + ", hash=" + mHash + ", path='" + mPath + '\'' + '}';
    }

    @Override
    public String getTableName() {
        return "template_package";
    }

}
