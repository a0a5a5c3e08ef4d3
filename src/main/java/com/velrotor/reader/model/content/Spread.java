/*
 * Describes a view of one or two pages, or of a single non-page item, and can be passed in a
 * Parcel. Page numbers of 0 or less mean the slot is empty.
 */
package com.velrotor.reader.model.content;

import android.os.Parcel;
import android.os.Parcelable;

public class Spread implements Parcelable {
    public String type = "page";
    public Pages pages = new Pages();

    public int getHash() {
        return hashCode();
    }

    /**
     * Any type other than "page" counts as one. Otherwise each positive page number counts: left 0
     * and right 1 gives 1, and left 2 and right 3 gives 2.
     */
    public int getPageCount() {
        if (!"page".equals(type)) {
            return 1;
        }
        int result = 0;
        if (pages.leftPage > 0) {
            result++;
        }
        if (pages.rightPage > 0) {
            result++;
        }
        return result;
    }

    /**
     * Relies on the Pages equality for the page part; hashCode hashes the same type and page
     * numbers directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Spread spread = (Spread) o;
        if (!pages.equals(spread.pages)) {
            return false;
        } else if (!type.equals(spread.type)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + pages.leftPage;
        result = 31 * result + pages.rightPage;
        return result;
    }

    @Override
    public String toString() {
        return type + ": " + pages.leftPage + ", " + pages.rightPage;
    }

    public Spread() {

    }

    public Spread(String type, int leftPage, int rightPage) {
        this.type = type;
        this.pages.leftPage = leftPage;
        this.pages.rightPage = rightPage;
    }

    public static final Parcelable.Creator<Spread> CREATOR
            = new Parcelable.Creator<Spread>() {
        @Override
        public Spread createFromParcel(Parcel in) {
            return new Spread(in);
        }

        @Override
        public Spread[] newArray(int size) {
            return new Spread[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes type, left and right in that order; the Parcel constructor must read them in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(pages.leftPage);
        dest.writeInt(pages.rightPage);
    }

    public Spread(Parcel parcel) {
        type = parcel.readString();
        pages.leftPage = parcel.readInt();
        pages.rightPage = parcel.readInt();
    }
}
