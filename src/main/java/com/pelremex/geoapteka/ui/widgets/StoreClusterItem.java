/*
 * Adapts a drug store marker into an item for map clustering. The position is read from the marker
 * each time it is asked for. The icon, distance text, image URL and size are separate display
 * fields that callers set and read back unchanged.
 */
package com.pelremex.geoapteka.ui.widgets;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;

public class StoreClusterItem implements ClusterItem {
    private DrugStoreMarker mMarker;
    /**
     * Icon, distance text, image URL and size stay null or 0 until their setters are called,
     * because this class never fills them itself.
     */
    private BitmapDescriptor mBitmapDescriptor;
    private String mTextDistance;
    private String mUrl;
    private float mWidth;
    private float mHeight;

    public StoreClusterItem(DrugStoreMarker marker) {
        mMarker = marker;
    }

    @Override
    public LatLng getPosition() {
        // Builds a new LatLng from the marker on every call, so it follows the marker's current
        // coordinates; the constructor does not check the marker, so a null one fails here.
        return new LatLng(mMarker.getmLat(), mMarker.getmLon());
    }

    public void setIcon(BitmapDescriptor icon) {
        mBitmapDescriptor = icon;
    }

    public BitmapDescriptor getIcon() {
        return mBitmapDescriptor;
    }

    public String getTextDistance() {
        return mTextDistance;
    }

    public void setTextDistance(String mTextDistance) {
        this.mTextDistance = mTextDistance;
    }

    public String getImageUrl() {
        return mUrl;
    }

    public void setImageUrl(String url) {
        this.mUrl = url;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        this.mWidth = width;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float height) {
        this.mHeight = height;
    }
}
