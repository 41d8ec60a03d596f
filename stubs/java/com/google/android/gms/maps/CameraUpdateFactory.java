/* Stand-in for the Google Maps SDK's CameraUpdateFactory: the camera moves the app asks for. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(current.target, current.zoom + 1);
            }
        };
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(current.target, current.zoom - 1);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /**
     * Centres the bounds and picks the largest zoom at which they fit a width x height box less
     * the padding on each side. Without room for the box the zoom stays as it is.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                float zoom = current.zoom;
                int w = width - 2 * padding;
                int h = height - 2 * padding;
                if (w > 0 && h > 0) {
                    double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                    if (lonSpan < 0) {
                        lonSpan += 360;
                    }
                    // The latitude span is divided by the same Projection.scale(0, density) factor
                    // as the longitude span, which treats latitude as linear. The real SDK fits
                    // bounds in its Mercator projection, where degrees of latitude stretch away
                    // from the equator, so zooms differ there.
                    double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                    double zoomX = lonSpan > 0 ? log2(w / (lonSpan * Projection.scale(0, density))) : GoogleMap.MAX_ZOOM;
                    double zoomY = latSpan > 0 ? log2(h / (latSpan * Projection.scale(0, density))) : GoogleMap.MAX_ZOOM;
                    zoom = (float) Math.min(zoomX, zoomY);
                }
                return new CameraPosition(bounds.getCenter(), zoom);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
