/*
 * Holds the three strings of one suggestion, which Gson fills through the annotated fields or
 * callers fill through the setters, and copies them to and from a Parcel in one fixed order. A
 * view that renders items through toString shows the name.
 */
package com.pelremex.geoapteka.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one search suggestion: the drug page id, its name and its site path (used for the
 * banner). Parcelable so the selected variant survives a saved instance state.
 */
public class AutoCompleteVariant implements Parcelable {

    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("path")
    private String mAdPath;

    public AutoCompleteVariant() {
    }

    /**
     * Reads id, name and path in the same order writeToParcel writes them; changing one order
     * without the other would swap the values.
     */
    protected AutoCompleteVariant(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mAdPath = in.readString();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAdPath() {
        return mAdPath;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setAdPath(String adPath) {
        this.mAdPath = adPath;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mAdPath);
    }

    /**
     * Android looks up this public static field to rebuild parcelled instances; createFromParcel
     * hands the parcel to the protected constructor.
     */
    public static final Creator<AutoCompleteVariant> CREATOR = new Creator<AutoCompleteVariant>() {
        @Override
        public AutoCompleteVariant createFromParcel(Parcel in) {
            return new AutoCompleteVariant(in);
        }

        @Override
        public AutoCompleteVariant[] newArray(int size) {
            return new AutoCompleteVariant[size];
        }
    };

    @Override
    public String toString() {
        // Returns null when no name was set.
        return mName;
    }
}
