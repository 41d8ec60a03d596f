/*
 * Gson model of one map marker for a pharmacy offer, read from one-letter JSON keys. The
 * coordinates arrive as a single array with latitude first.
 */
package com.pelremex.geoapteka.data.model;

import com.google.gson.annotations.SerializedName;

public class DrugStoreMarker {

    @SerializedName("i")
    private String mId;
    @SerializedName("l")
    private String mLogo;
    @SerializedName("q")
    private float mQuantity;
    @SerializedName("p")
    private float mPrice;
    /**
     * Holds [latitude, longitude]. The getters index it directly, so a null or shorter array
     * throws.
     */
    @SerializedName("g")
    private double[] mCoords;

    public String getmId() {
        return mId;
    }

    public float getmPrice() {
        return mPrice;
    }

    public float getmQuantity() {
        return mQuantity;
    }

    public String getmLogo() {
        return mLogo;
    }

    public double getmLon() {
        return mCoords[1];
    }

    public double getmLat() {
        return mCoords[0];
    }


    @Override
    public String toString() {
        return "Price " + mPrice + " Count " + mQuantity;
    }
}
