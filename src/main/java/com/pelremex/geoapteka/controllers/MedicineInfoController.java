/*
 * Fetches drug details, search suggestions and drug variant lists through the network controller's
 * API service, and turns failures into numeric codes for the listeners. A variant list is kept and
 * turned into a filter tree ordered form, dose, pack, number, maker, where equal values share a
 * node. generateFilterName later walks that tree for a filter id to build a readable label. init
 * must run after the network controller exists. Search results are delivered only for the most
 * recent query text.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.IMedicineInfoController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.data.model.Drug;
import com.pelremex.geoapteka.data.model.FilterItem;
import com.pelremex.geoapteka.data.network.ApiService;
import com.pelremex.geoapteka.data.network.responses.DrugInfoResponse;
import com.pelremex.geoapteka.data.network.responses.DrugListResponse;
import com.pelremex.geoapteka.data.network.responses.SearchResponse;

import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class MedicineInfoController implements IMedicineInfoController {
    private IMainController mMC;
    private Context mContext;
    private ApiService mService;
    /**
     * Root level of the filter tree built from the last variant list; null until getDrugsByDrugId
     * succeeds.
     */
    private LinkedList<FilterItem> mCurrentFilter;
    /**
     * The most recent query text. Callbacks for older queries compare against it and stay silent.
     */
    private String mCurrentTextToSearch;
    private List<Drug> mDrugVariants;

    @Override
    public void init(Context context, IMainController mc) {
        mContext = context.getApplicationContext();
        mMC = mc;
        mService = mMC.getNetworkController().getApiService();
    }

    @Override
    public void getDrugInfoById(final String drugId, final OnDrugInfoListener listener) {
        mService.getDrugInfo(drugId, new retrofit.Callback<DrugInfoResponse>() {
            @Override
            public void success(DrugInfoResponse drugInfoResponse, retrofit.client.Response response) {
                if (listener != null)
                    listener.onSuccess(drugInfoResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Every failure reports code 0, whatever its cause.
                if (listener != null)
                    listener.onFailure(0);
            }
        });
    }

    @Override
    public void getDrugAutoComplete(final String text, final OnSearchResultsListener listener) {
        mCurrentTextToSearch = text;
        mService.getSearchResult(text, new Callback<SearchResponse>() {
            // Holds the query this callback belongs to, for the staleness check.
            String textToSearch = text;

            @Override
            public void success(SearchResponse searchResponse, Response response) {
                // only deliver results for the latest query
                if (textToSearch.equals(mCurrentTextToSearch))
                    listener.onSuccess(searchResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!textToSearch.equals(mCurrentTextToSearch)) return;
                // Failure codes are 1 when offline or when no HTTP response arrived, 3 for status
                // 408 and 4 for status 500. Any other status produces no callback.
                if (mMC.getNetworkController().isNetworkAvailable().equals(INetworkController.NetworkType.NO)) {
                    listener.onFailure(1);
                } else if (retrofitError.getResponse() == null) {
                    listener.onFailure(1);
                } else if (retrofitError.getResponse().getStatus() == 408) {
                    listener.onFailure(3);
                } else if (retrofitError.getResponse().getStatus() == 500) {
                    listener.onFailure(4);
                }
            }
        });
    }

    @Override
    public void getDrugsByDrugId(final String uid, final OnDrugsByUIDListener listener) {
        mService.getDrugList(uid, new retrofit.Callback<DrugListResponse>() {

            @Override
            public void success(DrugListResponse drugListResponse, retrofit.client.Response response) {
                // Kept for getDrugFromCurrentSearch. The filter tree is rebuilt before the
                // listener runs, so the listener can already read getFilterForCurrentDrug.
                mDrugVariants = drugListResponse;
                generateFilters(drugListResponse);
                Log.d("ABC", "filters");
                listener.onSuccess(drugListResponse);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failure codes are 1 when offline, 3 when online but no HTTP response arrived,
                // and 0 for any HTTP error status.
                if (!mMC.getNetworkController().isOnline()) {
                    listener.onFailure(1);
                } else if (retrofitError.getResponse() == null) {
                    listener.onFailure(3);
                } else {
                    listener.onFailure(0);
                }
            }
        });
    }

    private void generateFilters(List<Drug> drugs) {
        // Replaces the previous tree. Matching uses FilterItem's equality through contains and
        // indexOf, so drugs with equal forms share one root node. For example, two tablet drugs
        // with doses 50 and 100 give one FORM node holding two DOSE children.
        mCurrentFilter = new LinkedList<FilterItem>();
        for (Drug drug : drugs) {
            FilterItem item = new FilterItem();
            item.setTypeAndValue(FilterItem.InfoType.FORM, drug.getmForm());
            if (!mCurrentFilter.contains(item))
                mCurrentFilter.add(item);
            // Every node on a drug's path is given that drug's sale value and id through
            // setSaleIfHigher, whether the node is new or merged.
            mCurrentFilter.get(mCurrentFilter.indexOf(item)).setSaleIfHigher(drug.getmSale(), drug.getmId());
            FilterItem itemWithDose;
            // Each call descends one level and returns the new or existing node under which the
            // next attribute is attached.
            itemWithDose = addItem(mCurrentFilter.get(mCurrentFilter.indexOf(item)), drug, FilterItem.InfoType.DOSE);
            itemWithDose = addItem(itemWithDose, drug, FilterItem.InfoType.PACK);
            itemWithDose = addItem(itemWithDose, drug, FilterItem.InfoType.NUMBER);
            addItem(itemWithDose, drug, FilterItem.InfoType.MAKER);
        }
    }

    private FilterItem addItem(FilterItem parentItem, Drug drug, FilterItem.InfoType infoType) {
        FilterItem newItem = new FilterItem();
        switch (infoType) {
            case DOSE:
                newItem.setTypeAndValue(FilterItem.InfoType.DOSE, drug.getmDose());
                break;
            case NUMBER:
                newItem.setTypeAndValue(FilterItem.InfoType.NUMBER, drug.getmNumb());
                break;
            case PACK:
                newItem.setTypeAndValue(FilterItem.InfoType.PACK, drug.getmPack());
                break;
            case MAKER:
                newItem.setTypeAndValue(FilterItem.InfoType.MAKER, drug.getmMake());
                break;
        }
        if (!parentItem.getSubitems().contains(newItem)) {
            newItem.setSaleIfHigher(drug.getmSale(), drug.getmId());
            parentItem.getSubitems().add(newItem);
        } else {
            parentItem.getSubitems().get(parentItem.getSubitems().indexOf(newItem)).setSaleIfHigher(drug.getmSale(), drug.getmId());
        }
        // When an equal child already exists, the stored instance is returned rather than newItem,
        // so deeper levels attach to the shared node.
        return parentItem.getSubitems().get(parentItem.getSubitems().indexOf(newItem));
    }

    @Override
    public LinkedList<FilterItem> getFilterForCurrentDrug() {
        return mCurrentFilter;
    }

    @Override
    public Drug getDrugFromCurrentSearch(String id) {
        // Linear search by id in the last variant list. Returns null before any list has loaded or
        // when no id matches.
        if (mDrugVariants != null) {
            for (Drug drug : mDrugVariants) {
                if (drug.getmId().equals(id))
                    return drug;
            }
        }
        return null;
    }

    @Override
    public String generateFilterName(final List<FilterItem> filter, final String filterId) {
        final StringBuilder b = new StringBuilder();
        b.setLength(0);

        generateFilterNameByRecursion(filter, filterId, b);
        return b.toString();
    }

    /**
     * Set as a side effect of generateFilterName to the sale drug id of the deepest matching node.
     * It keeps its old value when nothing matches.
     */
    public String lastFilterId = null;

    private void generateFilterNameByRecursion(List<FilterItem> ml, String filterId, StringBuilder b) {
        FilterItem lastSelected = null;
        // At each level, every item with this id adds its non-empty value, comma separated, with
        // the amount string after a NUMBER value. The last match is then descended into, so form
        // "tablets" followed by dose "50mg" yields "tablets, 50mg".
        for (FilterItem item : ml) {
            if (item.hasThisId(filterId)) {
                lastSelected = item;
                if (!TextUtils.isEmpty(item.getValue())) {
                    if (b.length() > 0)
                        b.append(", ");
                    b.append(lastSelected.getValue());
                    if (lastSelected.getType() == FilterItem.InfoType.NUMBER) {
                        b.append(mContext.getString(R.string.amount));
                    }
                }
                lastFilterId = lastSelected.getSaleDrugId();
            }

        }
        // Recursion stops at the first level that has no matching item.
        if (lastSelected != null) {
            generateFilterNameByRecursion(lastSelected.getSubitems(), filterId, b);
        }
    }

}
