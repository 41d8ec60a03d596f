/* Stand-in for the Google Maps SDK's Projection: maps LatLng to screen points and back for one
   camera and map size, with a flat (equirectangular) world 256 dp wide at zoom 0 that doubles with
   each zoom level, centred on the camera target. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mScale;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mScale = scale(camera.zoom, density);
    }

    /**
     * Screen pixels per degree at the given zoom.
     */
    static double scale(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom) / 360.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dLon = location.longitude - mCamera.target.longitude;
        if (dLon >= 180) {
            dLon -= 360;
        } else if (dLon < -180) {
            dLon += 360;
        }
        double dLat = location.latitude - mCamera.target.latitude;
        return new Point((int) Math.round(mWidth / 2.0 + dLon * mScale),
                (int) Math.round(mHeight / 2.0 - dLat * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mCamera.target.latitude - (point.y - mHeight / 2.0) / mScale,
                mCamera.target.longitude + (point.x - mWidth / 2.0) / mScale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, mHeight)),
                fromScreenLocation(new Point(0, 0)),
                fromScreenLocation(new Point(mWidth, 0)));
    }
}
