/* Stand-in for the Google Maps SDK's MapView: a plain view (no tiles are drawn) that owns one
   GoogleMap and hands it to getMapAsync callbacks on the main thread. Lifecycle calls keep the
   camera across saved state; a tap goes to the map's markers and a drag pans the camera. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "com.google.android.gms.maps.MapView.latitude";
    private static final String KEY_LONGITUDE = "com.google.android.gms.maps.MapView.longitude";
    private static final String KEY_ZOOM = "com.google.android.gms.maps.MapView.zoom";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap mMap;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(this, mHandler);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            mMap.setCamera(new CameraPosition(new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                    savedInstanceState.getDouble(KEY_LONGITUDE)), savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /**
     * Drops the callbacks not yet delivered, so nothing reaches a destroyed screen.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dx * dx + dy * dy <= slop * slop) {
                    mMap.onTap(Math.round(event.getX()), Math.round(event.getY()));
                } else {
                    mMap.onDrag(dx, dy);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
