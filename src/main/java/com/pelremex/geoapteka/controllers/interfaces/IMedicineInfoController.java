package com.pelremex.geoapteka.controllers.interfaces;

import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.data.model.Drug;
import com.pelremex.geoapteka.data.model.FilterItem;
import com.pelremex.geoapteka.data.network.responses.DrugInfoResponse;

import java.util.LinkedList;
import java.util.List;

/**
 * Its Controller, that implements some gear for working with {@link DrugInfoResponse}
 */
public interface IMedicineInfoController extends IBaseController{

    public interface OnDrugsByUIDListener extends BaseControllerListener{

        /**
         * Receives the drugs found for the id passed to getDrugsByDrugId. Errors come through the
         * inherited onFailure code.
         */
        public void onSuccess(List<Drug> drugList);

    }

    public interface OnDrugInfoListener extends BaseControllerListener{

        public void onSuccess(DrugInfoResponse drugInfoResponse);

    }

    public interface OnSearchResultsListener extends BaseControllerListener {

        /**
         * Receives the variants for the query passed to getDrugAutoComplete.
         */
        public void onSuccess(List<AutoCompleteVariant> autoCompleteVariantList);

    }

    /**
     * This method needs for getting drug's ids (search results) by specified
     * search query.
     *
     * @param searchQuery this string needs to getting specific result
     *                    from the server
     */
    public void getDrugAutoComplete(String searchQuery, OnSearchResultsListener resultsListener);

    /**
     * The result arrives asynchronously through drugInfoListener. Nothing is returned directly.
     */
    public void getDrugInfoById(String id, OnDrugInfoListener drugInfoListener);

    /**
     * This returns the concrete LinkedList type rather than List, so callers can use its deque
     * methods.
     */
    public LinkedList<FilterItem> getFilterForCurrentDrug();

    /**
     * This is synchronous, unlike the listener-based lookups above. It looks up a drug by uid.
     */
    public Drug getDrugFromCurrentSearch(String drugUid);

    /**
     * This method needs for getting data about current drug
     *
     * @param drugIdName Drug ID that needs to get drug's information
     */
    public void getDrugsByDrugId(String drugIdName, OnDrugsByUIDListener drugsByUIDListener);

    /**
     * Generates drug's name with filters
     *
     * @param filterItems items of form /doses/ and /form/ for drug
     * @param drugName drug name
     */
    public String generateFilterName(final List<FilterItem> filterItems,
                                     final String drugName);
}
