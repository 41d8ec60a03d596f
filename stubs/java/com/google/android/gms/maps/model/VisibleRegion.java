/* Stand-in for the Google Maps SDK's VisibleRegion: the four corners of the map view in LatLng
   ("near" is the bottom edge, "far" the top edge). */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
