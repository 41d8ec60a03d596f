package com.pelremex.geoapteka.controllers.interfaces;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

/**
 * This is controller to manage interaction with app location
 */
public interface ILocationController extends IBaseController{

    /**
     * Returns the location used as current. Per isCurrentLocationSourceManual, it was either set
     * by the user or taken from the device's location systems.
     */
    public Location getActualLocation ();

    /**
     * Listener for changes of the current location.
     */
    public interface  LocationListener {

        /**
         * Called when location was show as changed.
         */
        public void onLocationChange(Location location, boolean manualChanges);

    }

    /**
     * @return whether GPS is on.
     */
    public boolean getGPSIsOn();

    /**
     * Add location listener to listeners list.
     *
     * @param listener Object of class that is implementing LocationListener.
     */
    public void addLocationListener(LocationListener listener);

    /**
     * Remove applied location listener for "listener" field.
     *
     * @param listener
     */
    public void removeLocationListener(LocationListener listener);

    /**
     * For turn on catching location from GPS or NetWORK systems.
     */
    public void useGPSLocation();

    /**
     * Set last selected by user current location to settings.
     *
     * @param selectedLocation {@link android.location.Address} object.
     */
    public void addSelectedLocation(Address selectedLocation);

    /**
     * Smart refreshing of current Location source.
     * It reinitializes location manager or refresh current location in settingManager.
     */
    public void refreshSmartLocation();

    /**
     * Calculate the information about distance from object to current location.
     *
     * @param location - position of some object on the MAP.
     * @return Float with meaning information about distance from object to current location
     */
    public Float getDistanceSync(LatLng location);


    /**
     * Enum that provides moving type variants.
     */
    public enum MovingType {
        /**
         * The moving type passed to getTimeToMe is handed back in onTimeWasCalculated. A listener
         * serving several requests can use it to tell walking and driving results apart.
         */
        WALK,
        /**
         * Adding a constant before DRIVE would change its ordinal. Any value stored by ordinal
         * would then point at a different type.
         */
        DRIVE;
    }

    /**
     * This interface provides methods for additional durations information impl.
     */
    public interface TimeListener {

        /**
         * Callback is called with some data about moving to target.
         * @param storeId id of the store the time is for
         * @param arrivalTime - absolute time of arrival
         * @param movingType - type of movement to target (walking or driving)
         */
        public void onTimeWasCalculated(String storeId, Calendar arrivalTime, MovingType movingType);

    }

    /**
     * Calculates the duration of moving time to target.
     *
     * @param location location of target
     * @param timeListener listener for calculated information
     */
    public void getTimeToMe(String storeId, LatLng location, MovingType movingType, TimeListener timeListener);

    /**
     * @return state of current location system. True - set by user, False - it's got from devices location systems
     */
    public boolean isCurrentLocationSourceManual();

    /**
     * Set default location as current.
     */
    public void setDefaultLocation();
}
