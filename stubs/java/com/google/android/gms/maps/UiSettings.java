/* Stand-in for the Google Maps SDK's UiSettings. The stand-in map draws no buttons, so only the
   gestures switch has an effect: with gestures off, dragging the MapView no longer moves the camera. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
