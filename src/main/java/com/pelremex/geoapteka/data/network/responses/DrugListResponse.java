/*
 * Lets a JSON array of drugs deserialize straight into a typed list.
 */
package com.pelremex.geoapteka.data.network.responses;

import com.pelremex.geoapteka.data.model.Drug;

import java.util.ArrayList;

public class DrugListResponse extends ArrayList<Drug> {
    public DrugListResponse() {
        super();
    }
}
