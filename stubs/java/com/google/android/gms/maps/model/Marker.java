/* Stand-in for the Google Maps SDK's Marker: a marker on a GoogleMap that keeps its position,
   icon and anchor; remove() takes it off its map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mOwner;
    private volatile LatLng mPosition;
    private volatile BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;

    /**
     * Made by GoogleMap.addMarker; owner is the map's marker list.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
