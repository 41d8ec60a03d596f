package com.pelremex.geoapteka;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.pelremex.geoapteka.data.database.DBHelper;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.fragments.PhoneSearchDrugFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneStoreListChildFragment;
import com.pelremex.geoapteka.ui.fragments.TabletMapFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/**
 * Base of the app's tests: the server replacements run, and the app starts as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServers() {
        ReplacementServer.start();
    }

    /**
     * Each test is a new start of the app: Robolectric keeps one class loader for the run, so the
     * state that the app keeps in static fields for the life of its process is dropped here. The
     * device has a touchscreen, so its windows are in touch mode.
     */
    @Before
    public void startAsANewProcess() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        for (String name : new String[]{"mAdPath", "mSearchText", "mDrugId", "link", "selectedItem"}) {
            ReflectionHelpers.setStaticField(PhoneSearchDrugFragment.class, name, null);
        }
        ReflectionHelpers.setStaticField(PhoneSearchDrugFragment.class, "alreadyAnimated", false);
        ReflectionHelpers.setStaticField(PhoneStoreListChildFragment.class, "mMarkers", new ArrayList<DrugStoreMarker>());
        ReflectionHelpers.setStaticField(PhoneStoreListChildFragment.class, "mDrugId", null);
        for (String name : new String[]{"adPath", "drugId", "link", "searchText", "selectedItem"}) {
            ReflectionHelpers.setStaticField(TabletMapFragment.class, name, null);
        }
        for (String name : new String[]{"mNoInternet", "mSlowInternet", "mNoResult", "mShortSearch"}) {
            ReflectionHelpers.setStaticField(ErrorDialogGenerator.class, name, null);
        }
    }

    /**
     * What the app's threads still hand to the main looper lands in this test, not in the next one:
     * the looper runs until it has had nothing to do for a second (at most 15 s). Then the windows
     * close, so that work arriving later still finds its views without the window and the canvas
     * that Robolectric drops between tests; the network comes back and the database is closed, as
     * at the end of the app's process.
     */
    @After
    public void endOfProcess() throws Exception {
        long now = System.currentTimeMillis();
        long quiet = now + 1000;
        long last = now + 15000;
        while (now < quiet && now < last) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(20);
            now = System.currentTimeMillis();
        }
        // Closing a window can close the popups above it too, so the list is read again each time.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (List<View> open = windows.getWindowViews(); !open.isEmpty(); open = windows.getWindowViews()) {
            windows.removeView(open.get(open.size() - 1), true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ReplacementServer.offline(false);
        DBHelper.releaseHelper();
    }

    /** Starts the activity that the manifest names as the launcher, with the launcher's intent. */
    @SuppressWarnings("unchecked")
    protected static ActivityController<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, info.activityInfo.name);
        Class<Activity> launcher = (Class<Activity>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Lets the main looper and the app's threads run until the condition holds, for at most 20 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the field's drop-down, then taps the row at the position, as a finger does. */
    protected static void tapSuggestion(AutoCompleteTextView field, int position) throws Exception {
        final ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        waitUntil("the suggestions", () -> popup.isShowing() && popup.getListView().getChildCount() > position);
        ListView rows = popup.getListView();
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
    }

    /** Fails if a request or reply that Retrofit wrote to the device log holds any of the texts. */
    protected static void assertNotLogged(String... texts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            for (String text : texts) {
                assertFalse(item.msg, item.msg.contains(text));
            }
        }
    }

    /** The text of the TextView with the id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at the point, taken now. */
    protected static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Lets the main looper and the app's threads run for the given time of the looper's clock. */
    protected static void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
