/*
 * One filter choice, typed as form, dose, pack, number or maker, with its text value and optional
 * child choices. It also records the ids of the drugs seen with it and the highest sale among
 * them. Equality uses only type and value, so a set keeps one entry per distinct choice.
 */
package com.pelremex.geoapteka.data.model;

import java.util.HashSet;
import java.util.LinkedList;

public class FilterItem {
    private InfoType mType;
    private String mValue;
    /**
     * Starts at Long.MIN_VALUE so the first call with any larger sale replaces it, even when that
     * sale is negative.
     */
    private long mSale = Long.MIN_VALUE;
    private String mSaleDrugId;
    private LinkedList<FilterItem> mSubitems = new LinkedList<>();
    private HashSet<String> mIds = new HashSet<>();

    public InfoType getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }


    @Override
    public String toString() {
        return "FilterItem {" +
                "mType=" + mType +
                ", mValue='" + mValue + '\'' +
                ", mSubitems=" + mSubitems +
                '}';
    }

    public long getSale() {
        return mSale;
    }

    public String getSaleDrugId() {
        return mSaleDrugId;
    }

    public LinkedList<FilterItem> getSubitems() {
        return mSubitems;
    }

    public void setTypeAndValue(InfoType mType, String mValue) {
        this.mType = mType;
        this.mValue = mValue;
    }

    /**
     * Only a strictly higher sale replaces the stored one, so on a tie the earlier id stays; the
     * id joins mIds either way. Calls (5,"a"), (5,"b"), (7,"c") leave sale 7, id "c" and ids {a,
     * b, c}.
     */
    public void setSaleIfHigher(long sale, String id) {
        if (sale > mSale) {
            mSale = sale;
            mSaleDrugId = id;
        }
        mIds.add(id);
    }

    public boolean hasThisId(String id) {
        return mIds.contains(id);
    }

    /**
     * Stores the given list itself, so later changes to that list show up here.
     */
    public void setSubItems(LinkedList<FilterItem> mSubitems) {
        this.mSubitems = mSubitems;
    }

    public enum InfoType {
        FORM,
        DOSE,
        PACK,
        NUMBER,
        MAKER
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterItem that = (FilterItem) o;

        // mValue and, in hashCode, mType must be set via setTypeAndValue first, or these calls
        // throw NullPointerException.
        return !(mType != that.mType) && mValue.equals(that.mValue);

    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mValue.hashCode();
        return result;
    }
}
