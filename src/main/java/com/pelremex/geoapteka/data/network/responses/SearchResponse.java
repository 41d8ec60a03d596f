/*
 * Typed list of autocomplete variants, so a search reply's JSON array maps straight onto it.
 */
package com.pelremex.geoapteka.data.network.responses;

import com.pelremex.geoapteka.data.model.AutoCompleteVariant;

import java.util.ArrayList;

public class SearchResponse extends ArrayList<AutoCompleteVariant> {

    public SearchResponse() {
        super();
    }
}
