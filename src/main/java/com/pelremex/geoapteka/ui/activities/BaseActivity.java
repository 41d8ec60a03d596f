/*
 * Shared lifecycle for the app's screens. Phones are held to sensor portrait while tablets may
 * rotate freely. The activity is registered with the location controller only while resumed, and
 * an analytics session runs from onStart to onStop. Subclasses override onLocationChange to react
 * to updates; the version here ignores them.
 */
package com.pelremex.geoapteka.ui.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.flurry.android.FlurryAgent;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;

/**
 * Base activity: sets the orientation, listens for location updates and runs Flurry sessions
 */
public abstract class BaseActivity extends ActionBarActivity implements ILocationController.LocationListener {

    /**
     * Never assigned in this class; onLocationChange here does not update it.
     */
    protected Location location;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sensor portrait still allows upside-down portrait on phones; full sensor lets tablets
        // use every orientation.
        if (!GeoApplication.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so a screen that is not in the foreground gets no
        // updates and is not held by the controller.
        GeoApplication.getMainController().getLocationController().addLocationListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GeoApplication.getMainController().getLocationController().removeLocationListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLocationChange(Location l, boolean isSmooth) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so every session started while the activity becomes
        // visible is closed when it stops being visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
