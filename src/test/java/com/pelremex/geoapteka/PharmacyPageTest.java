/*
 * Opens the single-pharmacy screen with the extras the map and the list put, and checks what it
 * shows and what it starts: store details, phones, logo, travel times, the map pin, the dial and
 * route intents and the hand-off to ordering. Each test picks a store from the replacement
 * server's nearest-stores answer and its shop info, both fetched over HTTP by get(), so the
 * expected values come from the data the app itself loads. open() builds the activity and waits
 * until the loader hides. The @Before method sets the user's location and installs a dialer and a
 * maps app before every test.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;
import com.pelremex.geoapteka.ui.activities.SinglePharmacyActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/**
 * The pharmacy page, started with the extras the map and the list put.
 */
public class PharmacyPageTest extends AppTest {

    /**
     * This is the drug name passed as the FULL_NAME extra. The page shows it as the information
     * line and hands it on unchanged to the order screen.
     */
    private static final String FULL_NAME = "Парацетамол таблетки 500 мг №10";
    /**
     * The selected location is the route's start point. It matches the coordinates in the
     * nearest-stores path that markers() requests.
     */
    private static final double USER_LAT = 50.45;
    private static final double USER_LON = 30.52;

    @Before
    public void knownLocationAndApps() {
        GeoApplication.getMainController().getSettingsController().setSelectedLocation(USER_LAT, USER_LON);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Without a handler for ACTION_DIAL with tel, and for ACTION_VIEW with http, those intents
        // would resolve to no activity; the two stub apps give each of them a target.
        installApp(pm, new ComponentName("com.example.dialer", "com.example.dialer.Dial"), Intent.ACTION_DIAL, "tel");
        installApp(pm, new ComponentName("com.example.maps", "com.example.maps.Route"), Intent.ACTION_VIEW, "http");
    }


