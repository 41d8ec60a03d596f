/*
 * Shows pharmacies that stock a chosen drug as clustered pins on a map, and expands the few stores
 * nearest the user into rendered info popups. Stores arrive through addMarkers or onSuccess, which
 * fill mMarkers on a worker thread and post each item to the cluster manager through the map view.
 * Camera moves start loadNearestShopInBackgroundThread, which fetches the nearest stores, drops a
 * stale selection on the UI thread, and then selects the new stores in setNewMarkers by simulating
 * marker clicks. Selected stores live in mSelectedMarkers and get popup bitmaps from generateIcon;
 * resetIcon turns them back into plain pins. onMapReady must run before most methods, since it
 * creates the map, the cluster manager and the renderer, and the two marker maps double as locks
 * for the threads that share them.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.interfaces.IShopsViewer;
import com.pelremex.geoapteka.ui.widgets.MorionImageView;
import com.pelremex.geoapteka.ui.widgets.MorionTouchDetectorLayout;
import com.pelremex.geoapteka.ui.widgets.StoreClusterItem;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Map fragment that is also the shop viewer, the marker, camera and click listener, the location
 * listener and the store-load listener; onMapReady registers it with the map and the store
 * controller.
 */
public class MapChildFragment extends MapBaseFragment implements IShopsViewer, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, View.OnClickListener, ILocationController.LocationListener, IStoreController.OnDrugStoresWereLoadedListener, OnMapReadyCallback {

    private final static int ZOOM_LEVEL_TO_OPEN_MARKERS = 15;

    /**
     * Number of nearest stores opened as popups, read through countToOpen, which subclasses may
     * override.
     */
    public int COUNT_TO_OPEN = 3;

