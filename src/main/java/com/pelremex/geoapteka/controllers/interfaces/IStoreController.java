package com.pelremex.geoapteka.controllers.interfaces;

import com.google.android.gms.maps.model.LatLng;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;

import java.util.List;

/**
 * Its Controller, that implements some gear for working with {@link DrugStore}
 */
public interface IStoreController extends IBaseController{
    /**
     * These are error codes for onFailure of the listeners below. They start at 1.
     */
    public static final int NO_INTERNET = 1;
    public static final int NO_MORE_BUFFER = 2;
    public static final int REQUEST_TIMEOUT = 3;
    public static final int TOO_SHORT_REQUEST = 4;
    /**
     * This is the number of shops in one chunk.
     */
    public static final int SHOP_CHUNK_SIZE = 100;

    /**
     * This interface, that is notification-listener interface, needs to track Drug Stores act.
     */
    public interface OnDrugStoresWereLoadedListener extends BaseControllerListener {

        public void onSuccess(String sender, List<DrugStoreMarker> drugStoreMarkerList);

    }

    public interface OnPharmacyInfoLoadedListener extends BaseControllerListener {

        /**
         * The cached flag tells the receiver whether the result is a cached one.
         * getPharmacyInfoCached and getPharmacyInfo both report through this listener.
         */
        public void onSuccess(PharmacyInfoResponse pharmacyInfo, boolean cached);

    }

    public List<DrugStoreMarker> getCurrentMarkers();
    /**
     * Void provide getting Drug Stores from server side with current Location settings.
     */
    public void getStores(String sender);

    public void addStoreListener(OnDrugStoresWereLoadedListener listener);

    public void removeStoreListener(OnDrugStoresWereLoadedListener listener);

    public List<DrugStoreMarker> getNearest(LatLng location, int count);

    public void stopLoadingStores();

    public void getStoresForList(int size, OnDrugStoresWereLoadedListener listener);

    void getPharmacyInfoCached(String storeId, OnPharmacyInfoLoadedListener listener);
    void getPharmacyInfo(String storeId, OnPharmacyInfoLoadedListener listener);
}
