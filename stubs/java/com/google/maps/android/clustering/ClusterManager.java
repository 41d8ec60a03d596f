/* Stand-in for the Maps utility library's ClusterManager: keeps the items, groups those that lie
   within 100 dp of a group's first item at the map's current zoom, and hands the groups to its
   renderer. Clustering runs synchronously on the caller's thread (the app calls it on the main
   thread). A marker click that belongs to a single item reaches the OnClusterItemClickListener. */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
    private static final int CLUSTER_DISTANCE_DP = 100;

    private final GoogleMap mMap;
    private final List<T> mItems = new ArrayList<T>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemClickListener<T> mItemClickListener;
    private float mClusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mItemClickListener = listener;
    }

    public void addItem(T item) {
        synchronized (mItems) {
            mItems.add(item);
        }
    }

    public void clearItems() {
        synchronized (mItems) {
            mItems.clear();
        }
    }

    /**
     * Groups the items for the current zoom and renders the groups. Does nothing before a
     * renderer is set.
     */
    public void cluster() {
        float zoom = mMap.getCameraPosition().zoom;
        // 256 dp span 360 degrees at zoom 0, so the distance in degrees needs no screen density.
        double distance = CLUSTER_DISTANCE_DP * 360.0 / (256.0 * Math.pow(2, zoom));
        List<T> left;
        synchronized (mItems) {
            left = new ArrayList<T>(mItems);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>();
        while (!left.isEmpty()) {
            T first = left.remove(0);
            LatLng centre = first.getPosition();
            List<T> members = new ArrayList<T>();
            members.add(first);
            for (int i = left.size() - 1; i >= 0; i--) {
                LatLng p = left.get(i).getPosition();
                if (Math.abs(p.latitude - centre.latitude) <= distance && Math.abs(p.longitude - centre.longitude) <= distance) {
                    members.add(left.remove(i));
                }
            }
            clusters.add(new ItemCluster<T>(centre, members));
        }
        mClusteredZoom = zoom;
        mRenderer.onClustersChanged(clusters);
    }

    /**
     * Clusters again when the zoom differs from the last clustering; the position given may be
     * null, the map's own camera is read.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mMap.getCameraPosition().zoom != mClusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null && mItemClickListener != null) {
            return mItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng mPosition;
        private final List<T> mItems;

        ItemCluster(LatLng position, List<T> items) {
            mPosition = position;
            mItems = items;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
