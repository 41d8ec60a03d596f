/*
 * Declares a hub with one getter per controller, so controllers can reach each other;
 * IBaseController.init receives such a hub along with a Context.
 */
package com.pelremex.geoapteka.controllers.interfaces;

import android.content.Context;

/**
 * This is general interface for all controllers in system
 */
public interface IMainController {

    /**
     * Takes only a Context, unlike IBaseController.init, which also needs the hub.
     */
    public void init(Context context);

    public INetworkController getNetworkController();

    public ILocationController getLocationController();

    public IStoreController getStoreController();

    public IStoreInfoController getStoreInfoController();

    public IMedicineInfoController getDrugInfoController();

    public IDatabaseController getDBController();

    public IImageController getImageController();

    public IContactsController getContactsController();

    public ISettingsManager getSettingsController();

    public IAdvertisementController getAdController();
}
