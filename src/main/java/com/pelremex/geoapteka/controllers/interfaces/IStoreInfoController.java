package com.pelremex.geoapteka.controllers.interfaces;

import com.pelremex.geoapteka.data.model.DrugStore;

/**
 * Its Controller, that implements some gear for working with {@link DrugStore}
 */
public interface IStoreInfoController extends IBaseController{

    /**
     * This is synchronous: the DrugStore is returned directly, with no listener.
     */
    public DrugStore getDrugStore(String storId);

}
