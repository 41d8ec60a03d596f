/* Stand-in for the Google Maps SDK's CameraUpdate: a camera move, worked out against the camera at the
   moment it is applied. Made by CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, float density);
}
