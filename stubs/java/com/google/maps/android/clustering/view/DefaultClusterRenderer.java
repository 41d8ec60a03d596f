/* Stand-in for the Maps utility library's DefaultClusterRenderer: on each clustering it removes the
   markers it drew before, then draws one marker per group that shouldRenderAsCluster accepts
   (with the default icon) and one marker per item of every other group, after
   onBeforeClusterItemRendered has filled its options. It remembers which marker shows which item. */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private final Map<T, Marker> mItemMarkers = new HashMap<T, Marker>();
    private final Map<Marker, T> mMarkerItems = new HashMap<Marker, T>();
    private final List<Marker> mClusterMarkers = new ArrayList<Marker>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /**
     * The marker now showing the item, or null while the item is inside a cluster or not drawn.
     */
    public Marker getMarker(T item) {
        return mItemMarkers.get(item);
    }

    public T getClusterItem(Marker marker) {
        return mMarkerItems.get(marker);
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : mItemMarkers.values()) {
            marker.remove();
        }
        for (Marker marker : mClusterMarkers) {
            marker.remove();
        }
        mItemMarkers.clear();
        mMarkerItems.clear();
        mClusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                mClusterMarkers.add(mMap.addMarker(new MarkerOptions().position(cluster.getPosition())));
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mMap.addMarker(options);
                    mItemMarkers.put(item, marker);
                    mMarkerItems.put(marker, item);
                }
            }
        }
    }
}