    @Test
    public void pageShowsTheStoreDialsRoutesAndOrders() throws Exception {
        DrugStoreMarker shop = marker("1001");
        PharmacyInfoResponse info = shopInfo("1001");
        ActivityController<SinglePharmacyActivity> controller = open(shop);
        SinglePharmacyActivity activity = controller.get();

        assertEquals(info.getMark(), text(activity, R.id.title));
        assertEquals(info.getCity() + ", " + info.getStreet(), text(activity, R.id.address));
        assertEquals(info.getMode(), text(activity, R.id.tableSheet));
        assertEquals(FULL_NAME, text(activity, R.id.information));
        // The price is formatted with %.2f under Locale.US and the dot is then turned into a
        // comma, so 12.5 shows as "12,50 грн".
        assertEquals(String.format(Locale.US, "%.2f", shop.getmPrice()).replace('.', ',') + " грн", text(activity, R.id.cost));
        // The quantity is cut to an int, so 3.7 would show as "3 шт.".
        assertEquals((int) shop.getmQuantity() + " шт.", text(activity, R.id.count));
        // updt is in seconds, and the integer division truncates: 7300 s since the update gives 2
        // hours. The regex accepts all three Russian plural forms of "hour".
        long hours = (System.currentTimeMillis() / 1000 - info.getUpdt()) / 3600;
        assertTrue(text(activity, R.id.updateTime), text(activity, R.id.updateTime).matches("Обновлено " + hours + " (час|часа|часов) назад"));
        assertEquals(View.GONE, activity.findViewById(R.id.contentFrame).findViewById(R.id.noInternetView).getVisibility());

        LinearLayout phones = (LinearLayout) activity.findViewById(R.id.phoneList);
        // There are two phone rows, the contact phone first and then the sales phone, each
        // formatted as shownPhone gives it.
        assertEquals(2, phones.getChildCount());
        assertEquals(shownPhone(info.getPhoneCont()), ((TextView) phones.getChildAt(0)).getText().toString());
        assertEquals(shownPhone(info.getPhoneSale()), ((TextView) phones.getChildAt(1)).getText().toString());

        final ImageView logo = (ImageView) activity.findViewById(R.id.image);
        // The logo arrives asynchronously. The wait keeps going on any drawable that is not a
        // bitmap 32 px wide.
        waitUntil("the logo from the server", new Callable<Boolean>() {
            public Boolean call() {
                Drawable d = logo.getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 32;
            }
        });
        final TextView car = (TextView) activity.findViewById(R.id.carTrip);
        final TextView walk = (TextView) activity.findViewById(R.id.walkTrip);
        waitUntil("car and walk times", new Callable<Boolean>() {
            public Boolean call() {
                return car.getVisibility() == View.VISIBLE && walk.getVisibility() == View.VISIBLE;
            }
        });
        // Each travel time is either whole minutes or more than some number of hours, for example
        // "12 мин" or "> 2 часов".
        String time = "\\d+ мин|> \\d+ (часа|часов)";
        assertTrue(car.getText().toString(), car.getText().toString().matches(time));
        assertTrue(walk.getText().toString(), walk.getText().toString().matches(time));

        // The page's map holds exactly one pin, at the store, with the camera centred on it at
        // zoom 14.5.
        GoogleMap map = MapSelectionTest.map(activity);
        List<Marker> pins = map.getMarkers();
        assertEquals(1, pins.size());
        assertEquals(new LatLng(shop.getmLat(), shop.getmLon()), pins.get(0).getPosition());
        assertEquals(R.drawable.pin, pins.get(0).getIcon().getResourceId());
        assertEquals(new LatLng(shop.getmLat(), shop.getmLon()), map.getCameraPosition().target);
        assertEquals(14.5f, map.getCameraPosition().zoom, 0.001f);

        // Tapping the first phone row starts a dial intent whose tel: number is the formatted
        // contact phone.
        phones.getChildAt(0).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(shownPhone(info.getPhoneCont()), dial.getData().getSchemeSpecificPart());
        // Pausing and resuming brings the page back to the resumed state after the started
        // activity, before the next tap.
        controller.pause().resume();

        // The route link goes to maps.google.com, with saddr set to the user's selected location
        // and daddr set to the store, both in point()'s format.
        activity.findViewById(R.id.showRoute).performClick();
        Uri route = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("maps.google.com", route.getHost());
        assertEquals(point(USER_LAT, USER_LON), route.getQueryParameter("saddr"));
        assertEquals(point(shop.getmLat(), shop.getmLon()), route.getQueryParameter("daddr"));
        controller.pause().resume();

        // The order button hands the page's extras on to OrderActivityNew, so each value must
        // equal what extras() put.
        activity.findViewById(R.id.btn_order).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivityNew.class.getName(), order.getComponent().getClassName());
        assertEquals("1001", order.getStringExtra("SHOP_ID"));
        assertEquals("i101", order.getStringExtra("DRUG_ID"));
        assertEquals(shop.getmLat(), order.getDoubleExtra("SHOP_LATITUDE", 0), 0);
        assertEquals(shop.getmLon(), order.getDoubleExtra("SHOP_LONGITUDE", 0), 0);
        assertEquals(shop.getmQuantity(), order.getFloatExtra("MEDICINE_COUNT", 0), 0);
        assertEquals(shop.getmPrice(), order.getFloatExtra("MEDICINE_COST", 0), 0);
        assertEquals(FULL_NAME, order.getStringExtra("FULL_NAME"));
    }

    /**
     * A configuration change recreates the activity. After run(500) the loader must be hidden and
     * the same store title shown.
     */
    @Test
    public void turningThePhoneKeepsThePage() throws Exception {
        ActivityController<SinglePharmacyActivity> controller = open(marker("1006"));
        String title = text(controller.get(), R.id.title);
        // The app has set its language (Russian), so the turn changes the orientation and size only.
        RuntimeEnvironment.setQualifiers("+ru-rRU-land");
        controller.configurationChange();
        run(500);
        assertEquals(View.GONE, controller.get().findViewById(R.id.loader).getVisibility());
        assertEquals(title, text(controller.get(), R.id.title));
    }

    /**
     * Among stores holding less than one unit, this picks the last one in server order whose id
     * sorts after "1020" as a string. String.compareTo is lexicographic, so "103" also counts. If
     * no store matches, shop stays null.
     */
    @Test
    public void countBelowOneShowsLessThanOneAndRefusesTheOrder() throws Exception {
        DrugStoreMarker shop = null;
        for (DrugStoreMarker m : markers()) {
            if (m.getmQuantity() < 1 && m.getmId().compareTo("1020") > 0) shop = m;
        }
        SinglePharmacyActivity activity = open(shop).get();
        // A fraction below one is shown as "< 1 шт." rather than being truncated to 0.
        assertEquals("< 1 шт.", text(activity, R.id.count));

        activity.findViewById(R.id.btn_order).performClick();
        // No activity is started; instead a toast says there is not enough of the drug in the
        // pharmacy to order.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Препарата в аптеке недостаточно для заказа", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The guide step is timed from the load: it is still hidden after run(9000) and shown after a
     * further run(1500). Once dismissed with Next, a second page for another store shows no help
     * even after run(11000).
     */
    @Test
    public void guideStep4AppearsOnceAfterTheLoad() throws Exception {
        SinglePharmacyActivity first = open(marker("1004")).get();
        View help = first.findViewById(R.id.helpContent);
        run(9000);
        assertEquals(View.GONE, help.getVisibility());
        run(1500);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.next).getVisibility());
        first.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, help.getVisibility());
        first.finish();

        SinglePharmacyActivity second = open(marker("1005")).get();
        run(11000);
        assertEquals(View.GONE, second.findViewById(R.id.helpContent).getVisibility());
    }

    @Test
    public void failedRequestShowsTheNoInternetViewWhoseRetryLoadsThePage() throws Exception {
        // The server is switched offline before the activity is built, so the first request fails
        // and the title stays empty while the no-internet view shows.
        Intent intent = extras(marker("1002"));
        PharmacyInfoResponse info = shopInfo("1002");
        ReplacementServer.offline(true);
        final SinglePharmacyActivity activity = Robolectric.buildActivity(SinglePharmacyActivity.class, intent).setup().get();
        final View noInternet = activity.findViewById(R.id.contentFrame).findViewById(R.id.noInternetView);
        waitUntil("the no-internet view", new Callable<Boolean>() {
            public Boolean call() {
                return noInternet.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("", text(activity, R.id.title));

        // Back online, the retry button inside the no-internet view reloads the page, and loaded()
        // waits for the loader to hide before the checks.
        ReplacementServer.offline(false);
        noInternet.findViewById(R.id.retryBtn).performClick();
        loaded(activity);
        assertEquals(View.GONE, noInternet.getVisibility());
        assertEquals(info.getMark(), text(activity, R.id.title));
    }

    /**
     * A full first visit is made while online. A second visit while offline still shows that
     * store's title and address, keeps the no-internet view hidden and only toasts the lost
     * connection.
     */
    @Test
    public void savedInfoIsShownWithAToastWhenTheNetworkFails() throws Exception {
        DrugStoreMarker shop = marker("1003");
        PharmacyInfoResponse info = shopInfo("1003");
        open(shop).pause().stop().destroy();
        ReplacementServer.offline(true);

        SinglePharmacyActivity activity = open(shop).get();
        assertEquals(info.getMark(), text(activity, R.id.title));
        assertEquals(info.getCity() + ", " + info.getStreet(), text(activity, R.id.address));
        assertEquals(View.GONE, activity.findViewById(R.id.contentFrame).findViewById(R.id.noInternetView).getVisibility());
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers the component and an intent filter for the action, the default category and the
     * scheme, so an implicit intent of that kind resolves to it. addActivityIfNotPresent leaves an
     * already known component as it is.
     */
    static void installApp(ShadowPackageManager pm, ComponentName app, String action, String scheme) {
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** The extras PhoneStoreListChildFragment and MapBaseFragment put, with the drug the map adds. */
    private static Intent extras(DrugStoreMarker shop) {
        // Puts the keys the order intent is later checked for: the shop id and coordinates, price,
        // quantity, the drug name and the drug id i101.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinglePharmacyActivity.class);
        intent.putExtra("SHOP_ID", shop.getmId());
        intent.putExtra("SHOP_LATITUDE", shop.getmLat());
        intent.putExtra("SHOP_LONGITUDE", shop.getmLon());
        intent.putExtra("MEDICINE_COST", shop.getmPrice());
        intent.putExtra("MEDICINE_COUNT", shop.getmQuantity());
        intent.putExtra("FULL_NAME", FULL_NAME);
        intent.putExtra("DRUG_ID", "i101");
        return intent;
    }

    private static ActivityController<SinglePharmacyActivity> open(DrugStoreMarker shop) throws Exception {
        // setup() runs create, start and resume. The page counts as ready only once its loader
        // view is GONE.
        ActivityController<SinglePharmacyActivity> controller = Robolectric.buildActivity(SinglePharmacyActivity.class, extras(shop)).setup();
        loaded(controller.get());
        return controller;
    }

    private static void loaded(final SinglePharmacyActivity activity) throws Exception {
        // The loader's visibility is the only readiness signal: VISIBLE or INVISIBLE keeps the
        // wait going until waitUntil gives up.
        waitUntil("the pharmacy page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.loader).getVisibility() == View.GONE;
            }
        });
    }

    /** "+380 44 410 51 14" as the page shows it: "+380 (44) 410 51 14". */
    private static String shownPhone(String phone) {
        // Expects at least seven characters, with the area code at indices 5 and 6: "+380 " +
        // "(44)" + " 410 51 14". A shorter string throws StringIndexOutOfBoundsException.
        return phone.substring(0, 5) + "(" + phone.substring(5, 7) + ")" + phone.substring(7);
    }

    private static String point(double lat, double lon) {
        // Locale.US keeps a dot as the decimal mark and %f gives six decimals, so (50.45, 30.52)
        // becomes "50.450000,30.520000", the form the route URI is checked against.
        return String.format(Locale.US, "%f,%f", lat, lon);
    }

    private static DrugStoreMarker[] markers() throws Exception {
        // The path asks for stores holding i101 around the same point as USER_LAT and USER_LON,
        // and Gson maps the JSON array straight onto DrugStoreMarker objects.
        return new Gson().fromJson(get("/prop/nearest/i101/50.45,30.52/300"), DrugStoreMarker[].class);
    }

    private static DrugStoreMarker marker(String shopId) throws Exception {
        // Each call fetches the whole list again. An unknown id fails the test with an
        // AssertionError that names it.
        for (DrugStoreMarker m : markers()) {
            if (m.getmId().equals(shopId)) return m;
        }
        throw new AssertionError("no store " + shopId);
    }

    private static PharmacyInfoResponse shopInfo(String shopId) throws Exception {
        return new Gson().fromJson(get("/shop/" + shopId), PharmacyInfoResponse.class);
    }

    private static String get(String path) throws Exception {
        // Requests go to the replacement server under /m/1 with Accept-Language set to ru, so
        // names and texts come back in the language the page shows.
        HttpURLConnection c = (HttpURLConnection) new URL(ReplacementServer.root() + "/m/1" + path).openConnection();
        c.setRequestProperty("Accept-Language", "ru");
        InputStream in = c.getInputStream();
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw NoSuchElementException. The
            // finally block closes the stream either way.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
