/*
 * Lists pharmacies for a drug in a ListView, sorted by the radio group's choice of time, price or
 * count. Tapping a store opens SinglePharmacyActivity with that store's details. The store list
 * and current drug id are static and shared by every instance, while each instance keeps its own
 * adapter over a copy of that list. From onStart until onDestroyView the fragment is a store
 * listener. onSuccess calls addMarkers, which on a new drug requests a fresh list. onResume
 * rebuilds the adapter when the ListView has none, and clearMarkers resets it all.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.activities.SinglePharmacyActivity;
import com.pelremex.geoapteka.ui.adapters.PharmacyArrayAdapter;
import com.pelremex.geoapteka.ui.interfaces.ISearchSubfragment;
import com.pelremex.geoapteka.ui.interfaces.IShopsViewer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhoneStoreListChildFragment extends BaseFragment implements IShopsViewer, ISearchSubfragment, IStoreController.OnDrugStoresWereLoadedListener {

    /**
     * The number of stores requested from getStoresForList.
     */
    private static final int ITEMS_COUNT = 20;
    /**
     * Static, so it outlives any single instance. It is also the lock held by onResume,
     * clearMarkers and onSuccess.
     */
    private static List<DrugStoreMarker> mMarkers = new ArrayList<>();
    /**
     * The drug whose stores are listed. clearMarkers sets it to null, which makes the next
     * addMarkers reload.
     */
    private static String mDrugId;
    private ListView mListView;
    // Per instance: the adapter holds its activity, and a new instance builds one for its own.
    private PharmacyArrayAdapter adapter;
    /**
     * Passed to the detail screen as FULL_NAME; it is set only through setFullFilterName.
     */
    private String fullFilterName;

    public PhoneStoreListChildFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.child_fragment_store_list, container, false);

        mListView = (ListView) result.findViewById(R.id.list);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SinglePharmacyActivity.class);
                // Items are read from the adapter, so the position refers to the current sorted
                // order shown on screen.
                intent.putExtra("SHOP_ID", adapter.getItem(position).getmId());
                intent.putExtra("SHOP_LATITUDE", adapter.getItem(position).getmLat());
                intent.putExtra("SHOP_LONGITUDE", adapter.getItem(position).getmLon());
                intent.putExtra("MEDICINE_COST", adapter.getItem(position).getmPrice());
                intent.putExtra("MEDICINE_COUNT", adapter.getItem(position).getmQuantity());
                intent.putExtra("FULL_NAME", fullFilterName);
                intent.putExtra("DRUG_ID", mDrugId);
                startActivity(intent);
            }
        });

        RadioGroup rg = (RadioGroup) result.findViewById(R.id.radio_group);
        rg.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Sorting waits for an adapter. Setting the adapter on the list again
                        // binds it anew so the new order is displayed.
                        if(adapter != null) {
                            switch (checkedId) {
                                case R.id.radio_time:
                                    adapter.sort(PharmacyArrayAdapter.StoresSort.TIME);
                                    break;
                                case R.id.radio_price:
                                    adapter.sort(PharmacyArrayAdapter.StoresSort.PRICE);
                                    break;
                                case R.id.radio_count:
                                    adapter.sort(PharmacyArrayAdapter.StoresSort.COUNT);
                                    break;
                            }
                            mListView.setAdapter(adapter);
                        }
                    }
                });

        rg.check(rg.getCheckedRadioButtonId());

        return result;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        synchronized (mMarkers) {
            // Runs only when the list has no adapter, for example after clearMarkers. The existing
            // adapter is reused if there is one; otherwise a new one is built from a copy of the
            // static markers. If no radio button is checked, no case matches and the order stays
            // as received.
            if (mListView.getAdapter() == null) {
                if(adapter == null) {
                    List<DrugStoreMarker> markers = new ArrayList<>(mMarkers);
                    adapter = new PharmacyArrayAdapter(getActivity(),
                            markers, GeoApplication.getMainController().getStoreController(),
                            GeoApplication.getMainController().getLocationController());
                }
                mListView.setAdapter(adapter);

                RadioGroup rg = (RadioGroup) getView().findViewById(R.id.radio_group);
                switch (rg.getCheckedRadioButtonId()) {
                    case R.id.radio_time:
                        adapter.sort(PharmacyArrayAdapter.StoresSort.TIME);
                        break;
                    case R.id.radio_price:
                        adapter.sort(PharmacyArrayAdapter.StoresSort.PRICE);
                        break;
                    case R.id.radio_count:
                        adapter.sort(PharmacyArrayAdapter.StoresSort.COUNT);
                        break;
                }
            }
        }
    }

    @Override
    public void onLocationChange(Location l, boolean refresh) {

    }

    @Override
    public void addMarkers(final String drugId, List<DrugStoreMarker> markers, boolean refresh) {
        Log.d("Stores", "in list");
        // Reloads on the first drug, when no adapter exists, or when the drug id changes. The same
        // drug with an existing adapter does nothing. The markers argument is not shown directly;
        // the displayed list always comes from getStoresForList.
        if (mDrugId == null || adapter == null || !mDrugId.equals(drugId)) {
            mDrugId = drugId;
            // Setting the adapter to null lets the callback's adapter == null check accept the
            // next result.
            adapter = null;
            GeoApplication.getMainController().getStoreController().getStoresForList(ITEMS_COUNT, new IStoreController.OnDrugStoresWereLoadedListener() {
                @Override
                public synchronized void onSuccess(String drugId, List<DrugStoreMarker> stores) {
                    Log.d("Stores in list", stores.toString());
                    // Only the first non-empty result is used; empty results and results arriving
                    // after an adapter exists are ignored. The static list is replaced even
                    // without an activity, so a later onResume can build from it.
                    if (adapter == null && !stores.isEmpty()) {
                        mMarkers = new ArrayList<>(stores);
                        if (getActivity() != null) {
                            List<DrugStoreMarker> markers = new ArrayList<>(mMarkers);
                            adapter = new PharmacyArrayAdapter(getActivity(),
                                    markers, GeoApplication.getMainController().getStoreController(),
                                    GeoApplication.getMainController().getLocationController());
                            mListView.setAdapter(adapter);
                            // The radio group is reached through getView, which can be null once
                            // the view is gone, so sorting is skipped then.
                            if(getView() != null) {
                                RadioGroup rg = (RadioGroup) getView().findViewById(R.id.radio_group);
                                switch (rg.getCheckedRadioButtonId()) {
                                    case R.id.radio_time:
                                        adapter.sort(PharmacyArrayAdapter.StoresSort.TIME);
                                        break;
                                    case R.id.radio_price:
                                        adapter.sort(PharmacyArrayAdapter.StoresSort.PRICE);
                                        break;
                                    case R.id.radio_count:
                                        adapter.sort(PharmacyArrayAdapter.StoresSort.COUNT);
                                        break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int code) {

                }
            });
        }
    }

    @Override
    public void clearMarkers() {
        // Held under the same lock as onResume so the two cannot interleave. Clearing mDrugId
        // forces the next addMarkers to reload.
        synchronized (mMarkers) {
            mMarkers.clear();
            mDrugId = null;
            adapter = null;
            mListView.setAdapter(null);
        }
    }

    @Override
    public void onSuccess(String drugId, List<DrugStoreMarker> stores) {
        synchronized (mMarkers) {
            // Calls with a null store list or a null drug id are ignored.
            if (stores != null && drugId != null) {
                addMarkers(drugId, stores, false);
            }
        }
    }

    @Override
    public void onFailure(int code) {
        // The list is cleared only while online, so a failure while offline keeps the stores
        // already shown.
        if (GeoApplication.getMainController().getNetworkController().isOnline()) {
            clearMarkers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onDestroyView, so callbacks reach this fragment in
        // between.
        GeoApplication.getMainController().getStoreController().addStoreListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GeoApplication.getMainController().getStoreController().removeStoreListener(this);
    }

    public void setFullFilterName(String fullFilterName) {
        this.fullFilterName = fullFilterName;
    }

}
