/*
 * Exercises drug search from the launcher on a phone at a fixed GPS position. Typing brings
 * suggestions, and picking one loads the best seller's stores in pages onto the map and into a
 * sortable list. The tests also cover the search field's error dialogs, the timed guide steps, the
 * toolbar's animation and a recreation. start() must run first: it grants location, fixes the
 * position and launches the app, and the helpers then reach the search fragment through
 * searchView(). Conditions are polled through waitUntil, textIs() and dialogShown(), while
 * waitWithClockStill() and heightsWithin() control the main looper's clock where timing matters.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.activities.SinglePharmacyActivity;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.widgets.EraseEditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/**
 * Drug search on a phone, from the launcher: suggestions, the chosen drug's stores on the map and in
 * the list, the search field's dialogs and the guide.
 */
public class SearchTest extends AppTest {

    /** Where the device is; the replacement server's stores lie around (50.45, 30.52). */
    static final double LATITUDE = 50.49;
    /**
     * distance() measures from this point, and the first store of the loaded list must be the
     * nearest to it.
     */
    static final double LONGITUDE = 30.47;

    @Test
    public void typedNameShowsTheBestSellersStoresOnTheMapAndInTheList() throws Exception {
        // Without a browser, the info button's ACTION_VIEW link would have no activity to resolve
        // to.
        installBrowser();
        final Activity activity = start();
        final View root = searchView(activity);
        final AutoCompleteTextView field = field(activity);
        // Robolectric's activity names no focused view unless told; Android names the search field.
        shadowOf(activity).setCurrentFocus(field);
        type(activity, "Пара");
        waitUntil("the suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return field.isPopupShowing() && field.getAdapter().getCount() > 0;
            }
        });
        // "Пара" yields exactly one suggestion, the bare drug name without form or maker.
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("Парацетамол", field.getAdapter().getItem(0).toString());
        final InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard must be up after typing before the suggestion is tapped.
        waitUntil("the keyboard", () -> shadowOf(keyboard).isSoftInputVisible());
        tapSuggestion(field, 0);

        // i101 sells best among the variants of Парацетамол; the field keeps the chosen name.
        waitUntil("the name panel", textIs(root, R.id.text_name, "Парацетамол, таблетки, 500 мг, блистер, 10шт., ФармаЛайн"));
        final View flip = root.findViewById(R.id.map_to_listContainer);
        // isShown() is true only if the toggle and all its ancestors are visible, so it doubles as
        // the sign that the results view is up.
        Callable<Boolean> toggleShown = new Callable<Boolean>() {
            public Boolean call() {
                return flip.isShown();
            }
        };
        waitUntil("the map/list toggle", toggleShown);
        assertEquals("Парацетамол", field.getText().toString());
        assertTrue(root.findViewById(R.id.text_input).isSelected());
        // Back while typing again ends the typing look and puts the chosen name back.
        field.requestFocus();
        run(500);
        assertFalse(flip.isShown());
        // BACK is sent as a down and an up through the pre-IME path, which is how a key press
        // reaches a view while the keyboard is open.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        waitUntil("the map/list toggle again", toggleShown);
        assertEquals("Парацетамол", field.getText().toString());
        // The info button is the EraseEditText's right image. It opens the drug's page with the
        // item id in the query.
        final View info = ((EraseEditText) root.findViewById(R.id.text_input)).getRightImage();
        waitUntil("the info button", new Callable<Boolean>() {
            public Boolean call() {
                return info.getVisibility() == View.VISIBLE;
            }
        });
        info.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://pharmacy.example/drug/paracetamol?item=i101", link.getDataString());

        // All 230 stores holding i101 come in three pages, the nearest to the device first.
        final List<DrugStoreMarker> stores = GeoApplication.getMainController().getStoreController().getCurrentMarkers();
        waitUntil("all pages", new Callable<Boolean>() {
            public Boolean call() {
                return stores.size() == 230;
            }
        });
        Set<String> ids = new HashSet<String>();
        for (DrugStoreMarker store : stores) {
            ids.add(store.getmId());
            // Each store is compared only with the first, not with its neighbour. The set of ids
            // then proves that the 230 entries hold no store twice.
            assertTrue(distance(stores.get(0)) <= distance(store));
        }
        assertEquals(230, ids.size());

        // map() gets the GoogleMap through getMapAsync, and pins are matched to stores by
        // coordinates.
        final GoogleMap map = map(root);
        waitUntil("a pin for every store", new Callable<Boolean>() {
            public Boolean call() {
                return pinned(map, stores) == 230;
            }
        });

        // The flip switches the ViewAnimator to the list page, where the adapter holds 20 of the
        // 230 stores.
        flip.performClick();
        ViewAnimator pages = (ViewAnimator) root.findViewById(R.id.container);
        assertEquals(R.id.listFragment, pages.getCurrentView().getId());
        final ListView list = (ListView) root.findViewById(R.id.list);
        assertEquals(20, list.getAdapter().getCount());
        waitUntil("the list sorted by time", new Callable<Boolean>() {
            public Boolean call() {
                return sortedByDistance(list.getAdapter());
            }
        });
        // Row travel times arrive after the rows themselves. The wait ends when the first row's
        // car time ends in minutes.
        waitUntil("the first row's travel times", new Callable<Boolean>() {
            public Boolean call() {
                View row = list.getChildAt(0);
                return row != null && text(row, R.id.carTrip).endsWith("мин");
            }
        });
        View row = list.getChildAt(0);
        DrugStoreMarker first = (DrugStoreMarker) list.getAdapter().getItem(0);
        // This is the same price format as the pharmacy page: %.2f with a comma, so 12.5 shows as
        // "12,50 грн".
        assertEquals(String.format(Locale.US, "%.2f", first.getmPrice()).replace('.', ',') + " грн", text(row, R.id.cost));
        assertTrue(text(row, R.id.medicineCount).endsWith("шт."));
        assertTrue(text(row, R.id.walkTrip).endsWith("мин"));

        // Each sort button reorders the 20 rows: price ascending, count descending, and time back
        // to distance order.
        root.findViewById(R.id.radio_price).performClick();
        for (int i = 1; i < 20; i++) {
            assertTrue(item(list, i - 1).getmPrice() <= item(list, i).getmPrice());
        }
        root.findViewById(R.id.radio_count).performClick();
        for (int i = 1; i < 20; i++) {
            assertTrue(item(list, i - 1).getmQuantity() >= item(list, i).getmQuantity());
        }
        root.findViewById(R.id.radio_time).performClick();
        assertTrue(sortedByDistance(list.getAdapter()));

        run(500);
        // Position 1 opens the pharmacy page for the second row, with the name panel's text as
        // FULL_NAME.
        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, SinglePharmacyActivity.class), page.getComponent());
        assertEquals(item(list, 1).getmId(), page.getStringExtra("SHOP_ID"));
        assertEquals(text(root, R.id.text_name), page.getStringExtra("FULL_NAME"));

        // A second flip returns to the map page.
        flip.performClick();
        assertEquals(R.id.mapFragment, pages.getCurrentView().getId());
    }

    @Test
    public void searchFieldTellsTooShortNothingFoundAndOfflineWithRetry() throws Exception {
        Activity activity = start();
        final AutoCompleteTextView field = field(activity);
        // "Па" has two characters, below the minimum of four, so Enter brings an alert with that
        // title instead of a search.
        type(activity, "Па");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Введите не менее 4 символов", shownTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // "Абвгд" is long enough but matches nothing, and choosing the dialog's no-results item
        // closes it.
        type(activity, "Абвгд");
        waitUntil("the no-results dialog", dialogShown("Ничего не найдено"));
        choose(ErrorDialogGenerator.NO_RESULTS_BUTTON_CODE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The device reports no active network and Wi-Fi disconnected through ConnectivityManager,
        // and the server refuses requests as well.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ReplacementServer.offline(true);
        try {
            type(activity, "Ибуп");
            waitUntil("the no-internet dialog", dialogShown("Нет подключения к интернету"));
        } finally {
            ReplacementServer.offline(false);
        }
        // The saved network info is restored before Retry is chosen, so the repeated request finds
        // a connection and the suggestions come.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        choose(ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE);
        waitUntil("the suggestions after the retry", new Callable<Boolean>() {
            public Boolean call() {
                return field.isPopupShowing() && field.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Ибупрофен", field.getAdapter().getItem(0).toString());
    }

    /**
     * Times count from start(). Guide 1 is hidden after run(8000), shown after a further
     * run(3000), and showing it records STEP_1. After a pick, step 2 comes between 14 and 16 s
     * with the pin text. After Next, the same overlay shows step 3 between 19 and 21 s later, with
     * the filter text visible and the pin text INVISIBLE. A new launch followed by run(40000)
     * shows neither overlay.
     */
    @Test
    public void guideStepsShowOnceAfterTheirDelays() throws Exception {
        Activity activity = start();
        View root = searchView(activity);
        ISettingsManager settings = GeoApplication.getMainController().getSettingsController();
        run(8000);
        assertEquals(View.GONE, root.findViewById(R.id.mainGuide1Content).getVisibility());
        run(3000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainGuide1Content).getVisibility());
        assertTrue(settings.isUserSawGuide(ISettingsManager.STEP_1));
        root.findViewById(R.id.next).performClick();
        assertFalse(root.findViewById(R.id.mainGuide1Content).isShown());

        pick(activity, "Пара", 0);
        run(14000);
        assertEquals(View.GONE, root.findViewById(R.id.mainGuide2Content).getVisibility());
        run(2000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainGuide2Content).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pinText).getVisibility());
        assertTrue(settings.isUserSawGuide(ISettingsManager.STEP_2));
        root.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.mainGuide2Content).getVisibility());

        run(19000);
        assertEquals(View.GONE, root.findViewById(R.id.mainGuide2Content).getVisibility());
        run(2000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainGuide2Content).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.filterText).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.pinText).getVisibility());
        assertTrue(settings.isUserSawGuide(ISettingsManager.STEP_3));
        root.findViewById(R.id.help_close_btn).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.mainGuide2Content).getVisibility());

        Activity again = launch().get();
        run(40000);
        View secondRoot = searchView(again);
        assertFalse(secondRoot.findViewById(R.id.mainGuide1Content).isShown());
        assertFalse(secondRoot.findViewById(R.id.mainGuide2Content).isShown());
    }

    /**
     * Opening a store from a pin must mark STEP_2 as seen, so after run(20000) the pin guide stays
     * hidden.
     */
    @Test
    public void openingAPharmacyFromTheMapEndsTheGuideOfThePins() throws Exception {
        Activity activity = start();
        View root = searchView(activity);
        pick(activity, "Пара", 0);
        final GoogleMap map = map(root);
        // The guide's timers wait on the main looper's clock, which stands still meanwhile.
        waitWithClockStill("a pin opened as a popup", new Callable<Boolean>() {
            public Boolean call() {
                return !MapSelectionTest.popups(map).isEmpty();
            }
        });
        // The tap lands on the detector view 5 px above the popup's anchor in screen pixels; a
        // down and an up 50 ms apart form a tap.
        Point base = map.getProjection().toScreenLocation(MapSelectionTest.popups(map).get(0).getPosition());
        View detector = root.findViewById(R.id.detector);
        long now = SystemClock.uptimeMillis();
        detector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, base.x, base.y - 5, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, base.x, base.y - 5, 0));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, SinglePharmacyActivity.class), page.getComponent());
        assertEquals("i101", page.getStringExtra("DRUG_ID"));

        run(20000);
        assertTrue(GeoApplication.getMainController().getSettingsController().isUserSawGuide(ISettingsManager.STEP_2));
        assertEquals(View.GONE, root.findViewById(R.id.mainGuide2Content).getVisibility());
    }

    @Test
    public void toolbarKeepsItsHeightsAndTheChosenDrugOutlivesAResumeAndARecreation() throws Exception {
        MapSelectionTest.guidesSeen();
        ActivityController<Activity> controller = launch();
        run(500);
        View toolbar = searchView(controller.get()).findViewById(R.id.toolbar_container);
        Resources res = toolbar.getResources();
        int low = res.getDimensionPixelSize(R.dimen.navbar_height);
        int high = res.getDimensionPixelSize(R.dimen.toolbar_max_height);
        // Focus folds the toolbar down to its low height and leaving the field unfolds it again, frame by frame.
        field(controller.get()).requestFocus();
        // heightsWithin checks that every frame stays within [low, high] and returns where the
        // height ended: low after focus, high after the focus is cleared.
        assertEquals(low, heightsWithin(toolbar, low, high));
        field(controller.get()).clearFocus();
        assertEquals(high, heightsWithin(toolbar, low, high));

        pick(controller.get(), "Пара", 0);
        final List<DrugStoreMarker> stores = GeoApplication.getMainController().getStoreController().getCurrentMarkers();
        waitUntil("all pages", new Callable<Boolean>() {
            public Boolean call() {
                return stores.size() == 230;
            }
        });
        // The store controller's private listener list is read by reflection. Its size before and
        // after recreate must match, so the new screen adds as many listeners as the old one
        // removed.
        List<?> listeners = ReflectionHelpers.getField(GeoApplication.getMainController().getStoreController(), "mStoreListeners");
        int listening = listeners.size();
        String name = text(searchView(controller.get()), R.id.text_name);
        // Coming back from another screen does not play the intro again.
        Animation intro = toolbar.getAnimation();
        controller.pause().resume();
        assertSame(intro, toolbar.getAnimation());

        // Made again, as after a change of settings: the list belongs to the new window, the chosen drug's
        // stores are asked for again under its name, and nothing of the old screen still listens for stores.
        controller.recreate();
        run(500);
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        // The recreated list's adapter must hold the new activity as its context.
        assertSame(controller.get(), ((ArrayAdapter<?>) list.getAdapter()).getContext());
        waitUntil("the chosen drug's name on the new screen", textIs(searchView(controller.get()), R.id.text_name, name));
        assertEquals(listening, listeners.size());
    }

    /**
     * Lets 600 ms pass, failing if the view's height leaves [low, high] at some frame; returns the last height.
     * Meanwhile frames come only as the looper's clock reaches them, not all at once as Robolectric runs them.
     */
    static int heightsWithin(View view, int low, int high) {
        int height = view.getLayoutParams().height;
        // While paused, the choreographer delivers frames only as the looper's clock passes them,
        // so each 16 ms idle exposes one frame's height.
        ShadowChoreographer.setPaused(true);
        try {
            // t runs 0, 16, ..., 592, which is 38 steps of 16 ms, 608 ms in all. Each step asserts
            // the range, and the finally block unpauses the choreographer even when an assertion
            // fails.
            for (int t = 0; t < 600; t += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                height = view.getLayoutParams().height;
                assertTrue(height + " px", height >= low && height <= high);
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        return height;
    }

    /** Puts the device at (LATITUDE, LONGITUDE) and starts the app from the launcher. */
    static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are granted before launch, so the app can read the simulated
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // launch() is followed by run(500) before the activity is returned.
        Activity activity = launch().get();
        run(500);
        return activity;
    }

    /** A browser for http links. */
    static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a browser activity for ACTION_VIEW http links in the default and browsable
        // categories, so the info button's link resolves to it.
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, filter);
    }

    static View searchView(Activity activity) {
        // The search screen is the fragment in contentFrame, and its view is the root the other
        // helpers search.
        return activity.getFragmentManager().findFragmentById(R.id.contentFrame).getView();
    }

    static AutoCompleteTextView field(Activity activity) {
        // The EraseEditText wraps the AutoCompleteTextView that takes the text and shows the
        // suggestions.
        return ((EraseEditText) searchView(activity).findViewById(R.id.text_input)).getEditText();
    }

    static void type(Activity activity, String text) {
        AutoCompleteTextView field = field(activity);
        // Focus comes before the text, as it does when a user types.
        field.requestFocus();
        field.setText(text);
    }

    /** Types the text, picks the suggestion at the position and waits for its name panel. */
    static void pick(Activity activity, String text, int position) throws Exception {
        type(activity, text);
        tapSuggestion(field(activity), position);
        // The wait ends on any non-empty name panel, not on a particular name.
        final TextView name = (TextView) searchView(activity).findViewById(R.id.text_name);
        waitUntil("the name panel", new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().length() > 0;
            }
        });
    }

    static GoogleMap map(View root) {
        // A one-element array lets the anonymous callback hand the map out. Idling the main looper
        // delivers the callback, and if it has not come by then the method returns null.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** How many of the stores have a pin of their own on the map. */
    static int pinned(GoogleMap map, List<DrugStoreMarker> stores) {
        Set<String> pins = new HashSet<String>();
        for (Marker marker : map.getMarkers()) {
            // Pins are keyed as "lat,lon" strings built from the doubles, so a store counts only
            // when its coordinates equal a pin's exactly. Stores at the same point all count
            // against one pin.
            pins.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        int count = 0;
        // Iterates over a copy, so the loop sees a fixed snapshot of the store list.
        for (DrugStoreMarker store : new ArrayList<DrugStoreMarker>(stores)) {
            if (pins.contains(store.getmLat() + "," + store.getmLon())) {
                count++;
            }
        }
        return count;
    }

    /** Like waitUntil, but runs only what is due on the main looper, whose clock stays where it is. */
    static void waitWithClockStill(String what, Callable<Boolean> condition) throws Exception {
        // The wait gives up after 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idle() runs only tasks already due and leaves the clock where it is. The 20 ms sleep
            // lets work on other threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static float distance(DrugStoreMarker store) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(LATITUDE, LONGITUDE, store.getmLat(), store.getmLon(), result);
        return result[0];
    }

    static boolean sortedByDistance(ListAdapter adapter) {
        // Only adjacent pairs are compared, so an empty or one-item adapter counts as sorted.
        for (int i = 1; i < adapter.getCount(); i++) {
            if (distance((DrugStoreMarker) adapter.getItem(i - 1)) > distance((DrugStoreMarker) adapter.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    static DrugStoreMarker item(ListView list, int position) {
        return (DrugStoreMarker) list.getAdapter().getItem(position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Callable<Boolean> textIs(final View root, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(root, id));
            }
        };
    }

    static String shownTitle() {
        // Fails if no dialog has been shown or if the latest one is closed. The title is read
        // through the AlertDialog's shadow.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    static Callable<Boolean> dialogShown(final String title) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Returns false rather than failing while no matching dialog is up, so the
                // condition can be polled.
                return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
            }
        };
    }

    /** Taps the item of the list dialog now shown. */
    static void choose(int position) {
        // The latest dialog is a list AlertDialog, and ErrorDialogGenerator's button codes are
        // used as item positions in it.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(position);
    }
}
