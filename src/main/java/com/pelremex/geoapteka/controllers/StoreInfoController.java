/*
 * Implements IStoreInfoController with no state: init ignores its arguments and getDrugStore
 * returns null for every id.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;

import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.IStoreInfoController;
import com.pelremex.geoapteka.data.model.DrugStore;

class StoreInfoController implements IStoreInfoController {


    @Override
    public void init(Context context, IMainController mainController) {

    }

    @Override
    public DrugStore getDrugStore(String id) {
        return null;
    }
}
