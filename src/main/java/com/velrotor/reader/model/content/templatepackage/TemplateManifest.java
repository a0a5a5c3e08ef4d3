/*
 * Loads a list of template sets named in a manifest file and picks the set that best fits given
 * meta properties, articles and the current screen orientation. load locates the manifest through
 * TemplatePackage, and the constructor reads it line by line, creating one TemplateSet per
 * non-comment line with the path resolved against the manifest's directory. findBestTemplateSet
 * scores the matching sets, remembers the winning score in matchScore, and falls back to a second
 * pass without an orientation name when nothing matches. The object can also be written to and
 * restored from a Parcel.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.model.content.Article;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateManifest implements Parcelable {
    private static final String TAG = "TemplateManifest";

    private String customer;
    private String folder;
    private ArrayList<TemplateSet> templateSets;
    /**
     * Score of the last findBestTemplateSet result, reset to zero at the start of each search.
     */
    private float matchScore = 0.0f;

    /**
     * Loads a manifest from template packages
     */
    public static synchronized TemplateManifest load(String pCustomer, String pFolder) throws IOException {
        // Synchronized on the class, so concurrent loads run one at a time.
        final File manifestFile = TemplatePackage.getManifestFile(pCustomer, pFolder);
        if (!manifestFile.exists()) {
            throw new FileNotFoundException("Manifest file not found: " + manifestFile.getAbsolutePath());
        }
        return new TemplateManifest(manifestFile.getAbsolutePath(), pCustomer, pFolder);
    }

    // GETTERS AND SETTERS

    public float getMatchScore() {
        return matchScore;
    }

    public String getFolder() {
        return folder;
    }

    public int getTemplateSetCount() {
        return templateSets != null ? templateSets.size() : 0;
    }

    // PARCELABLE INTERFACE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match the Parcel constructor: customer, folder, score, then the
        // list.
        parcel.writeString(customer);
        parcel.writeString(folder);
        parcel.writeFloat(matchScore);
        parcel.writeList(templateSets);
    }

    public static final Parcelable.Creator<TemplateManifest> CREATOR = new Parcelable.Creator<TemplateManifest>() {

        @Override
        public TemplateManifest createFromParcel(Parcel parcel) {
            return new TemplateManifest(parcel);
        }

        @Override
        public TemplateManifest[] newArray(int size) {
            return new TemplateManifest[size];
        }

    };

    public TemplateManifest(String pManifestFileName, String pCustomer, String pFolder) throws IOException {
        customer = pCustomer;
        folder = pFolder;
        L.debug(TAG, "Parsing template manifest " + pManifestFileName + ", customer=" + pCustomer + ", folder=" + pFolder);
        parseManifest(pManifestFileName);
    }

    private void parseManifest(String pManifestFileName) throws IOException {
        final long start = System.currentTimeMillis();
        templateSets = new ArrayList<>();
        // Keeps everything up to and including the last slash; with no slash, lastIndexOf gives
        // -1, so the prefix is empty and each line is used unchanged.
        final String manifestLocation = pManifestFileName.substring(0, pManifestFileName.lastIndexOf('/') + 1);
        final BufferedReader reader = new BufferedReader(new FileReader(pManifestFileName));
        String line;
        while ((line = reader.readLine()) != null) {
            // Only lines beginning with # are skipped; every other line, blank ones included,
            // becomes a TemplateSet path.
            if (line.startsWith("#")) {
                continue;
            }
            final String fileName = manifestLocation + line;
            templateSets.add(new TemplateSet(fileName));
        }
        reader.close();
        L.info(TAG, "Template set count: " + templateSets.size());
        L.info(TAG, "Template manifest parse time: " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Reads the list with this class's loader so that its TemplateSet elements can be rebuilt.
     */
    private TemplateManifest(Parcel parcel) {
        customer = parcel.readString();
        folder = parcel.readString();
        matchScore = parcel.readFloat();
        //noinspection unchecked
        templateSets = parcel.readArrayList(getClass().getClassLoader());
    }

    public TemplateSet findBestTemplateSet(HashMap<String, String> pMetaProperties, List<Article> pArticles) {
        System.nanoTime();
        final int orientation = Application.getAppResources().getConfiguration().orientation;
        // Any orientation other than landscape, including undefined, is treated as portrait.
        final String orientationName = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        TemplateSet bestTemplateSet = null;
        matchScore = 0.0f;
        for (final TemplateSet templateSet : templateSets) {
            if (templateSet.matches(pMetaProperties, orientationName)) {
                final float score = templateSet.computeScore(pArticles);
                // Only a strictly higher score wins, so a set scoring zero is never picked and
                // ties go to the earlier set; for scores 0.4, 0.7 and 0.7, the second set wins
                // with matchScore 0.7.
                if (score > matchScore) {
                    matchScore = score;
                    bestTemplateSet = templateSet;
                }
            }
        }
        // If non found match correct orientation: Are any matching but with wrong orientation:
        if (bestTemplateSet == null) {
            // This pass calls matches with a null orientation; matchScore is still zero here, so
            // the result stays null unless some set scores above zero.
            for (final TemplateSet templateSet : templateSets) {
                if (templateSet.matches(pMetaProperties, null)) {
                    final float score = templateSet.computeScore(pArticles);
                    if (score > matchScore) {
                        matchScore = score;
                        bestTemplateSet = templateSet;
                    }
                }
            }
        }
        return bestTemplateSet;
    }

    public String getCustomer() {
        return customer;
    }

}
