/* Stand-in for the Google Maps SDK's GoogleMap: keeps the markers, camera, map type and listeners of
   one MapView. Camera moves take effect at once; like the real map, the camera-change listener and
   the end of animateCamera are reported later, on the main thread. Taps and drags reach it from
   the MapView: a tap on a marker goes to the OnMarkerClickListener, a drag pans the camera. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    /**
     * Side in dp of the tap target of a marker whose icon has no size of its own.
     */
    private static final int DEFAULT_ICON_DP = 32;

    private final MapView mView;
    private final Handler mHandler;
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private boolean mCameraChangePending;
    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;

    private final Runnable mCameraChangeReport = new Runnable() {
        @Override
        public void run() {
            mCameraChangePending = false;
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(mCamera);
            }
        }
    };

    GoogleMap(MapView view, Handler handler) {
        mView = view;
        mHandler = handler;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * The markers now on the map, in drawing order (the last is on top). Not part of the real
     * SDK: it lets tests find markers.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public void clear() {
        mMarkers.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * The stand-in draws no location dot; the app places its own marker for the user.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /**
     * Moves the camera at once; an unfinished animation is cancelled first.
     */
    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(resolve(update));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The move is worked out now and applied on the main thread, then callback.onFinish runs. A
     * later moveCamera or animateCamera that comes first cancels it and calls callback.onCancel.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition target = resolve(update);
        mAnimationCallback = callback;
        mAnimation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = mAnimationCallback;
                mAnimation = null;
                mAnimationCallback = null;
                setCamera(target);
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        mHandler.post(mAnimation);
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCamera = new CameraPosition(position.target, zoom);
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(mCameraChangeReport);
        }
    }

    /**
     * A tap at a view point: the topmost marker whose icon covers the point gets the click.
     */
    void onTap(int x, int y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point base = projection.toScreenLocation(marker.getPosition());
            int[] size = iconSize(marker.getIcon());
            float left = base.x - marker.getAnchorU() * size[0];
            float top = base.y - marker.getAnchorV() * size[1];
            if (x >= left && x < left + size[0] && y >= top && y < top + size[1]) {
                if (mMarkerClickListener != null) {
                    mMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }

    /**
     * A finger moved by (dx, dy) pixels: the map follows it.
     */
    void onDrag(float dx, float dy) {
        if (!mUiSettings.gesturesEnabled) {
            return;
        }
        cancelAnimation();
        Projection projection = getProjection();
        LatLng target = projection.fromScreenLocation(new Point(Math.round(mView.getWidth() / 2f - dx), Math.round(mView.getHeight() / 2f - dy)));
        setCamera(new CameraPosition(target, mCamera.zoom));
    }

    private CameraPosition resolve(CameraUpdate update) {
        return update.apply(mCamera, density());
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            CancelableCallback cancelled = mAnimationCallback;
            mAnimation = null;
            mAnimationCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private int[] iconSize(BitmapDescriptor icon) {
        int fallback = Math.round(DEFAULT_ICON_DP * density());
        int width = -1;
        int height = -1;
        if (icon != null && icon.getBitmap() != null) {
            Bitmap bitmap = icon.getBitmap();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else if (icon != null && icon.getResourceId() != 0) {
            Drawable drawable = mView.getResources().getDrawable(icon.getResourceId());
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }
        return new int[]{width > 0 ? width : fallback, height > 0 ? height : fallback};
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
