package com.pelremex.geoapteka.ui.activities;

import android.view.View;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.ui.fragments.PhoneSearchDrugFragment;
import com.pelremex.geoapteka.ui.fragments.TabletMapFragment;

/**
 * The launcher activity: the drawer's search entry shows the drug search, the phone or the tablet one.
 */
public class HomeActivity extends MainActivity {

    @Override
    public void onClickSearch(View v) {
        if (GeoApplication.isTablet()) {
            setFragment(new TabletMapFragment());
        } else {
            setFragment(new PhoneSearchDrugFragment());
        }
    }
}