    protected ImageView currentLocationBtn;
    protected ImageView walkOrCarBtn;
    protected ImageView pinBtn;
    /**
     * Camera position captured in onPause and applied once in onResume; null means there is
     * nothing to restore.
     */
    protected CameraPosition mCP;
    protected MapView mMV;
    protected ClusterManager mClusterManager;
    protected DefaultClusterRenderer mDCR;
    /**
     * Stores currently shown with an expanded popup, keyed by cluster item; this map is also the
     * lock for selection changes made from the UI thread and from worker threads.
     */
    protected Map<StoreClusterItem, DrugStoreMarker> mSelectedMarkers = new HashMap<StoreClusterItem, DrugStoreMarker>();
    /**
     * Every store added for the current drug, keyed by its cluster item; this map is also the lock
     * that guards drug switches and additions.
     */
    protected Map<StoreClusterItem, DrugStoreMarker> mMarkers = new HashMap<StoreClusterItem, DrugStoreMarker>();
    /**
     * Popup layout that generateIcon fills and renders into a bitmap for each selected marker.
     */
    protected View mPopup;
    protected GoogleMap mGoogleMap;
    /**
     * Drug whose stores are on the map; workers compare against it and stop once the drug changes
     * or the markers are cleared.
     */
    protected String mDrugId;
    /**
     * True between touch down and touch up on the detector layout; while it is set, camera changes
     * do not start nearest-store loading.
     */
    protected boolean mMapIsTouched = false;
    protected Marker mUserMarker;
    private String fullFilterName;
    private String selectedDrugId;
    /**
     * Selected store under the latest touch, found by getMarkerToClick; a click on an already
     * selected item opens this store.
     */
    private DrugStoreMarker mLastTouched;
    /**
     * Time of the last mLastTouched update, reported in an analytics event when a selected item is
     * clicked while mLastTouched is null.
     */
    private long mLastTochedChangeTime;
    /**
     * While true, the next addMarkers worker frames the nearest stores and clears the flag;
     * animateToFirstStoresWhenLoaded sets it again.
     */
    private boolean mAnimateToFirstThreeAfterLoading = true;
    /**
     * Lock and flag that run nearest-store loads one at a time: a loader waits while the flag is
     * set, and setNewMarkers clears it and wakes the waiters.
     */
    private Object mNearestLoadingLock = new Object();
    private boolean mNearestShopLoadingIsInProgress = false;
    /**
     * Set while a camera fit to the stores is pending or was cancelled; onMapReady runs
     * animateToStores again when it is true.
     */
    private boolean mAnimateToStoresOnResume = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_child_map, null, false);

        initViews(v);

        return v;
    }

    protected void initViews(View v) {
        walkOrCarBtn = (ImageView) v.findViewById(R.id.btnCar);
        walkOrCarBtn.setOnClickListener(this);
        pinBtn = (ImageView) v.findViewById(R.id.pin);
        pinBtn.setOnClickListener(this);
        currentLocationBtn = (ImageView) v.findViewById(R.id.currentLocation);
        currentLocationBtn.setOnClickListener(this);
        // Needs pinBtn and currentLocationBtn assigned first, because it sets their selected
        // state.
        setManualOrAutoLocationUi();

        mMV = (MapView) v.findViewById(R.id.map);
        mPopup = v.findViewById(R.id.popup_layout);
        mUserMarker = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Maps are initialized and the view gets its lifecycle calls before getMapAsync; the
        // remaining setup happens in onMapReady.
        MapsInitializer.initialize(getActivity());
        mMV.onCreate(savedInstanceState);
        mMV.onResume();
        mMV.getMapAsync(this);
    }

    /**
     * Zooms in and then straight back out, so the camera ends at the zoom it started at.
     */
    private void fixMapBug(GoogleMap map) {
        map.moveCamera(CameraUpdateFactory.zoomIn());
        map.moveCamera(CameraUpdateFactory.zoomOut());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the map view can restore its own state from the bundle later passed to
        // onCreate.
        mMV.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recreates the maps if a subclass left them null and refreshes the clustering; passing a
        // null position skips nearest-store loading.
        if (mMarkers == null) {
            mMarkers = new HashMap<StoreClusterItem, DrugStoreMarker>();
            mSelectedMarkers = new HashMap<StoreClusterItem, DrugStoreMarker>();
            onCameraChange(null);
        }

        // Restores the camera captured in onPause once, then forgets it so later resumes do not
        // jump back.
        if (mCP != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCP));
            mCP = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCP == null && mGoogleMap != null) {
            // The camera is not captured once a move to the user's location has started, so
            // onResume then leaves the camera where it is.
            if (!isAnimatedToMyLocationIsCalled) {
                mCP = mGoogleMap.getCameraPosition();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMV.onDestroy();
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Every marker click goes to the cluster manager, which routes item clicks to the listener
        // set in onMapReady; returning true suppresses the map's default centering and info
        // window.
        mClusterManager.onMarkerClick(marker);
        return true;
    }

    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {
        // The clusterer reclusters for the new zoom first; nearest loading runs only for a real
        // position, once stores exist, and not during a touch gesture.
        mClusterManager.onCameraChange(cameraPosition);
        if (cameraPosition != null && mMarkers.size() > 0 && !mMapIsTouched) {
            loadNearestShopInBackgroundThread(cameraPosition, mGoogleMap.getProjection().getVisibleRegion());
        }
    }

    /**
     * Fetches the stores nearest a search point on a new thread and passes them to the UI thread.
     * Only one load runs at a time: each thread blocks on mNearestLoadingLock until the previous
     * load's setNewMarkers clears the flag, so bursts of camera moves queue up instead of
     * overlapping.
     */
    public void loadNearestShopInBackgroundThread(final CameraPosition cameraPosition, final VisibleRegion vr) {
        Thread loader = new Thread() {
            @Override
            public void run() {
                synchronized (mNearestLoadingLock) {
                    while (mNearestShopLoadingIsInProgress) {
                        try {
                            // An interrupted waiter exits without touching the flag, which belongs
                            // to the load still running.
                            mNearestLoadingLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Set while the lock is held, so of loaders woken together only one goes on.
                    mNearestShopLoadingIsInProgress = true;
                }
                final List<DrugStoreMarker> shops;
                LatLng pointOfView = cameraPosition.target;
                // When markers are shifted right, the search point moves halfway from the camera
                // target toward the midpoint of the visible right edge; for example, a target
                // longitude of 30.0 and a right-edge midpoint of 30.2 give 30.1, and latitude is
                // handled the same way.
                if (moveMarkersToRight()) {
                    LatLng medial = new LatLng((vr.farRight.latitude + vr.nearRight.latitude) / 2, (vr.farRight.longitude + vr.nearRight.longitude) / 2);
                    pointOfView = new LatLng((medial.latitude + pointOfView.latitude) / 2, (medial.longitude + pointOfView.longitude) / 2);
                }
                shops = GeoApplication.getMainController().getStoreController().getNearest(pointOfView, countToOpen());
                // The in-progress flag stays set from here until setNewMarkers finishes.
                clearMarkersWhichAreNotSelectedOnUiThread(shops);
            }
        };
        loader.start();
    }

    private void clearSelectedMarkersOnUiThread() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mSelectedMarkers) {
                    for (Map.Entry<StoreClusterItem, DrugStoreMarker> e : mSelectedMarkers.entrySet()) {
                        resetIcon(e.getValue(), e.getKey());
                    }
                    mSelectedMarkers.clear();
                }
            }
        });
    }

    /**
     * Keeps the current selection only if every selected store is among the new nearest ones. If
     * any store is missing, all selected items go back to plain pins and the selection is emptied,
     * so that setNewMarkers selects the new set.
     */
    private void clearMarkersWhichAreNotSelectedOnUiThread(final List<DrugStoreMarker> shops) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<DrugStoreMarker> toRemove = new ArrayList<DrugStoreMarker>();
                    // Held while iterating, so a refresh worker cannot clear the selection meanwhile.
                    synchronized (mSelectedMarkers) {
                        for (Map.Entry<StoreClusterItem, DrugStoreMarker> e : mSelectedMarkers.entrySet()) {
                            if (!shops.contains(e.getValue())) {
                                resetIcon(e.getValue(), e.getKey());
                                // Resets every selected item, the missing one included; the break
                                // that follows is required because the map is cleared while its
                                // entry iterator is still open.
                                for (StoreClusterItem sci : mSelectedMarkers.keySet()) {
                                    resetIcon(mSelectedMarkers.get(sci), sci);
                                }

                                mSelectedMarkers.clear();

                                break;
                            }
                        }
                    }
                    // Runs even when the selection was kept, because setNewMarkers skips stores
                    // that are already selected.
                    setNewMarkers(shops);
                }
            });
        }
    }

    /**
     * After a 500 ms pause, finds the cluster item of each nearest store that is not yet selected
     * and posts a simulated click on its rendered marker; the cluster item listener then selects
     * it. Finally it clears the in-progress flag and wakes any waiting loader.
     */
    private void setNewMarkers(final List<DrugStoreMarker> shops) {
        Thread loader = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                HashMap<StoreClusterItem, DrugStoreMarker> tempMarkers;
                synchronized (mMarkers) {
                    // The copy is taken under the lock, so iterating it is not disturbed by
                    // addMarkers adding entries.
                    tempMarkers = new HashMap<StoreClusterItem, DrugStoreMarker>(mMarkers);
                }
                synchronized (mSelectedMarkers) {
                    for (DrugStoreMarker store : shops) {
                        if (!mSelectedMarkers.containsValue(store)) {
                            for (Map.Entry e : tempMarkers.entrySet()) {
                                if (e.getValue().equals(store)) {
                                    final ClusterItem item = (ClusterItem) e.getKey();
                                    // Posted through the map view, as in addMarkers: the
                                    // fragment may have lost its activity during the sleep.
                                    mMV.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the map thread, because the store
                                            // may have been selected between posting and running.
                                            if (!mSelectedMarkers.containsValue(store)) {
                                                onMarkerClick(mDCR.getMarker(item));
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    }
                }
                // Must run even when nothing was selected, or every later loader would wait
                // forever.
                synchronized (mNearestLoadingLock) {
                    mNearestShopLoadingIsInProgress = false;
                    mNearestLoadingLock.notifyAll();
                }
            }
        };
        loader.start();
    }

    @Override
    public synchronized void addMarkers(final String drugId, final List<DrugStoreMarker> stores, final boolean refresh) {
        boolean loadNearest = false;
        // drugId must not be null, because equals is called on it.
        if (!drugId.equals(mDrugId)) {
            synchronized (mMarkers) {
                mDrugId = drugId;
                mMarkers.clear();
                synchronized (mSelectedMarkers) {
                    mSelectedMarkers.clear();
                }
                Log.d("Cluster", "Clearing items in addMarkers");
                mClusterManager.clearItems();
                mClusterManager.cluster();
                // Clearing the map also removes the user pin, which is why mUserMarker is nulled
                // and the pin re-created.
                mGoogleMap.clear();
                mUserMarker = null;
                setUserMarker(GeoApplication.getMainController().getLocationController().getActualLocation());
                loadNearest = true;
            }
        }
        // The nearest stores are also opened on a refresh or when nothing is on the map yet.
        if (refresh || mMarkers.size() == 0) {
            loadNearest = true;
        }


        final CameraPosition cp = mGoogleMap.getCameraPosition();
        VisibleRegion vr = mGoogleMap.getProjection().getVisibleRegion();
        final boolean firstLoad = loadNearest;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Frames the nearest stores only on the first load after the flag was set.
                if (mAnimateToFirstThreeAfterLoading) {
                    mAnimateToFirstThreeAfterLoading = false;
                    animateToStores();
                }

                try {
                    // A refresh skips this extra wait, so its markers start about 2 seconds after
                    // the call instead of 4.
                    if (!refresh) {
                        Thread.sleep(2000);
                    }
                    for (final DrugStoreMarker fstore : stores) {
                        if (!drugId.equals(mDrugId)) {
                            return;
                        }
                        // Stores equal to one already present are skipped, so repeated calls add
                        // no second pin for them.
                        if (!mMarkers.containsValue(fstore)) {
                            final StoreClusterItem sci = new StoreClusterItem(fstore);
                            sci.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
                            synchronized (mMarkers) {
                                mMarkers.put(sci, fstore);
                            }

                            mMV.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the map thread, because the drug may have
                                    // changed after posting.
                                    if (drugId.equals(mDrugId)) {
                                        Log.d("Cluster", "Adding item drugid " + drugId + " drugId " + mDrugId);
                                        mClusterManager.addItem(sci);
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Posted after every addItem post, so reclustering happens once all of these items
                // are in.
                mMV.post(new Runnable() {
                    @Override
                    public void run() {
                        mClusterManager.cluster();
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On a refresh the selection is emptied here, so the nearest pass below selects
                // stores from scratch.
                if (refresh) {
                    synchronized (mSelectedMarkers) {
                        mSelectedMarkers.clear();
                    }
                }
                // Opens the stores nearest the user's current location, not the camera, and is
                // skipped when no location is known.
                if (firstLoad) {
                    Location l = GeoApplication.getMainController().getLocationController().getActualLocation();
                    if (l != null) {
                        List<DrugStoreMarker> nearestShops = GeoApplication.getMainController().getStoreController().getNearest(new LatLng(l.getLatitude(), l.getLongitude()), countToOpen());
                        clearMarkersWhichAreNotSelectedOnUiThread(nearestShops);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Fits the camera around the nearest stores plus the user's location, using the min and max of
     * their coordinates. When markers shift right, minLon moves west by three spans: for
     * longitudes 30.0 to 30.1 it becomes 29.7, so the stores sit in the right quarter. Both shift
     * options set minLat to maxLat. With no stores found, it moves to the user's location instead.
     */
    protected void animateToStores() {
        Thread thread = new Thread(){
            public void run(){
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    if (getActivity() != null) {
                        e.printStackTrace();
                    }
                }
                Location l = GeoApplication.getMainController().getLocationController().getActualLocation();
                if (l == null || getActivity() == null) {
                    return;
                }
                List<DrugStoreMarker> stores = GeoApplication.getMainController().getStoreController().getNearest(new LatLng(l.getLatitude(), l.getLongitude()), countToOpen());
                float scale = getActivity().getResources().getDisplayMetrics().density;
                // A 60 dp margin converted to pixels with rounding; for example, a density of 2.0
                // gives 120 px.
                final int pixels = (int) (60 * scale + 0.5f);

                // Starting values lie outside the valid ranges (latitude ±90, longitude ±180), so
                // the first store sets every bound.
                double minLat = 200;
                double minLon = 200;
                double maxLat = -200;
                double maxLon = -200;

                if (stores!= null && stores.size() > 0) {
                    for (DrugStoreMarker so : stores) {
                        minLat = Math.min(minLat, so.getmLat());
                        minLon = Math.min(minLon, so.getmLon());
                        maxLat = Math.max(maxLat, so.getmLat());
                        maxLon = Math.max(maxLon, so.getmLon());
                    }

                    minLat = Math.min(minLat, l.getLatitude());
                    minLon = Math.min(minLon, l.getLongitude());
                    maxLat = Math.max(maxLat, l.getLatitude());
                    maxLon = Math.max(maxLon, l.getLongitude());

                    if (moveMarkersToRight()) {
                        minLon = minLon - 3 * (maxLon - minLon);
                        minLat = minLat + (maxLat - minLat);
                    }
                    if (moveMarkersToBottom()) {
                        minLat += (maxLat - minLat);
                    }
                    final LatLngBounds result = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
                    if (getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAnimateToStoresOnResume = true;
                                try {
                                    // Fits the bounds into a box two margins narrower and six
                                    // margins shorter, with no padding; a 1080×1920 view with 120
                                    // px margins gives 840×1200. The flag stays true if the
                                    // animation is cancelled, so onMapReady can run it again.
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(result, mMV.getWidth() - pixels * 2, mMV.getHeight() - pixels * 6, 0), new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            mAnimateToStoresOnResume = false;
                                        }

                                        @Override
                                        public void onCancel() {
                                            mAnimateToStoresOnResume = true;
                                        }
                                    });
                                } catch (IllegalStateException e) {
                                    // A failed camera animation is recorded as an analytics event
                                    // instead of propagating.
                                    FlurryAgent.logEvent("Camera tried to animate in background");
                                }
                            }
                        });
                    }
                } else {
                    animateToMyLocation();
                }
            }
        };
        thread.start();
    }

    private void showErrorToast() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.search_list_is_empty), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void clearMarkers() {
        synchronized (mMarkers) {
            mDrugId = null;
            mMarkers.clear();
            synchronized (mSelectedMarkers) {
                mSelectedMarkers.clear();
            }
            Log.d("Cluster", "Clearing items in clearItems");
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
    }

    public void animateMapButtons(Animation.AnimationListener animListener) {
        startAnimationSet(animListener, currentLocationBtn, pinBtn, walkOrCarBtn);
    }

    @Override
    public void onClick(View v) {
        if (v == pinBtn) {// возможно ввод адреса
            showSearchAddressDialog();
        } else if (v == currentLocationBtn) {
            // The location button switches to GPS when GPS is on and otherwise shows a dialog; in
            // both cases the camera then moves to the user's location.
            if (GeoApplication.getMainController().getLocationController().getGPSIsOn()) {
                GeoApplication.getMainController().getLocationController().useGPSLocation();

                setManualOrAutoLocationUi();
            } else {
                showLocationDialog();
            }
            animateToMyLocation(mGoogleMap);
        } else if (v == walkOrCarBtn) {
            changeMovingType();
        }
    }

    @Override
    public void onLocationChange(Location l, boolean update) {
        // The user pin always moves; only an update also recenters the camera and refreshes the
        // button states.
        setUserMarker(l);
        if (update) {
            animateToMyLocation();
            setManualOrAutoLocationUi();
        }
    }

    private void setManualOrAutoLocationUi() {
        // Exactly one of the two buttons is shown as selected.
        boolean isManual = GeoApplication.getMainController().getLocationController().isCurrentLocationSourceManual();
        pinBtn.setSelected(isManual);
        currentLocationBtn.setSelected(!isManual);
    }

    @Override
    public void onListItemSelected(int position, List<Address> items, Address item) {
        super.onListItemSelected(position, items, item);
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.getLatitude(), item.getLongitude()), ZOOM_LEVEL));
    }

    public void animateToMyLocation() {
        animateToMyLocation(mGoogleMap);
    }

    public void animateToFirstStoresWhenLoaded() {
        // Makes the next addMarkers run frame the nearest stores again.
        mAnimateToFirstThreeAfterLoading = true;
    }

    @Override
    protected void changeMovingType() {
        super.changeMovingType();
        synchronized (mSelectedMarkers) {
            for (Map.Entry<StoreClusterItem, DrugStoreMarker> e : mSelectedMarkers.entrySet()){
                final StoreClusterItem sci = e.getKey();
                final DrugStoreMarker dsm = e.getValue();
                generateIcon(e.getValue(), sci);
                GeoApplication.getMainController().getLocationController().getTimeToMe(dsm.getmId(), new LatLng(dsm.getmLat(), dsm.getmLon()), getmMovingType(), new ILocationController.TimeListener() {

                    @Override
                    public void onTimeWasCalculated(String storeId, Calendar time, ILocationController.MovingType movingType) {
                        if (time != null) {
                            sci.setTextDistance(SystemUtils.getRefactorTime(time.getTimeInMillis(), getActivity()));
                            generateIcon(dsm, sci);
                        }
                    }
                });
            }
        }
        if (getmMovingType().equals(ILocationController.MovingType.DRIVE)) {
            walkOrCarBtn.setImageResource(R.drawable.selector_ic_btn_car);
        } else {
            walkOrCarBtn.setImageResource(R.drawable.selector_ic_btn_walk);
        }
    }

    /**
     * Fills mPopup with the store's quantity, price, travel time and logo, renders it to a bitmap,
     * and sets that bitmap on the item and its live marker. It returns early for unselected items
     * or a detached fragment. While no logo URL is cached, the logo loads into a throwaway view;
     * once it loads, the URL is stored and the icon is regenerated through the cached branch.
     */
    private void generateIcon(final DrugStoreMarker store, final StoreClusterItem ci) {
        synchronized (mSelectedMarkers) {
            if (!mSelectedMarkers.containsKey(ci)) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            final Context context = getActivity().getApplicationContext();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) mPopup.findViewById(R.id.count_text)).setText(SystemUtils.roundCount(context, store.getmQuantity()));
                    ((TextView) mPopup.findViewById(R.id.price_text)).setText(SystemUtils.generateMoney(getActivity(), store.getmPrice()));
                    ((TextView) mPopup.findViewById(R.id.time_text)).setText(Html.fromHtml(ci.getTextDistance()));
                    if (ci.getImageUrl() == null) {
                        ((ImageView) mPopup.findViewById(R.id.icon)).setImageResource(R.drawable.ic_apteka_dd);
                        MorionImageView miv = new MorionImageView(context);
                        miv.setImageLoadedListener(new MorionImageView.ImageLoadedListener() {
                            @Override
                            public void imageWasLoaded() {
                                ci.setImageUrl(store.getmLogo());
                                generateIcon(store, ci);
                            }
                        });
                        GeoApplication.getMainController().getImageController().loadImageForDrugStore(miv, store.getmLogo(), false, null);
                    } else {
                        // The popup's own icon view gets the cached logo with no load listener, so
                        // this pass does not trigger another regeneration.
                        MorionImageView miv = (MorionImageView) mPopup.findViewById(R.id.icon);
                        miv.setImageLoadedListener(null);
                        GeoApplication.getMainController().getImageController().loadImageForDrugStore(miv, ci.getImageUrl(), true, null);
                    }
                    // The left drawable is cleared before the icon for the current mode is set.
                    if (getmMovingType().equals(ILocationController.MovingType.DRIVE)) {
                        ((TextView) mPopup.findViewById(R.id.time_text)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        ((TextView) mPopup.findViewById(R.id.time_text)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_popup_car,0, 0, 0);
                    } else {
                        ((TextView) mPopup.findViewById(R.id.time_text)).setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
                        ((TextView) mPopup.findViewById(R.id.time_text)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list_walk, 0, 0, 0);
                    }

                    // Measured without limits and laid out at its natural size, so the drawing
                    // cache holds the whole popup; the bitmap is built before caching is turned
                    // off again.
                    mPopup.setDrawingCacheEnabled(true);
                    mPopup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    mPopup.layout(0, 0, mPopup.getMeasuredWidth(), mPopup.getMeasuredHeight());
                    mPopup.buildDrawingCache(true);
                    ci.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mPopup.getDrawingCache())));
                    // getMarkerToClick uses this width and height to hit-test the popup.
                    ci.setHeight(mPopup.getHeight());
                    ci.setWidth(mPopup.getWidth());
                    mPopup.setDrawingCacheEnabled(false);
                    // Only markers that are already rendered are updated here; otherwise the
                    // renderer picks up the icon in onBeforeClusterItemRendered.
                    Marker m = mDCR.getMarker(ci);
                    if (m != null) {
                        m.setIcon(ci.getIcon());
                    }
                }
            });
        }
    }

    private void resetIcon(final DrugStoreMarker store, final StoreClusterItem ci) {
        // Mirrors the last step of generateIcon, but with the plain pin.
        ci.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
        Marker m = mDCR.getMarker(ci);
        if (m != null) {
            m.setIcon(ci.getIcon());
        }
    }

    /**
     * Adds the user pin once, centered on the location by the 0.5/0.5 anchor, and afterwards only
     * moves it; a null location changes nothing.
     */
    private void setUserMarker(Location l) {
        if (l != null) {
            if (mUserMarker == null) {
                mUserMarker = mGoogleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).position(new LatLng(l.getLatitude(), l.getLongitude())).anchor(0.5f, 0.5f));
            } else {
                mUserMarker.setPosition(new LatLng(l.getLatitude(), l.getLongitude()));
            }
        }
    }

    @Override
    public void onSuccess(final String drugId, List<DrugStoreMarker> stores) {
        // Loaded stores are added as a non-refresh; a null drug or a null store list is ignored.
        if (stores != null && drugId != null) {
            addMarkers(drugId, stores, false);
        }
    }

    @Override
    public void onFailure(int code) {
        if (GeoApplication.getMainController().getNetworkController().isOnline()) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops store callbacks, and nulls mDrugId so that pending workers exit.
        GeoApplication.getMainController().getStoreController().removeStoreListener(this);
        synchronized (mMarkers) {
            mDrugId = null;
            mMarkers.clear();
            mSelectedMarkers.clear();
            Log.d("Cluster", "Clearing items in DestroyView");
            // The cluster manager exists only once the map is ready, which may not have happened yet.
            if (mClusterManager != null) {
                mClusterManager.clearItems();
            }
        }
    }


    public void setFullFilterName(String fullFilterName) {
        // Passed to openPharmacyInfo when a selected marker is tapped.
        this.fullFilterName = fullFilterName;
    }

    public void setSelectedDrug(String selectedDrugId) {
        this.selectedDrugId = selectedDrugId;
    }

    /**
     * Hit-tests a screen point against each selected popup, whose rectangle is centered
     * horizontally on the marker point and extends upward by the popup height; a marker at
     * (300,500) with a 200×100 popup covers (200,400) to (400,500). Returns null when no popup
     * contains the point.
     */
    public DrugStoreMarker getMarkerToClick(int x, int y) {

        // Order of marker rendering based on their position on the screen
        // By y coordinate
        // The marker which is more low is more at front
        // for areas when markers overlap each others
        Rect result = null;
        StoreClusterItem store = null;
        // Held while iterating, so a refresh worker cannot clear the selection meanwhile.
        synchronized (mSelectedMarkers) {
            for (StoreClusterItem sci : mSelectedMarkers.keySet()) {
                Point markerBase = mGoogleMap.getProjection().toScreenLocation(sci.getPosition());
                Rect markerRect = new Rect((int) (markerBase.x - sci.getWidth() / 2.0f),
                        (int) (markerBase.y - sci.getHeight()),
                        (int) (markerBase.x + sci.getWidth() / 2.0f),
                        (int) markerBase.y);
                if (markerRect.contains(x, y)) {
                    if (result == null || result.bottom < markerRect.bottom) {
                        result = markerRect;
                        store = sci;
                    }
                }
            }
        }
        return mSelectedMarkers.get(store);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("ABC", "Services are " + GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()));
        mGoogleMap = googleMap;
        mGoogleMap.setOnMarkerClickListener(this);
        mGoogleMap.setOnCameraChangeListener(this);
        mGoogleMap.setMyLocationEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.setMapType(GeoApplication.getMainController().getSettingsController().getMapType());

        fixMapBug(mGoogleMap);
        setUserMarker(GeoApplication.getMainController().getLocationController().getActualLocation());
        animateToMyLocation(mGoogleMap);

        MorionTouchDetectorLayout detector = (MorionTouchDetectorLayout) getView().findViewById(R.id.detector);
        detector.setMorionTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mMapIsTouched = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mMapIsTouched = false;
                }

                // While anything is selected, every touch refreshes mLastTouched, so a later item
                // click knows which popup was under the finger.
                if (mSelectedMarkers != null && mSelectedMarkers.size() > 0) {
                    mLastTouched = getMarkerToClick((int) motionEvent.getX(), (int) motionEvent.getY());
                    mLastTochedChangeTime = Calendar.getInstance().getTimeInMillis();
                }
                return true;
            }
        });
        mClusterManager = new ClusterManager<StoreClusterItem>(getActivity(), mGoogleMap);
        mDCR = new DefaultClusterRenderer<StoreClusterItem>(getActivity(), mGoogleMap, mClusterManager) {
            @Override
            protected void onBeforeClusterItemRendered(StoreClusterItem item, MarkerOptions markerOptions) {
                // Markers are drawn with each item's current icon, either the plain pin or a popup
                // bitmap.
                markerOptions.icon(item.getIcon());
            }

            @Override
            protected boolean shouldRenderAsCluster(Cluster<StoreClusterItem> cluster) {
                // Groups of up to 15 stores are drawn as individual markers; only 16 or more
                // become a cluster bubble.
                return cluster.getSize() > 15;
            }
        };

        mClusterManager.setRenderer(mDCR);

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
            @Override
            public boolean onClusterItemClick(ClusterItem item) {
                final StoreClusterItem store = (StoreClusterItem) item;
                // A click on a selected item opens the popup under the finger, which can differ
                // from the clicked item when popups overlap.
                if (mSelectedMarkers.containsKey(item)) {
                    if (mLastTouched != null) {
                        openPharmacyInfo(mLastTouched, fullFilterName, selectedDrugId);
                    } else {
                        FlurryAgent.logEvent("mLastTouched was null, last change in " + (Calendar.getInstance().getTimeInMillis() - mLastTochedChangeTime) + " ms");
                    }
                } else {

                    synchronized (mSelectedMarkers) {
                        // The store is recorded as selected first, because generateIcon ignores
                        // unselected items.
                        mSelectedMarkers.put(store, mMarkers.get(store));
                    }
                    final DrugStoreMarker dsm = mMarkers.get(store);
                    // Placeholder text that is shown until the travel time has been calculated.
                    store.setTextDistance(getResources().getString(R.string.time_loading));
                    generateIcon(dsm, store);
                    GeoApplication.getMainController().getLocationController().getTimeToMe(dsm.getmId(), new LatLng(dsm.getmLat(), dsm.getmLon()), getmMovingType(), new ILocationController.TimeListener() {

                        @Override
                        public void onTimeWasCalculated(String storeId, Calendar time, ILocationController.MovingType movingType) {
                            if (time != null) {
                                store.setTextDistance(SystemUtils.getRefactorTime(time.getTimeInMillis(), getActivity()));
                                generateIcon(dsm, store);
                            }
                        }
                    });
                }
                return true;
            }
        });


        // Repeats a pending or cancelled fit to the stores; otherwise it resumes a move to the
        // user's location that started but did not finish.
        if (mAnimateToStoresOnResume) {
            animateToStores();
        } else if (isAnimatedToMyLocationIsCalled && !isAnimatedToMyLocationEnded) {
            animateToMyLocation();
        }

        GeoApplication.getMainController().getStoreController().addStoreListener(this);
        super.onMapReady(googleMap);
    }

    /**
     * Subclasses override these to shift the search point and the camera fit; both are off here.
     */
    public boolean moveMarkersToRight() {
        return false;
    }

    public boolean moveMarkersToBottom() {
        return false;
    }

    /**
     * Read on every call, so a change to COUNT_TO_OPEN applies from the next load.
     */
    public int countToOpen() {
        return COUNT_TO_OPEN;
    }
}
