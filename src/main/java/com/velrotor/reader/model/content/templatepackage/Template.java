/*
 * Holds a key and a value string that can cross Android component boundaries through a Parcel.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

public class Template implements Parcelable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    // PARCELABLE INTERFACE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Key is written before value, and the Parcel constructor reads them in the same order;
        // the two must stay aligned or the fields swap.
        parcel.writeString(key);
        parcel.writeString(value);
    }

    /**
     * Android uses this static field to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {

        @Override
        public Template createFromParcel(Parcel parcel) {
            return new Template(parcel);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }

    };

    public Template(String pKey, String pValue) {
        key = pKey;
        value = pValue;
    }

    private Template(Parcel parcel) {
        key = parcel.readString();
        value = parcel.readString();
    }

}
