package com.pelremex.geoapteka.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.support.v7.widget.Toolbar;

import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.utils.SystemUtils;

/**
 * Base of the drawer screens. Each subclass registers itself for location updates when it needs
 * them (the map ones once the map is ready), so the default handler ignores them.
 */
public abstract class BaseFragment extends Fragment implements ILocationController.LocationListener {

    /**
     * True while the fragment is attached to a live activity and not being removed, so a dialog
     * shown from a late callback lands on the screen the user is on.
     */
    public boolean isActive() {
        Activity activity = getActivity();
        return isAdded() && !activity.isFinishing() && !isRemoving();
    }

    /**
     * Prepares the screen's own toolbar: its content starts at the left edge. The menu button in
     * it opens the drawer through MainActivity.onClickMenuBtn, wired in the layout.
     */
    protected void initNavBar(Toolbar toolbar) {
        SystemUtils.initToolbar(toolbar);
    }

    @Override
    public void onLocationChange(Location location, boolean manualChanges) {
    }
}
