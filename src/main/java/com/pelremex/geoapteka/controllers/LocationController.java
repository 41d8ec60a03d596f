/*
 * Tracks the user's location, choosing between live fixes from the SmartLocation library and a
 * manually selected point kept by the settings controller, and passes each update to registered
 * listeners. Updates run only while persistent listeners exist: adding the first starts them,
 * removing the last stops them, and a broadcast receiver restarts them when providers change.
 * One-time listeners hear a single dispatch and are dropped. Travel time to a store is estimated
 * by road through a directions web service on a background thread, or on foot from straight-line
 * distance.
 */
package com.pelremex.geoapteka.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationController implements ILocationController, OnLocationUpdatedListener {

    private Context mContext;

    /**
     * Persistent listeners; whether this set is empty decides whether SmartLocation updates are
     * running.
     */
    private HashSet<LocationListener> mListeners = new HashSet<LocationListener>();
    /**
     * Listeners called on the next dispatch only and then cleared; getTimeToMe parks a retry here
     * when no location is known.
     */
    private HashSet<LocationListener> mOneTimeListeners = new HashSet<LocationListener>();
    /**
     * While true, GPS updates are ignored and getCurrentLocation returns the selected location
     * from settings.
     */
    private boolean mManualLocationFlag = false;
    /**
     * Makes the first GPS fix be dispatched with manualAutoChanged true; every later fix passes
     * false.
     */
    private boolean mFirstGPSLocationWasntSent = true;

    /**
     * Can be overridden through the geoapteka.directions.url system property. Query parameters are
     * appended directly, so the value must end ready for a parameter, as the default does with
     * '?'.
     */
    private static final String DIRECTIONS_URL = System.getProperty("geoapteka.directions.url", "http://maps.googleapis.com/maps/api/directions/json?");

    /**
     * Millisecond multipliers used to turn parsed duration parts into a total.
     */
    private static final long SECS = 1000;
    private static final long MINS = SECS * 60;
    private static final long HOURS = MINS * 60;

    @Override
    public void init(Context context, IMainController mc) {
        // The application context is stored here and used by every later SmartLocation call and by
        // the receiver registered below.
        mContext = context.getApplicationContext();

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Updates restart only when listeners are present, so a provider change cannot
                // start updates that removeLocationListener has stopped.
                if (mListeners.size() > 0) {
                    refreshSmartLocation();
                }
            }
        }, filter);
    }

    @Override
    public synchronized void addLocationListener(final LocationListener listener) {
        if (listener == null) return;
        // The first listener starts updates with this controller as the callback and waits for a
        // fix. Each later listener is sent the current location at once, with manualAutoChanged
        // false.
        if (mListeners.isEmpty()) {
            SmartLocation.with(mContext).location().start(this);
        } else {
            listener.onLocationChange(getCurrentLocation(), false);
        }
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public synchronized void removeLocationListener(final LocationListener listener) {
        mListeners.remove(listener);
        // Updates stop when the last listener is removed, so they stay tied to whether any
        // listener is registered.
        if (mListeners.isEmpty()) {
            SmartLocation.with(mContext).location().stop();
        }
    }

    @Override
    public void addSelectedLocation(final Address address) {
        // The flag is set before dispatch, so from now on onLocationUpdated(Location) drops
        // incoming GPS fixes.
        mManualLocationFlag = true;
        GeoApplication.getMainController().getSettingsController().setSelectedLocation(address.getLatitude(), address.getLongitude());
        // The point is read back from settings and dispatched with manualAutoChanged true.
        onLocationUpdated(GeoApplication.getMainController().getSettingsController().getSelectedLocation(), true);
    }

    @Override
    public void useGPSLocation() {
        mManualLocationFlag = false;
        // The last known fix is dispatched at once if there is one; otherwise listeners wait for
        // the next GPS update.
        Location l = SmartLocation.with(mContext).location().getLastLocation();
        if (l != null)
            onLocationUpdated(l, true);
    }

    @Override
    public Location getActualLocation() {
        return getCurrentLocation();
    }

    @Override
    public void refreshSmartLocation() {
        SmartLocation.with(mContext).location().stop();
        SmartLocation.with(mContext).location().start(this);
    }

    @Override
    public synchronized void onLocationUpdated(Location location) {
        // Ignored while a manual location is selected.
        if (!mManualLocationFlag) {
            onLocationUpdated(location, mFirstGPSLocationWasntSent);
            mFirstGPSLocationWasntSent = false;
        }
    }

    /**
     * Persistent listeners are notified first, then one-time listeners, and the one-time set is
     * cleared even when location is null. A pending getTimeToMe retry is therefore dropped if the
     * dispatch that reaches it carries null.
     */
    private synchronized void onLocationUpdated(Location location, boolean manualAutoChanged) {
        for (LocationListener l : mListeners) {
            l.onLocationChange(location, manualAutoChanged);
        }
        for (LocationListener l : mOneTimeListeners) {
            l.onLocationChange(location, manualAutoChanged);
        }
        mOneTimeListeners.clear();
    }

    @Override
    public void getTimeToMe(final String storeId, final LatLng position, final MovingType moveBy, final TimeListener listener) {
        // All the work runs on a new thread, so the listener is called off the main thread.
        Thread t = new Thread() {
            public void run() {
                Location loc = getActualLocation();
                // Without a location, the request is parked as a one-time listener and this thread
                // ends. That listener reruns getTimeToMe with the same arguments on the next
                // non-null dispatch.
                if (loc == null) {
                    synchronized (LocationController.this) {
                        mOneTimeListeners.add(new LocationListener() {
                            @Override
                            public void onLocationChange(final Location location, final boolean manualAutoChanged) {
                                if (location != null) {
                                    getTimeToMe(storeId, position, moveBy, listener);
                                }
                            }
                        });
                    }
                    return;
                }
                switch (moveBy) {
                    case DRIVE:
                        // The store position is sent as the origin and the current location as the
                        // destination.
                        StringBuilder urlString = new StringBuilder();
                        urlString.append(DIRECTIONS_URL)
                                .append("origin=")
                                .append(position.latitude).append(",")
                                .append(position.longitude)
                                .append("&destination=")
                                .append(loc.getLatitude()).append(",")
                                .append(loc.getLongitude())
                                .append("&sensor=true")
                                .append("&units=metric");
                        try {
                            HttpClient hc = new DefaultHttpClient();
                            HttpGet get = new HttpGet(urlString.toString());
                            HttpResponse rp = hc.execute(get);
                            if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String res = EntityUtils.toString(rp.getEntity());
                                JSONObject jsonObject = new JSONObject(res);
                                // Only the first route's first leg is read, and from it the
                                // duration text.
                                JSONObject route = new JSONObject(((JSONArray) jsonObject.get("routes")).get(0).toString());
                                JSONObject leg = new JSONObject(((JSONArray) route.get("legs")).get(0).toString());
                                JSONObject duration = new JSONObject(leg.get("duration").toString());

                                String durationText = duration.getString("text");
                                // The text is parsed as number-unit pairs: "1 hour 5 mins" gives
                                // 1*HOURS + 5*MINS = 3,900,000 ms. Units other than hour, min or
                                // sec add nothing, and a trailing unpaired token is skipped.
                                String results[] = durationText.split(" ");
                                long time = 0;
                                for (int i = 0; i < results.length / 2; i++) {
                                    int value = Integer.parseInt(results[i * 2]);
                                    String curTime = results[i * 2 + 1];
                                    if (curTime != null) {
                                        if (curTime.startsWith("hour")) {
                                            time += value * HOURS;
                                        } else if (curTime.startsWith("min")) {
                                            time += value * MINS;
                                        } else if (curTime.startsWith("sec")) {
                                            time += value * SECS;
                                        }
                                    }
                                }

                                // The duration in milliseconds is carried as the Calendar's time
                                // value, not as a date.
                                Calendar result = Calendar.getInstance();
                                result.setTimeInMillis(time);
                                listener.onTimeWasCalculated(storeId, result, moveBy);
                            }
                            hc.getConnectionManager().shutdown();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Network, JSON or number-parsing errors report a null result to the
                            // listener.
                            listener.onTimeWasCalculated(storeId, null, moveBy);
                        }
                        break;
                    case WALK:
                        // Walking time comes from the straight-line distance multiplied by
                        // WALK_MULTIPLIER at 720 ms per meter (5 km/h). For example, 1000 m
                        // becomes 1250 m, which gives 900,000 ms, or 15 minutes.
                        Location to = new Location("abc");
                        to.setLatitude(position.latitude);
                        to.setLongitude(position.longitude);
                        //distance in meters
                        float distance = loc.distanceTo(to) * WALK_MULTIPLIER;
                        //5 km/h
                        //in miliseconds
                        Calendar result = Calendar.getInstance();
                        result.setTimeInMillis((long) (720.0F * distance));
                        listener.onTimeWasCalculated(storeId, result, moveBy);
                        break;
                }
            }
        };
        t.start();
    }

    /**
     * Factor applied to straight-line distances both for walking time and in getDistanceSync.
     */
    private static final float WALK_MULTIPLIER = 1.25f;

    @Override
    public Float getDistanceSync(LatLng position) {
        // Only the last GPS fix is used, not the manual location, and null is returned when there
        // is no fix. The result is in meters times WALK_MULTIPLIER.
        Location loc = SmartLocation.with(mContext).location().getLastLocation();
        if (loc == null) {
            return null;
        } else {
            Location to = new Location("abc");
            to.setLatitude(position.latitude);
            to.setLongitude(position.longitude);
            //distance in meters
            return loc.distanceTo(to) * WALK_MULTIPLIER;
        }
    }

    @Override
    public void setDefaultLocation() {
        // A fixed default point is stored as the selected location and dispatched;
        // mManualLocationFlag is left unchanged.
        GeoApplication.getMainController().getSettingsController().setSelectedLocation(50.45, 30.52416);
        onLocationUpdated(GeoApplication.getMainController().getSettingsController().getSelectedLocation(), true);
    }

    @Override
    public boolean isCurrentLocationSourceManual() {
        return mManualLocationFlag;
    }

    private Location getCurrentLocation() {
        Location l = SmartLocation.with(mContext).location().getLastLocation();
        // Falls back to the selected location when there is no fix, and uses it over any fix while
        // the manual flag is set.
        if (l == null || mManualLocationFlag)
            l = GeoApplication.getMainController().getSettingsController().getSelectedLocation();
        return l;
    }

    @Override
    public boolean getGPSIsOn() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True if either the GPS provider or the network provider is enabled.
        return gps_enabled || network_enabled;
    }
}
