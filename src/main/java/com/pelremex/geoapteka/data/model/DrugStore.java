/*
 * One pharmacy is one row, keyed by its string id. Equality and hashing look only at that id, so
 * two objects with the same id but different other fields count as equal in sets and maps.
 */
package com.pelremex.geoapteka.data.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Gson model of one pharmacy, kept in the stores table by StoresDao. JSON keys come from
 * SerializedName, so fields can be renamed but the key strings must match the server.
 */
@DatabaseTable(tableName = "stores")
public class DrugStore {

    /**
     * id = true makes mId the primary key, so StoresDao.addStores replaces the stored row of a
     * store whose id is already present.
     */
    @DatabaseField(id = true)
    @SerializedName("id")
    private String mId;
    @DatabaseField
    @SerializedName("name")
    private String mName;
    @DatabaseField
    @SerializedName("mark")
    private String mMark;
    @DatabaseField
    @SerializedName("logo")
    private String mLogoUrl;
    @DatabaseField
    @SerializedName("city")
    private String mCity;
    @DatabaseField
    @SerializedName("street")
    private String mStreet;
    @DatabaseField
    @SerializedName("phone")
    private String mPhone;
    @DatabaseField
    @SerializedName("mode")
    private String mMode;
    @DatabaseField
    @SerializedName("updt")
    private long mUpdateTime;

    /**
     * Has no SerializedName, so Gson fills it only from a JSON key named mAproximatedDistance.
     * Otherwise it stays 0 until setmAproximatedDistance is called, and it is still saved as a
     * column.
     */
    @DatabaseField
    private float mAproximatedDistance;


    public String getmId() {
        return mId;
    }

    public String getmName() {
        return mName;
    }

    public String getmMark() {
        return mMark;
    }

    public String getmLogoUrl() {
        return mLogoUrl;
    }

    public String getmCity() {
        return mCity;
    }

    public String getmStreet() {
        return mStreet;
    }

    public String getmPhone() {
        return mPhone;
    }

    public String getmMode() {
        return mMode;
    }

    public long getmUpdateTime() {
        return mUpdateTime;
    }

    public float getmAproximatedDistance() {
        return mAproximatedDistance;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmMark(String mMark) {
        this.mMark = mMark;
    }

    public void setmLogoUrl(String mLogoUrl) {
        this.mLogoUrl = mLogoUrl;
    }

    public void setmCity(String mCity) {
        this.mCity = mCity;
    }

    public void setmStreet(String mStreet) {
        this.mStreet = mStreet;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public void setmMode(String mMode) {
        this.mMode = mMode;
    }

    public void setmUpdateTime(long mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }

    /**
     * With the other setters, this lets code build or adjust a store outside Gson, for example to
     * store the distance, which the JSON keys do not supply.
     */
    public void setmAproximatedDistance(float mAproximatedDistance) {
        this.mAproximatedDistance = mAproximatedDistance;
    }

    /**
     * Two stores are equal when their ids are equal strings or both null; name, address, distance
     * and the other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DrugStore drugStore = (DrugStore) o;

        // If mId is non-null it is compared with equals; if it is null, the objects are equal only
        // when the other id is null too.
        return !(mId != null ? !mId.equals(drugStore.mId) : drugStore.mId != null);

    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0, so all stores without an id land in the same
        // bucket.
        return mId != null ? mId.hashCode() : 0;
    }
}
