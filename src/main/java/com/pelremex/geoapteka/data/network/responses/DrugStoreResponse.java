/*
 * Gives a JSON array of markers a concrete element type, so it deserializes directly into a usable
 * ArrayList.
 */
package com.pelremex.geoapteka.data.network.responses;

import com.pelremex.geoapteka.data.model.DrugStoreMarker;

import java.util.ArrayList;

/**
 * Model for Drug store positions
 */
public class DrugStoreResponse extends ArrayList<DrugStoreMarker> {

    public DrugStoreResponse() {

    }
}
