/*
 * Tests the location controller taken from the application. It covers travel times from the
 * device's last known fix, the switch between device fixes and a chosen address, and the wait for
 * a location when there is none. Device positions are fed through the Robolectric shadow of the
 * LocationManager. Answers arrive through listener callbacks, held in an AtomicReference or a list
 * that the tests wait on or inspect.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LocationControllerTest extends AppTest {

    /**
     * Both fields are initialised anew for each test instance JUnit creates.
     */
    private final ILocationController controller = GeoApplication.getMainController().getLocationController();
    private final LocationManager manager = locationManager();

    @Test
    public void drivingTimeIsReadFromTheRouteText() throws Exception {
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(50.45, 30.52));
        // 32.5 km along the meridian: the directions replacement answers "1 hour 5 mins".
        Calendar time = timeTo(new LatLng(50.45 + 0.2925, 30.52), ILocationController.MovingType.DRIVE);
        // "1 hour 5 mins" read as 65 minutes, in milliseconds: 65 × 60 × 1000 = 3,900,000.
        assertEquals(65 * 60 * 1000L, time.getTimeInMillis());
    }

    @Test
    public void walkingTimeIsFiveKmPerHourOverAQuarterLongerWay() throws Exception {
        Location here = fix(50.45, 30.52);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // 0.009 degrees north is about 1,000 m; a quarter longer gives about 1,250 m, and at
        // 5000/3600 ≈ 1.389 m/s that is about 900 s, or roughly 900,000 ms.
        LatLng store = new LatLng(50.459, 30.52);
        Calendar time = timeTo(store, ILocationController.MovingType.WALK);
        double metres = here.distanceTo(fix(store.latitude, store.longitude)) * 1.25;
        // The 1 ms tolerance absorbs floating-point rounding between the app's and the test's
        // arithmetic.
        assertEquals(metres / (5000.0 / 3600.0) * 1000, time.getTimeInMillis(), 1.0);
    }

    @Test
    public void aChosenAddressWinsOverTheDeviceUntilTheDeviceIsChosenAgain() throws Exception {
        final List<Object[]> heard = new ArrayList<Object[]>();
        // Records each notification's location and manual flag in arrival order.
        controller.addLocationListener(new ILocationController.LocationListener() {
            @Override
            public void onLocationChange(Location location, boolean manualChanges) {
                heard.add(new Object[]{location, manualChanges});
            }
        });
        deviceAt(50.40, 30.50);
        deviceAt(50.41, 30.50);
        // The first device fix arrives flagged true and the next one false.
        assertHeard(heard, 50.40, true, 50.41, false);
        assertFalse(controller.isCurrentLocationSourceManual());

        Address address = new Address(Locale.getDefault());
        address.setLatitude(50.447);
        address.setLongitude(30.523);
        controller.addSelectedLocation(address);
        // Selecting the address notifies once, with true, and this later device fix is not passed
        // on while the address is in use.
        deviceAt(50.42, 30.50);
        assertHeard(heard, 50.40, true, 50.41, false, 50.447, true);
        assertTrue(controller.isCurrentLocationSourceManual());
        assertEquals(50.447, controller.getActualLocation().getLatitude(), 1e-9);

        // Going back to the device passes on its latest fix, 50.42, flagged true.
        controller.useGPSLocation();
        assertHeard(heard, 50.40, true, 50.41, false, 50.447, true, 50.42, true);
        assertFalse(controller.isCurrentLocationSourceManual());
        assertEquals(50.42, controller.getActualLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withoutALocationTheTimeWaitsForTheDefaultWhichTheDeviceThenReplaces() throws Exception {
        // With no fix and no default, the actual location starts null and the time request stays
        // unanswered.
        assertNull(controller.getActualLocation());
        final AtomicReference<Calendar> time = new AtomicReference<Calendar>();
        controller.getTimeToMe("1001", new LatLng(50.459, 30.52416), ILocationController.MovingType.WALK, new ILocationController.TimeListener() {
            @Override
            public void onTimeWasCalculated(String storeId, Calendar arrival, ILocationController.MovingType movingType) {
                time.set(arrival);
            }
        });
        run(2000);
        assertNull(time.get());

        // The default position, 50.45 and 30.52416, answers the pending request and counts as a
        // non-manual source.
        controller.setDefaultLocation();
        waitUntil("the walking time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return time.get() != null;
            }
        });
        assertEquals(50.45, controller.getActualLocation().getLatitude(), 1e-9);
        assertEquals(30.52416, controller.getActualLocation().getLongitude(), 1e-9);
        assertFalse(controller.isCurrentLocationSourceManual());

        // A last known device fix then takes over getActualLocation with no further call to the
        // controller.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(50.40, 30.50));
        assertEquals(50.40, controller.getActualLocation().getLatitude(), 1e-9);
    }

    /**
     * Requests the time for store id 1001 and waits until the callback fills the reference.
     */
    private Calendar timeTo(LatLng store, ILocationController.MovingType by) throws Exception {
        final AtomicReference<Calendar> time = new AtomicReference<Calendar>();
        controller.getTimeToMe("1001", store, by, new ILocationController.TimeListener() {
            @Override
            public void onTimeWasCalculated(String storeId, Calendar arrival, ILocationController.MovingType movingType) {
                time.set(arrival);
            }
        });
        waitUntil("the travel time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return time.get() != null;
            }
        });
        return time.get();
    }

    /** A device fix, past the 2.5 s that the app's tracking asks between fixes. */
    private void deviceAt(double latitude, double longitude) {
        // Idles the main looper 3 s before delivering the fix, then idles again so the listener
        // runs before this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(manager).simulateLocation(fix(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs of latitude and the manual flag, in the order the listener heard them. */
    private static void assertHeard(List<Object[]> heard, Object... expected) {
        // There are two expected values per event, so the event count is half the array length.
        assertEquals(expected.length / 2, heard.size());
        for (int i = 0; i < heard.size(); i++) {
            // Latitudes are compared within 1e-9, and the flag is compared as a boxed Boolean with
            // equals.
            assertEquals((Double) expected[2 * i], ((Location) heard.get(i)[0]).getLatitude(), 1e-9);
            assertEquals(expected[2 * i + 1], heard.get(i)[1]);
        }
    }
}
