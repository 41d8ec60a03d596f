/*
 * Event object carrying one public, mutable Location field.
 */
package com.pelremex.geoapteka.data.model.event;

import android.location.Location;

public class LocationWasChangedEvent {

    public Location mLocation;
}
