/*
 * Creates the app's controllers and hands them out through typed getters, acting as the registry
 * that each controller receives in its own init. init builds a controller only while its field is
 * still null, so repeated calls keep the existing instances. Every getter returns null until init
 * has run. Creation order matters because a controller may call back into this registry during its
 * init: the medicine info controller fetches the API service from the network controller, so the
 * network controller is created first.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;

import com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController;
import com.pelremex.geoapteka.controllers.interfaces.IContactsController;
import com.pelremex.geoapteka.controllers.interfaces.IDatabaseController;
import com.pelremex.geoapteka.controllers.interfaces.IImageController;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.IMedicineInfoController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.controllers.interfaces.IStoreInfoController;

public class MainController implements IMainController {
    /**
     * The fields hold concrete classes, while the getters expose only the interfaces.
     */
    private DatabaseController mDB;
    private NetworkController mNetwork;
    private StoreController mStore;
    private StoreInfoController mStoreInfo;
    private SettingsManager mSettings;
    private ContactsController mContacts;
    private AdController mAd;
    private MedicineInfoController mDrugInfo;
    private LocationController mLocation;
    private ImageController mImage;

    @Override
    public void init(final Context context) {
        // Each block constructs and then initializes its controller before the next one is
        // created. A later controller's init can reach the earlier ones through the getters, but
        // asking for one created further down returns null.
        if (mNetwork == null) {
            mNetwork = new NetworkController();
            mNetwork.init(context, this);
        }
        if (mAd == null) {
            mAd = new AdController();
            mAd.init(context, this);
        }
        if (mDB == null) {
            mDB = new DatabaseController();
            mDB.init(context, this);
        }
        if (mDrugInfo == null) {
            mDrugInfo = new MedicineInfoController();
            mDrugInfo.init(context, this);
        }
        if (mImage == null) {
            mImage = new ImageController();
            mImage.init(context, this);
        }
        if (mStore == null) {
            mStore = new StoreController();
            mStore.init(context, this);
        }
        if (mStoreInfo == null) {
            mStoreInfo = new StoreInfoController();
            mStoreInfo.init(context, this);
        }
        // Settings is created after the store and store info controllers, so neither of them can
        // reach it during its own init.
        if (mSettings == null) {
            mSettings = new SettingsManager();
            mSettings.init(context, this);
        }
        if (mLocation == null) {
            mLocation = new LocationController();
            mLocation.init(context, this);
        }
        if (mContacts == null) {
            mContacts = new ContactsController();
            mContacts.init(context, this);
        }
    }


    @Override
    public IAdvertisementController getAdController() {
        return mAd;
    }

    @Override
    public IDatabaseController getDBController() {
        return mDB;
    }

    @Override
    public IMedicineInfoController getDrugInfoController() {
        return mDrugInfo;
    }

    @Override
    public INetworkController getNetworkController() {
        return mNetwork;
    }

    @Override
    public IStoreController getStoreController() {
        return mStore;
    }

    @Override
    public IStoreInfoController getStoreInfoController() {
        return mStoreInfo;
    }

    @Override
    public ISettingsManager getSettingsController() {
        return mSettings;
    }

    @Override
    public ILocationController getLocationController() {
        return mLocation;
    }

    @Override
    public IContactsController getContactsController() {
        return mContacts;
    }

    @Override
    public IImageController getImageController() {
        return mImage;
    }
}
