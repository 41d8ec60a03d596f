/*
 * Gson model of one drug item, filled from JSON by the SerializedName keys. It has getters but no
 * setters, so its values come only from deserialization.
 */
package com.pelremex.geoapteka.data.model;

import com.google.gson.annotations.SerializedName;

public class Drug {

    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("dose")
    private String mDose;
    @SerializedName("pack")
    private String mPack;
    @SerializedName("numb")
    private String mNumb;
    @SerializedName("make")
    private String mMake;
    @SerializedName("avgp")
    private String mAvgPrice;
    /**
     * sale is a primitive long, so a missing key leaves 0, while missing string fields stay null.
     */
    @SerializedName("sale")
    private long mSale;
    @SerializedName("form")
    private String mForm;



    public String getmForm() {
        return mForm;
    }

    public String getmId() {
        return mId;
    }

    public String getmName() {
        return mName;
    }

    public String getmDose() {
        return mDose;
    }

    public String getmPack() {
        return mPack;
    }

    public String getmNumb() {
        return mNumb;
    }

    public String getmMake() {
        return mMake;
    }

    public String getmAvgPrice() {
        return mAvgPrice;
    }

    public long getmSale() {
        return mSale;
    }


}
