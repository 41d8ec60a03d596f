/*
 * Loads drug-store markers for an id in pages, keeps them in mLoaded and pushes each page to the
 * registered listeners; getStoresForList, getNearest and getCurrentMarkers then read that same
 * list. mCurrentId ties every paging callback to the latest getStores call, so pages or errors for
 * an older id, or arriving after stopLoadingStores, are dropped. Pharmacy details are fetched
 * either network-first with a database fallback (getPharmacyInfo), or database-first through a
 * queue served by a single-thread executor and chained Loader threads (getPharmacyInfoCached).
 * init must run before any other method, since each of them goes through mMC.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.ApiService;
import com.pelremex.geoapteka.data.network.responses.DrugStoreResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

class StoreController implements IStoreController {

    /**
     * Response header whose value names the server-side buffer that later pages are read from.
     */
    private static final String BUFFER_ID_HEADER = "X-Geoapt-Buffer";
    private static final String LOCATION = "latlng";
    private static final String START = "start";
    private static final String STOP = "stop";

    private Context mContext;
    private IMainController mMC;
    private List<DrugStoreMarker> mLoaded = new LinkedList<>();
    /**
     * Id of the load in progress; null after stopLoadingStores, which makes every pending paging
     * callback return early.
     */
    private String mCurrentId;
    /**
     * One worker thread, so queued cached lookups start one at a time in submission order.
     */
    private ExecutorService mThreadService = Executors.newFixedThreadPool(1);
    private List<OnDrugStoresWereLoadedListener> mStoreListeners = new LinkedList<>();
    private OnDrugStoresWereLoadedListener mPendingListListener;
    private PharmacyInfoResponse lastDragResponse;


    @Override
    public void init(Context context, IMainController mainController) {
        // Only the application context is kept, so a passed Activity is not held by this
        // controller.
        mContext = context.getApplicationContext();
        mMC = mainController;
    }

    /**
     * A newly added listener is at once replayed everything loaded so far, as a copy and with the
     * current id, which may be null. Because success() appends to mLoaded and notifies inside the
     * same lock, a listener added meanwhile gets each page either in this snapshot or in a later
     * notification, never both.
     */
    @Override
    public void addStoreListener(OnDrugStoresWereLoadedListener listener) {
        synchronized (mStoreListeners) {
            if (!mStoreListeners.contains(listener)) {
                mStoreListeners.add(listener);
                listener.onSuccess(mCurrentId, new ArrayList<DrugStoreMarker>(mLoaded));
            }
        }
    }

    @Override
    public void removeStoreListener(OnDrugStoresWereLoadedListener listener) {
        synchronized (mStoreListeners) {
            if (mStoreListeners.contains(listener))
                mStoreListeners.remove(listener);
        }
    }

    /**
     * In-flight responses still arrive but are ignored. A follow-up thread that is already
     * sleeping may still send one more request, and its answer is dropped too.
     */
    @Override
    public void stopLoadingStores() {
        mCurrentId = null;
    }

    /**
     * Returns the live list, not a copy; getStores clears it and its callbacks append to it.
     */
    @Override
    public List<DrugStoreMarker> getCurrentMarkers() {
        return mLoaded;
    }

    /**
     * Starts a new load: the first request asks for one chunk near the device, and each full page
     * triggers a request for the next range on the same callback, so bufferId and count carry
     * across pages.
     */
    @Override
    public void getStores(final String uid) {


        final ApiService mService = mMC.getNetworkController().getApiService();
        mCurrentId = uid;
        mLoaded.clear();
        final Callback<DrugStoreResponse> callback = new Callback<DrugStoreResponse>() {
            String bufferId;
            int count = 0;
            @Override
            public void success(final DrugStoreResponse drugStoreResponse, final Response response) {

                // Stale or stopped loads stop here, before the next page is requested, which ends
                // the chain.
                if (mCurrentId == null || !mCurrentId.equals(uid)) return;

                synchronized (mStoreListeners) {
                    mLoaded.addAll(drugStoreResponse);
                    for (OnDrugStoresWereLoadedListener listener : mStoreListeners) {
                        listener.onSuccess(uid, new ArrayList<DrugStoreMarker>(drugStoreResponse));
                    }
                }

                // The follow-up thread needs this very callback so its bufferId and count persist
                // for the next page.
                final Callback thisCallback = this;



                // The 500 ms pause runs on a new thread so the thread that delivered this page is
                // not held up.
                Thread nextLoadingThread = new Thread(){
                    @Override
                    public void run() {
                        super.run();

                        // A page shorter than a full chunk is taken as the last one.
                        if (drugStoreResponse.size()>=SHOP_CHUNK_SIZE) {

                            try {
                                Thread.sleep(500, 0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // get bufferid
                            count++;
                            // For a chunk size N, the first follow-up asks for "N,2N", the second
                            // for "2N,3N", and so on.
                            String startstop = count * SHOP_CHUNK_SIZE + "," + (count + 1) * SHOP_CHUNK_SIZE;
                            // Reset on every page, so a page whose response lacks the header ends
                            // loading there.
                            bufferId = "";

                            for (Header h : response.getHeaders()) {
                                if (h.getName().equals(BUFFER_ID_HEADER)) {
                                    bufferId = h.getValue();
                                    break;
                                }
                            }

                            if (bufferId.equals("")) {
                                Log.d("GeoApteka", "No bufferId");
                                return;
                            }
                            mService.getDrugStoresFromBuffer(bufferId, startstop, thisCallback);
                        }
                    }
                };
                nextLoadingThread.start();

            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Failures for an older uid, or after stopLoadingStores, are dropped like their
                // pages.
                if (mCurrentId == null || !mCurrentId.equals(uid)) return;

                if (retrofitError.getResponse() != null) {
                    // 404 and 408 are reported as code 3; every other error status, such as 400 or
                    // 500, is reported as code 2.
                    int status = retrofitError.getResponse().getStatus();
                    int code = status == 404 || status == 408 ? REQUEST_TIMEOUT : 2;
                    synchronized (mStoreListeners) {
                        for (OnDrugStoresWereLoadedListener listener : mStoreListeners) {
                            listener.onFailure(code);
                        }
                    }
                    return;
                }

                if (mMC.getNetworkController().isNetworkAvailable().equals(INetworkController.NetworkType.NO)) {
                    synchronized (mStoreListeners) {
                        for (OnDrugStoresWereLoadedListener listener : mStoreListeners) {
                            listener.onFailure(NO_INTERNET);
                        }
                    }
                    return;
                }

                // Null here means no follow-up was ever sent, so the first request failed without
                // an answer; getStores(uid) restarts from scratch, clearing mLoaded and creating a
                // fresh callback with count 0.
                if (bufferId == null || bufferId.equals("")) {
                    Log.d("GeoApteka", "No bufferId");
                    getStores(uid);
                    return;
                }


                // Only a request that got no answer gets here. count was already advanced before it,
                // so this retries the same range.
                String startstop = count*SHOP_CHUNK_SIZE + "," + (count+1)*SHOP_CHUNK_SIZE;
                mService.getDrugStoresFromBuffer(bufferId, startstop, this);

            }
        };


        // "0,0" is sent when the location controller has no fix.
        String location = "0,0";
        Location loc = mMC.getLocationController().getActualLocation();
        if (loc != null) {
            location = loc.getLatitude() + "," + loc.getLongitude();
        }

        // Start request:

        mMC.getNetworkController().getApiService().getDrugStores(uid, location, SHOP_CHUNK_SIZE, callback);
    }

    /**
     * Serves from what is already loaded, without a request: the first size markers, or all of
     * them if fewer are loaded. A copy is passed because subList is only a view of mLoaded.
     */
    @Override
    public void getStoresForList(int size, OnDrugStoresWereLoadedListener listener) {

        List<DrugStoreMarker> result;
        if (mLoaded.size() >= size) {
            result = mLoaded.subList(0, size);
        } else {
            result = mLoaded;
        }

        listener.onSuccess(mCurrentId, new ArrayList<DrugStoreMarker>(result));
    }

    /**
     * Returns up to count markers nearest to latLng, sorted by ascending distance in metres, or
     * null only when latLng is null; with fewer loaded markers the list is shorter.
     */
    @Override
    public List<DrugStoreMarker> getNearest(LatLng latLng, int count) {
        List<DrugStoreMarker> result;

        if (latLng == null) return null;
        else {

            // d and m stay sorted ascending; Float.MAX_VALUE marks an empty slot.
            float[] d = new float[count];
            DrugStoreMarker[] m = new DrugStoreMarker[count];
            for (int i = 0; i<count; i++) {
                d[i] = Float.MAX_VALUE;
                m[i] = null;
            }

            Location lc = new Location("A");
            lc.setLatitude(latLng.latitude);
            lc.setLongitude(latLng.longitude);

            for (int i = 0; i<mLoaded.size(); i++){
                DrugStoreMarker store = mLoaded.get(i);
                Location storeLocation = new Location("A");
                storeLocation.setLatitude(store.getmLat());
                storeLocation.setLongitude(store.getmLon());
                float dist = storeLocation.distanceTo(lc);
                // Walking from the last slot down, a closer store sinks into place while larger
                // entries move up one slot and the last one falls off. With count 3, d=[1,5,MAX]
                // and dist 3: slot 2 becomes 3, then slots 1 and 2 swap to give [1,3,5], and slot
                // 0 stays. Equal distances keep the earlier store first.
                for (int x = count-1; x >= 0; x--) {
                    if (d[x] > dist) {
                        float _d = d[x];
                        DrugStoreMarker _m = m[x];
                        d[x] = dist;
                        m[x] = store;
                        if (x<count-1) {
                            d[x + 1] = _d;
                            m[x + 1] = _m;
                        }
                    }
                }

            }
            result = new ArrayList<>();

            for (int x = 0; x < m.length; x++)
                if (m[x] != null) result.add(m[x]);
        }


        return result;
    }



    /**
     * Network first: a fresh answer is saved to the database and reported with false. Nothing is
     * saved when listener is null.
     */
    @Override
    public void getPharmacyInfo(final String shopId, final OnPharmacyInfoLoadedListener listener) {

        mMC.getNetworkController().getApiService().getPharmacyInfo(String.valueOf(shopId), new Callback<PharmacyInfoResponse>() {
            @Override
            public void success(PharmacyInfoResponse pharmacyInfo, Response response) {
                if (listener!=null) {
                    pharmacyInfo.setShopId(shopId);
                    mMC.getDBController().addPharmacyInfo(pharmacyInfo);
                    listener.onSuccess(pharmacyInfo, false);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                if (listener == null) return;

                // Info saved by an earlier load is handed on instead, marked as cached.
                PharmacyInfoResponse saved = mMC.getDBController().getPharmacyInformation(shopId);
                if (saved != null) {
                    listener.onSuccess(saved, true);
                    return;
                }

                // No network, or no HTTP answer at all, both give NO_INTERNET; unlike getStores, a
                // 404 here gives 0.
                if (!mMC.getNetworkController().isOnline()) {
                    listener.onFailure(NO_INTERNET);
                }
                else if (retrofitError.getResponse() == null) {
                    listener.onFailure(NO_INTERNET);
                }
                else
                if (retrofitError.getResponse().getStatus() == 408) {
                    listener.onFailure(REQUEST_TIMEOUT);
                }
                else{
                    listener.onFailure(0);
                }
            }
        });
    }



    /**
     * Set to true when a queued lookup starts and to false when a Loader finds the queue empty.
     */
    AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * One queued request for pharmacy details: the shop id and the listener to notify.
     */
    private class LoaderItem
    {
        IStoreController.OnPharmacyInfoLoadedListener listener;
        String shopId;

        private LoaderItem(String id, IStoreController.OnPharmacyInfoLoadedListener listener) {
            this.shopId = id;
            this.listener = listener;
        }
    }

    /**
     * Takes the head of the queue and serves it from the database, or else from the network. A new
     * Loader is started only after a network success, so this chain ends after a database hit or a
     * failure.
     */
    private class Loader extends Thread
    {
        @Override
        public void run() {

            final LoaderItem li;
            // Locking the queue makes the size check and remove one step, so two takers cannot
            // both grab the same head.
            synchronized (queue) {
                li = queue.size()>0 ? queue.remove(0) : null;
            }
            if (li != null) {
                isLoading.set(true);
                final PharmacyInfoResponse data = mMC.getDBController().getPharmacyInformation(li.shopId);

                if (data!=null){
                    li.listener.onSuccess(data, true);
                } else {

                    mMC.getNetworkController().getApiService().getPharmacyInfo(String.valueOf(li.shopId), new Callback<PharmacyInfoResponse>() {
                        @Override
                        public void success(PharmacyInfoResponse pharmacyInfo, Response response) {

                            if (li.listener != null) {
                                pharmacyInfo.setShopId(li.shopId);
                                mMC.getDBController().addPharmacyInfo(pharmacyInfo);
                                li.listener.onSuccess(pharmacyInfo, false);
                            }
                            Loader l = new Loader();
                            l.start();
                        }


                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // An error status goes to the listener, 3 for a 408 and 0 otherwise. A
                            // request with no answer is retried without limit while some network is
                            // available; with none, the listener is never called.
                            if (retrofitError.getResponse() != null) {
                                li.listener.onFailure(retrofitError.getResponse().getStatus() == 408 ? REQUEST_TIMEOUT : 0);
                            } else if (!mMC.getNetworkController().isNetworkAvailable().equals(INetworkController.NetworkType.NO)) {
                                mMC.getNetworkController().getApiService().getPharmacyInfo(String.valueOf(li.shopId), this);
                            }
                        }
                    });
                }

            } else synchronized (isLoading) {
                isLoading.set(false);
            }

        }
    }

    /**
     * Shared by the executor tasks and the Loader threads; each item is removed by exactly one of
     * them.
     */
    List<LoaderItem> queue = Collections.synchronizedList(new LinkedList<LoaderItem>());

    @Override
    public void getPharmacyInfoCached(String shopId, final OnPharmacyInfoLoadedListener listener) {
        final LoaderItem li = new LoaderItem(shopId, listener);
        queue.add(li);
        // The single-thread executor runs these lookups one at a time; a database hit is reported
        // with true. An item that a Loader has already taken from the queue is not served again.
        mThreadService.execute(new Runnable() {
            @Override
            public void run() {

                if (!queue.remove(li)) return;
                isLoading.set(true);

                final PharmacyInfoResponse data = mMC.getDBController().getPharmacyInformation(li.shopId);
                if (data!=null){
                    li.listener.onSuccess(data, true);
                }
                else {
                    mMC.getNetworkController().getApiService().getPharmacyInfo(String.valueOf(li.shopId), new Callback<PharmacyInfoResponse>() {
                        @Override
                        public void success(PharmacyInfoResponse pharmacyInfo, Response response) {
                            if (li.listener != null) {
                                pharmacyInfo.setShopId(li.shopId);
                                mMC.getDBController().addPharmacyInfo(pharmacyInfo);
                                li.listener.onSuccess(pharmacyInfo, false);
                            }
                            // The request itself does not block the executor thread; its success
                            // starts a Loader to take the next item still queued.
                            Loader l = new Loader();
                            l.start();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // An error status goes to the listener, 3 for a 408 and 0 otherwise. A
                            // request with no answer is retried without limit while some network is
                            // available; with none, the listener is never called.
                            if (retrofitError.getResponse() != null) {
                                li.listener.onFailure(retrofitError.getResponse().getStatus() == 408 ? REQUEST_TIMEOUT : 0);
                            } else if (!mMC.getNetworkController().isNetworkAvailable().equals(INetworkController.NetworkType.NO)) {
                                mMC.getNetworkController().getApiService().getPharmacyInfo(String.valueOf(li.shopId), this);
                            }
                        }
                    });

                }

            }
        });


    }
}
