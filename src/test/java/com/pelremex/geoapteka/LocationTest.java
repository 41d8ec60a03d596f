/*
 * Robolectric tests of where the map screen puts its camera and the user pin. That can be the
 * device's GPS fix, an address picked in the search dialog, or a fallback point when no location
 * is known; one test also covers the store reload when the chosen point moves far. The
 * DeviceGeocoder shadow, registered through @Config, answers address searches offline with one
 * fixed street. Tests seed or simulate fixes on the shadowed LocationManager, launch the app and
 * let time pass with run. They then click the pin and current-location buttons and check positions
 * through userPin and assertAt.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.dialogs.SearchDialog;
import com.pelremex.geoapteka.ui.fragments.MapBaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest extends AppTest {

    /** Where the device's geocoder puts "Крещатик". */
    static final LatLng KHRESHCHATYK = new LatLng(50.4470, 30.5230);

    /**
     * The device's geocoder, knowing one street. Robolectric's own geocoder answers only the
     * listener form of getFromLocationName (API 33), and the app calls the blocking form.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Returning true lets any code that checks Geocoder.isPresent go on to the blocking search
         * below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            // Matches a substring case-insensitively, lowered with Locale.ROOT, so "ул. КРЕЩАТИК
            // 22" yields the one address; any other name yields an empty list, not null, and
            // maxResults is ignored.
            if (name.toLowerCase(Locale.ROOT).contains("крещатик")) {
                Address a = new Address(Locale.getDefault());
                a.setCountryName("Украина");
                a.setLocality("Киев");
                a.setThoroughfare("улица Крещатик");
                // Coordinates come from KHRESHCHATYK, so the camera and pin checks compare against
                // the same constant.
                a.setLatitude(KHRESHCHATYK.latitude);
                a.setLongitude(KHRESHCHATYK.longitude);
                found.add(a);
            }
            return found;
        }
    }


    @Test
    public void mapFollowsTheDeviceThenAnAddressThenTheDeviceAgain() throws Exception {
        // Trace: the last known fix sets camera and pin at launch, and a new fix moves the pin.
        // Choosing the address moves both and selects the pin button, and a later fix is then
        // ignored. Current location jumps to that later fix, so fixes keep being recorded while
        // the address is in use.
        LocationManager lm = locationManager();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(50.4430, 30.5200));
        MapSelectionTest.guidesSeen();
        final Activity activity = launch().get();
        final GoogleMap map = MapSelectionTest.map(activity);
        run(3000);
        assertAt(new LatLng(50.4430, 30.5200), map.getCameraPosition().target);
        assertAt(new LatLng(50.4430, 30.5200), userPin(map));

        shadowOf(lm).simulateLocation(fix(50.4450, 30.5180));
        run(500);
        assertAt(new LatLng(50.4450, 30.5180), userPin(map));

        activity.findViewById(R.id.pin).performClick();
        chooseAddress("Крещатик");
        run(500);
        assertAt(KHRESHCHATYK, map.getCameraPosition().target);
        assertAt(KHRESHCHATYK, userPin(map));
        assertTrue(activity.findViewById(R.id.pin).isSelected());
        assertFalse(activity.findViewById(R.id.currentLocation).isSelected());

        // While the address is chosen the device's moves are not followed (this one comes past the
        // 2.5 s and 150 m that the tracking asks between fixes).
        run(3000);
        // About 263 m from the fix at 50.4450, 30.5180 (0.002° north ≈ 222 m, 0.002° west ≈ 142 m
        // at this latitude), so it would be taken if the device were still being followed.
        shadowOf(lm).simulateLocation(fix(50.4470, 30.5160));
        run(500);
        assertAt(KHRESHCHATYK, userPin(map));

        activity.findViewById(R.id.currentLocation).performClick();
        run(500);
        // The camera goes to the fix delivered while the address was chosen, so that fix was kept
        // even though the pin ignored it.
        assertAt(new LatLng(50.4470, 30.5160), map.getCameraPosition().target);
        assertAt(new LatLng(50.4470, 30.5160), userPin(map));
        assertTrue(activity.findViewById(R.id.currentLocation).isSelected());
        assertFalse(activity.findViewById(R.id.pin).isSelected());
    }

    @Test
    public void withoutAnyLocationTheDialogOpensAndTheDefaultIsUsed() throws Exception {
        MapSelectionTest.guidesSeen();
        final Activity activity = launch().get();
        final GoogleMap map = MapSelectionTest.map(activity);
        // Checks for null before isShowing, since no alert dialog may exist yet when polling
        // starts.
        waitUntil("the location dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        run(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Где вы находитесь?", shadowOf(dialog).getTitle().toString());
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // With no fix at all, camera and pin sit on the fallback 50.45, 30.52416 while the dialog
        // is still open.
        assertAt(new LatLng(50.45, 30.52416), map.getCameraPosition().target);
        assertAt(new LatLng(50.45, 30.52416), userPin(map));

        // The manual search item opens the SearchDialog that chooseAddress drives; picking an
        // address there also dismisses this dialog.
        shadowOf(dialog).clickOnItem(MapBaseFragment.OPEN_MANUAL_SEARCH_DIALOG_ID);
        chooseAddress("Крещатик");
        run(500);
        assertFalse(dialog.isShowing());
        assertAt(KHRESHCHATYK, map.getCameraPosition().target);
        assertTrue(activity.findViewById(R.id.pin).isSelected());
    }

    @Test
    public void storesReloadWhenTheLocationMovesOverAKilometre() throws Exception {
        // The device point lies about 5.5 km south-west of KHRESHCHATYK (0.047° latitude ≈ 5.2 km,
        // 0.023° longitude ≈ 1.6 km), well over the kilometre in the test name.
        final Location here = fix(50.4000, 30.5000);
        LocationManager lm = locationManager();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapSelectionTest.guidesSeen();
        final Activity activity = launch().get();
        shadowOf(lm).simulateLocation(here);
        run(1000);
        MapSelectionTest.chooseDrug(activity, "Пара");
        final GoogleMap map = MapSelectionTest.map(activity);
        // The list is fetched once and both waits read this same object, so they only pass if the
        // store controller refills it in place rather than handing out a new list.
        final List<DrugStoreMarker> loaded = GeoApplication.getMainController().getStoreController().getCurrentMarkers();
        waitUntil("all stores, the first near the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 230 is the store count MapSelectionTest also asserts for this search; the first
                // entry must lie nearer the device than the address.
                return loaded.size() == 230 && nearerToTheDevice(here, loaded.get(0).getmLat(), loaded.get(0).getmLon());
            }
        });

        activity.findViewById(R.id.pin).performClick();
        chooseAddress("Крещатик");
        waitUntil("stores and popups near the address", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Marker> popups = MapSelectionTest.popups(map);
                for (Marker m : popups) {
                    // A popup still nearer the device than the address belongs to the old
                    // selection, so keep waiting.
                    if (nearerToTheDevice(here, m.getPosition().latitude, m.getPosition().longitude)) {
                        return false;
                    }
                }
                // loaded.size() > 0 guards get(0) for moments when the list is empty.
                return popups.size() == 3 && loaded.size() > 0 && !nearerToTheDevice(here, loaded.get(0).getmLat(), loaded.get(0).getmLon());
            }
        });
    }

    /**
     * True when the point is nearer the device fix than KHRESHCHATYK. A store at the address
     * itself gives about 5.5 km against 0 m and so returns false, and equal distances also count
     * as not nearer.
     */
    private static boolean nearerToTheDevice(Location device, double latitude, double longitude) {
        Location store = fix(latitude, longitude);
        return device.distanceTo(store) < fix(KHRESHCHATYK.latitude, KHRESHCHATYK.longitude).distanceTo(store);
    }

    /** Types into the address dialog and picks the first address it finds. */
    private static void chooseAddress(String typed) throws Exception {
        run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's toString becomes the failure message, showing what opened instead of a
        // SearchDialog.
        assertTrue(String.valueOf(dialog), dialog instanceof SearchDialog && dialog.isShowing());
        final ListView list = (ListView) dialog.findViewById(R.id.list);
        ((EditText) dialog.findViewById(R.id.autoComplete)).setText(typed);
        // The list fills only after the text is set, so wait for it to be visible with at least
        // one entry before clicking.
        waitUntil("addresses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // Row 0 is the single address DeviceGeocoder returns for the street.
        shadowOf(list).performItemClick(0);
        assertFalse(dialog.isShowing());
    }


    /**
     * Finds the user pin by its icon resource among all markers. It returns null when none is
     * drawn, which assertAt turns into a failed assertNotNull.
     */
    static LatLng userPin(GoogleMap map) {
        for (Marker m : map.getMarkers()) {
            if (m.getIcon() != null && m.getIcon().getResourceId() == R.drawable.user_pin) {
                return m.getPosition();
            }
        }
        return null;
    }

    /**
     * Compares degrees with a 1e-6 tolerance, about 0.1 m, so only coordinates that practically
     * coincide pass.
     */
    static void assertAt(LatLng expected, LatLng actual) {
        assertNotNull(actual);
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }
}
