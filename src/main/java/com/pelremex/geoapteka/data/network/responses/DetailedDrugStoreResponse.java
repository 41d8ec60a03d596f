package com.pelremex.geoapteka.data.network.responses;

import com.pelremex.geoapteka.data.model.DrugStore;

/**
 * Model for Drug store detailed info
 */
public class DetailedDrugStoreResponse extends DrugStore {

    public DetailedDrugStoreResponse() {
    }

}
