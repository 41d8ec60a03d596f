/*
 * Robolectric test of the drug search on the map. With a device fix set, it types a drug name and
 * takes the first suggestion, and 230 stores load. The three nearest get rendered popups with
 * driving times, and the car button switches these to walking times. Tapping the front popup
 * starts SinglePharmacyActivity with that store's id, price and count. The fragment's
 * selected-marker map is read by reflection and polled alongside the GoogleMap's markers. The
 * package-visible helpers guidesSeen, chooseDrug, map and popups are also called from
 * LocationTest.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.activities.SinglePharmacyActivity;
import com.pelremex.geoapteka.ui.fragments.MapChildFragment;
import com.pelremex.geoapteka.ui.widgets.EraseEditText;
import com.pelremex.geoapteka.ui.widgets.StoreClusterItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MapSelectionTest extends AppTest {


    @Test
    public void nearestStoresShowPopupsWithTimesAndOpenThePharmacy() throws Exception {
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.44);
        here.setLongitude(30.51);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        guidesSeen();
        final Activity activity = launch().get();
        run(1000);
        chooseDrug(activity, "Пара");
        // The fragment's live map, so every wait below sees updates to it without fetching it
        // again.
        final Map<StoreClusterItem, DrugStoreMarker> selected = selection(activity);
        final GoogleMap map = map(activity);
        waitUntil("three popups with driving times", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once exactly three popups exist and every selected item shows digits plus
                // " мин", e.g. "7 мин".
                return popups(map).size() == 3 && timesMatch(selected, "\\d+ мин");
            }
        });

        assertEquals(230, GeoApplication.getMainController().getStoreController().getCurrentMarkers().size());
        // Popup positions must equal, as a set, the three stores nearest the fix, so drawing order
        // does not matter.
        assertEquals(nearest(here, 3), positions(popups(map)));

        // btnCar switches the travel mode; afterwards the times must follow the walking model
        // below.
        activity.findViewById(R.id.btnCar).performClick();
        waitUntil("walking times", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (selected) {
                    for (Map.Entry<StoreClusterItem, DrugStoreMarker> e : selected.entrySet()) {
                        // 5 km/h over a way a quarter longer than the straight line.
                        long walk = (long) (distance(here, e.getValue()) * 1.25f / (5000f / 3600f) * 1000);
                        if (!(TimeUnit.MILLISECONDS.toMinutes(walk) + " мин").equals(e.getKey().getTextDistance())) {
                            return false;
                        }
                    }
                    // An entry that didn't match has already returned false, and the size check
                    // makes an empty or partial map fail too.
                    return selected.size() == 3;
                }
            }
        });
        // The popup last drawn shows the price and count of a selected store.
        View popup = activity.findViewById(R.id.popup_layout);
        // Lookup by id finds one popup layout only, so its text is checked against the set of all
        // three selected offers rather than a particular store.
        String shown = ((TextView) popup.findViewById(R.id.price_text)).getText() + " / " + ((TextView) popup.findViewById(R.id.count_text)).getText();
        Set<String> offers = new HashSet<String>();
        for (DrugStoreMarker s : selected.values()) {
            // Builds the text the popup should show: price with two decimals and a comma, and
            // quantity below 1 as "< 1", else truncated to an int. Price 12.5 with count 0.5 gives
            // "12,50 грн / < 1 шт.".
            offers.add(String.format("%.2f", s.getmPrice()).replace('.', ',') + " грн / " + (s.getmQuantity() < 1 ? "< 1" : (int) s.getmQuantity()) + " шт.");
        }
        assertTrue(shown + " not in " + offers, offers.contains(shown));

        // The popup drawn in front (lowest on the screen) takes a tap just above its base.
        MapView mapView = (MapView) activity.findViewById(R.id.map);
        StoreClusterItem front = null;
        Point base = null;
        for (StoreClusterItem item : selected.keySet()) {
            Point p = map.getProjection().toScreenLocation(item.getPosition());
            // Keeps the item with the largest projected y; on a tie the first one seen stays, as
            // the comparison is strict.
            if (base == null || p.y > base.y) {
                front = item;
                base = p;
            }
        }
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        // Projected point plus the MapView's window offset gives window coordinates; 3 px up lands
        // inside the popup just above its base.
        tap(activity, at[0] + base.x, at[1] + base.y - 3);
        run(500);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        DrugStoreMarker store = selected.get(front);
        // The tap must have started the pharmacy page for exactly the front store, checked through
        // its id, price and count extras.
        assertEquals(SinglePharmacyActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(store.getmId(), opened.getStringExtra("SHOP_ID"));
        assertEquals(store.getmPrice(), opened.getFloatExtra("MEDICINE_COST", 0), 0);
        assertEquals(store.getmQuantity(), opened.getFloatExtra("MEDICINE_COUNT", 0), 0);
    }

    /** A returning user: the help overlays that cover the map were seen before. */
    static void guidesSeen() {
        for (int step : new int[]{ISettingsManager.STEP_1, ISettingsManager.STEP_2, ISettingsManager.STEP_3}) {
            GeoApplication.getMainController().getSettingsController().userSawByStepGuide(step, true);
        }
    }

    static void chooseDrug(Activity activity, String typed) throws Exception {
        // The drug field is an EraseEditText; text goes to its inner AutoCompleteTextView, whose
        // suggestion list tapSuggestion then picks from.
        final AutoCompleteTextView edit = ((EraseEditText) activity.findViewById(R.id.text_input)).getEditText();
        edit.requestFocus();
        run(200);
        edit.setText(typed);
        tapSuggestion(edit, 0);
    }

    /** Positions of the loaded stores nearest to the point. */
    private static Set<LatLng> nearest(final Location here, int count) {
        // Copied before sorting so the controller's own order is untouched; subList fails if fewer
        // than count stores are loaded.
        List<DrugStoreMarker> loaded = new ArrayList<DrugStoreMarker>(GeoApplication.getMainController().getStoreController().getCurrentMarkers());
        Collections.sort(loaded, new Comparator<DrugStoreMarker>() {
            @Override
            public int compare(DrugStoreMarker a, DrugStoreMarker b) {
                return Float.compare(distance(here, a), distance(here, b));
            }
        });
        // A set, to compare with positions(popups) regardless of order; LatLng values built from
        // the same doubles compare equal.
        Set<LatLng> result = new HashSet<LatLng>();
        for (DrugStoreMarker store : loaded.subList(0, count)) {
            result.add(new LatLng(store.getmLat(), store.getmLon()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Map<StoreClusterItem, DrugStoreMarker> selection(Activity activity) throws Exception {
        Fragment mapFragment = activity.getFragmentManager().findFragmentById(R.id.mapFragment);
        // Read by reflection because the field is private; field.get hands back the fragment's own
        // map object, not a copy.
        Field field = MapChildFragment.class.getDeclaredField("mSelectedMarkers");
        field.setAccessible(true);
        return (Map<StoreClusterItem, DrugStoreMarker>) field.get(mapFragment);
    }

    static GoogleMap map(Activity activity) throws Exception {
        // One-element array, so the anonymous callback can hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // 100 ms lets the async callback run; if it has not run, null is returned.
        run(100);
        return map[0];
    }

    /** Markers drawn with a rendered popup rather than a plain pin. */
    static List<Marker> popups(GoogleMap map) {
        List<Marker> result = new ArrayList<Marker>();
        for (Marker m : map.getMarkers()) {
            // A non-null bitmap on the icon is what counts as a rendered popup here.
            if (m.getIcon() != null && m.getIcon().getBitmap() != null) {
                result.add(m);
            }
        }
        return result;
    }

    static Set<LatLng> positions(List<Marker> markers) {
        Set<LatLng> result = new HashSet<LatLng>();
        for (Marker m : markers) {
            result.add(m.getPosition());
        }
        return result;
    }

    private static boolean timesMatch(Map<StoreClusterItem, DrugStoreMarker> selected, String pattern) {
        synchronized (selected) {
            for (StoreClusterItem item : selected.keySet()) {
                // A null text counts as not ready yet.
                if (item.getTextDistance() == null || !item.getTextDistance().matches(pattern)) {
                    return false;
                }
            }
            // An empty selection returns false, so the wait cannot pass before any store is
            // chosen.
            return !selected.isEmpty();
        }
    }

    static float distance(Location from, DrugStoreMarker store) {
        // The provider string is only a label; distanceTo gives metres.
        Location to = new Location("store");
        to.setLatitude(store.getmLat());
        to.setLongitude(store.getmLon());
        return from.distanceTo(to);
    }

    static void tap(Activity activity, float x, float y) {
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up follows 50 ms later at the same point, a tap
        // with no movement.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Dispatched to the decor view so normal hit-testing routes it to whatever view lies at
        // that point, the map here.
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        // Recycled after dispatch, returning the events to the MotionEvent pool.
        down.recycle();
        up.recycle();
    }
}
