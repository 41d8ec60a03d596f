/*
 * Checks StoreController in two ways. The pharmacy-info tests go through the application's own
 * controller, the database, and a ReplacementServer that can be switched offline, and then read
 * what a Result listener kept. The store-loading tests bind a fresh controller to a ScriptedServer
 * with scripted() and settle each API call by hand. They cover paging on the buffer header,
 * dropping the pages of replaced or stopped loads, failure codes and retries, and the
 * nearest-store query. Database contents and the chosen language carry over between steps within a
 * test, which several tests rely on.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.IDatabaseController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.responses.DrugStoreResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/**
 * Where the pharmacy info comes from: the network, the database, or a failure code; and how the
 * stores of a drug load page by page.
 */
public class StoreControllerTest extends AppTest {

    /**
     * The scripted server and this controller are used only by tests that call scripted() first.
     */
    private final ScriptedServer server = new ScriptedServer();
    private final StoreController stores = new StoreController();
    private final Recorder heard = new Recorder();


    @Test
    public void cachedLookupAsksTheNetworkOnlyForShopsNotSavedYet() throws Exception {
        // The first cached lookup has nothing saved, so it goes to the network and saves what it
        // gets.
        Result fresh = load(true, "1011");
        assertFalse(fresh.cached);
        assertEquals("1011", fresh.info.getShopId());
        assertEquals("Аптека Здоровье", fresh.info.getMark());
        assertEquals("Аптека Здоровье", db().getPharmacyInformation("1011").getMark());

        // Offline, the second lookup can only come from the database, which the cached flag
        // confirms.
        ReplacementServer.offline(true);
        Result saved = load(true, "1011");
        assertTrue(saved.cached);
        assertEquals("Аптека Здоровье", saved.info.getMark());
        assertEquals("Киев", saved.info.getCity());
    }

    @Test
    public void cachedLookupsAnswerEachShopOnceAndPassOnServerErrors() throws Exception {
        String[] shops = {"1011", "1012", "999"};
        final Result[] results = new Result[shops.length];
        for (int i = 0; i < shops.length; i++) {
            results[i] = new Result();
            // All three lookups are started before any answer arrives, so they overlap.
            GeoApplication.getMainController().getStoreController().getPharmacyInfoCached(shops[i], results[i]);
        }
        waitUntil("every shop's answer", new Callable<Boolean>() {
            public Boolean call() {
                for (Result result : results) {
                    if (result.answers == 0) return false;
                }
                return true;
            }
        });
        // The extra second gives any second answer time to arrive before the counts are checked.
        run(1000);

        assertEquals("Аптека Здоровье", results[0].info.getMark());
        assertEquals("Фарм-Плюс", results[1].info.getMark());
        // Shop 999 gives failure code 0 through the same cached path.
        assertEquals(Integer.valueOf(0), results[2].failure);
        for (Result result : results) {
            assertEquals(1, result.answers);
        }
    }

    @Test
    public void pharmacyInfoFallsBackToTheSavedInfoWhenTheRequestFails() throws Exception {
        ReplacementServer.offline(true);
        // Offline with nothing saved for this shop, the lookup fails with NO_INTERNET.
        assertEquals(Integer.valueOf(IStoreController.NO_INTERNET), load(false, "1012").failure);

        ReplacementServer.offline(false);
        assertFalse(load(false, "1012").cached);
        // While online, shop 999 gives failure code 0 on the uncached path as well.
        assertEquals(Integer.valueOf(0), load(false, "999").failure);

        ReplacementServer.offline(true);
        // Now offline, the failed request falls back to the info saved by the online load above.
        Result saved = load(false, "1012");
        assertTrue(saved.cached);
        assertEquals("1012", saved.info.getShopId());
        assertEquals("Фарм-Плюс", saved.info.getMark());
    }

    @Test
    public void aNewerLoadReplacesTheSavedInfo() throws Exception {
        load(false, "1013");
        // The second load for the same shop asks in another language, so a Ukrainian city name in
        // the database shows that the newer info replaced the older.
        GeoApplication.getMainController().getSettingsController().setLangId("ua");
        load(false, "1013");

        assertEquals("Київ", db().getPharmacyInformation("1013").getCity());
    }

    @Test
    public void pagesFollowTheBufferHeaderUntilAShortPage() throws Exception {
        scripted();
        // The location is sent as "lat,lng", here "50.49,30.47", with a page size of 100.
        server.location = location(50.49, 30.47);
        stores.getStores("i101");
        ScriptedServer.Call first = server.await(0);
        assertEquals("getDrugStores [i101, 50.49,30.47, 100]", first.toString());
        // The buffer header "b7" makes the next request ask that buffer for the range 100,200.
        first.answer(page(0, 100), "b7");
        ScriptedServer.Call second = server.await(1);
        assertEquals("getDrugStoresFromBuffer [b7, 100,200]", second.toString());
        second.answer(page(100, 100), "b7");
        ScriptedServer.Call third = server.await(2);
        assertEquals("getDrugStoresFromBuffer [b7, 200,300]", third.toString());
        // A page of 30 is shorter than 100, so it ends the load.
        third.answer(page(200, 30), "b7");
        // A full page's follow-up would come 500 ms later from its own thread.
        run(10000);

        // The 10 s run gives a wrongly scheduled follow-up time to show up as a fourth call.
        assertEquals(3, server.calls.size());
        assertEquals(Arrays.asList("i101:100", "i101:100", "i101:30"), heard.events);
        // Markers add up over the pages: 100 + 100 + 30 = 230.
        assertEquals(230, stores.getCurrentMarkers().size());
        Recorder late = new Recorder();
        // A listener added late is handed all current markers at once.
        stores.addStoreListener(late);
        assertEquals(Arrays.asList("i101:230"), late.events);
        Recorder list = new Recorder();
        // The list request is answered with 20 of the 230 loaded markers.
        stores.getStoresForList(20, list);
        assertEquals(Arrays.asList("i101:20"), list.events);
    }

    @Test
    public void pagesAndFailuresOfAReplacedOrStoppedLoadAreDropped() throws Exception {
        scripted();
        stores.getStores("i101");
        ScriptedServer.Call replaced = server.await(0);
        // Without a location, the scripted server returns null and "0,0" is sent.
        assertEquals("getDrugStores [i101, 0,0, 100]", replaced.toString());
        stores.getStores("i201");
        ScriptedServer.Call current = server.await(1);
        // The replaced load's answer is dropped even with a buffer header, so it neither adds
        // markers nor asks for more.
        replaced.answer(page(0, 100), "b1");
        current.answer(page(0, 40), null);
        stores.getStores("i301");
        ScriptedServer.Call stopped = server.await(2);
        // Stopping also clears the markers, so the 40 from i201 are gone by the size check.
        stores.stopLoadingStores();
        stopped.answer(page(0, 100), "b2");
        run(10000);

        assertEquals(3, server.calls.size());
        assertEquals(Arrays.asList("i201:40"), heard.events);
        assertEquals(0, stores.getCurrentMarkers().size());

        // Their failures start nothing again either.
        stores.getStores("i401");
        ScriptedServer.Call replacedFails = server.await(3);
        stores.getStores("i501");
        server.await(4).answer(page(0, 20), null);
        // A drop on the replaced load neither restarts it nor touches the 20 markers of the
        // current one.
        replacedFails.drop();
        assertEquals(20, stores.getCurrentMarkers().size());
        stores.getStores("i601");
        ScriptedServer.Call stoppedFails = server.await(5);
        stores.stopLoadingStores();
        stoppedFails.drop();
        run(1000);
        // The stopped load's drop starts nothing either, so six calls were made in all.
        assertEquals(6, server.calls.size());
        assertEquals(Arrays.asList("i201:40", "i501:20"), heard.events);
    }

    @Test
    public void failuresGiveTheirCodesOrAreRetried() throws Exception {
        scripted();
        // Online, statuses 400, 500 and 503 give code 2, and 404 and 408 give code 3; a drop while
        // offline gives code 1.
        int[] statuses = {400, 500, 503, 404, 408};
        for (int i = 0; i < statuses.length; i++) {
            stores.getStores("i101");
            server.await(i).fail(statuses[i]);
        }
        server.network = INetworkController.NetworkType.NO;
        stores.getStores("i101");
        server.await(5).drop();
        assertEquals(Arrays.asList("failure 2", "failure 2", "failure 2", "failure 3", "failure 3", "failure 1"), heard.events);
        assertEquals(6, server.calls.size());

        // Online, a dropped first page starts the load again; a dropped later page asks for its range
        // again, and a later page that the server refuses is given up.
        server.network = INetworkController.NetworkType.MOBILE;
        stores.getStores("i101");
        // The dropped first page is asked for again with the same arguments as call 7.
        server.await(6).drop();
        ScriptedServer.Call again = server.await(7);
        assertEquals("getDrugStores [i101, 0,0, 100]", again.toString());
        again.answer(page(0, 100), "b9");
        // The dropped follow-up is asked for again over the same range, 100,200, as call 9.
        server.await(8).drop();
        assertEquals("getDrugStoresFromBuffer [b9, 100,200]", server.await(9).toString());
        server.await(9).fail(503);
        run(1000);
        assertEquals(10, server.calls.size());
        // A server error on a later page ends the load with code 2 and no further call.
        assertEquals("failure 2", heard.events.get(heard.events.size() - 1));
    }

    @Test
    public void nearestAreTheClosestLoadedStoresInOrder() throws Exception {
        scripted();
        stores.getStores("i101");
        // Five stores at known coordinates around the query point: first sits on it, and second
        // and third are a little away.
        server.await(0).answer(new Gson().fromJson("["
                + "{'i':'far','g':[50.60,30.70]},"
                + "{'i':'third','g':[50.46,30.53]},"
                + "{'i':'first','g':[50.45,30.52]},"
                + "{'i':'west','g':[50.40,30.50]},"
                + "{'i':'second','g':[50.451,30.521]}]", DrugStoreResponse.class), null);

        LatLng point = new LatLng(50.45, 30.52);
        // Asking for 3 gives the three closest, nearest first.
        assertEquals(Arrays.asList("first", "second", "third"), ids(stores.getNearest(point, 3)));
        // Asking for more than are loaded gives all five, still sorted by distance.
        assertEquals(Arrays.asList("first", "second", "third", "west", "far"), ids(stores.getNearest(point, 8)));
        // A null point gives null rather than an empty list.
        assertNull(stores.getNearest(null, 3));
    }

    /** The controller under test on the scripted server, heard by one listener from the start. */
    private void scripted() {
        // Binds the test's controller to the scripted server.
        stores.init(RuntimeEnvironment.getApplication(), server.main);
        stores.addStoreListener(heard);
        // Adding a listener can hand it the current markers at once, as the late recorder shows,
        // so the list is cleared to start clean.
        heard.events.clear();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** count stores numbered from the first, one every 10 m to the north. */
    private static DrugStoreResponse page(int first, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = first; i < first + count; i++) {
            // Locale.US keeps "." as the decimal mark, which a Russian or Ukrainian default locale
            // would turn into ",". For example, i = 3 gives
            // {'i':'s3','l':'logo.png','q':4,'p':13.5,'g':[50.45030,30.52]}.
            json.append(i > first ? "," : "").append(String.format(Locale.US,
                    "{'i':'s%d','l':'logo.png','q':%d,'p':%d.5,'g':[%.5f,30.52]}", i, 1 + i % 7, 10 + i % 13, 50.45 + i * 0.0001));
        }
        return new Gson().fromJson(json.append("]").toString(), DrugStoreResponse.class);
    }

    private static List<String> ids(List<DrugStoreMarker> markers) {
        List<String> ids = new ArrayList<String>();
        for (DrugStoreMarker marker : markers) {
            ids.add(marker.getmId());
        }
        return ids;
    }

    /** Each delivery as "sender:size", each failure as "failure code". */
    static class Recorder implements IStoreController.OnDrugStoresWereLoadedListener {
        /**
         * Deliveries may come from the controller's own threads, hence the copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        @Override
        public void onSuccess(String sender, List<DrugStoreMarker> markers) {
            events.add(sender + ":" + markers.size());
        }

        @Override
        public void onFailure(int code) {
            events.add("failure " + code);
        }
    }
    private Result load(boolean cached, String shopId) throws Exception {
        final Result result = new Result();
        if (cached) {
            // Goes through the application's controller, not the scripted one, so the
            // ReplacementServer and the database are used.
            GeoApplication.getMainController().getStoreController().getPharmacyInfoCached(shopId, result);
        } else {
            GeoApplication.getMainController().getStoreController().getPharmacyInfo(shopId, result);
        }
        waitUntil("pharmacy info of " + shopId, new Callable<Boolean>() {
            public Boolean call() {
                // cached is non-null only after the first success and is written after info, so
                // info is set once the wait ends.
                return result.cached != null || result.failure != null;
            }
        });
        return result;
    }

    private static IDatabaseController db() {
        return GeoApplication.getMainController().getDBController();
    }

    /** Keeps the first answer a lookup gives, and counts the answers. */
    private static class Result implements IStoreController.OnPharmacyInfoLoadedListener {
        /**
         * Volatile because the callbacks and the test's polling may run on different threads.
         */
        volatile PharmacyInfoResponse info;
        volatile Boolean cached;
        volatile Integer failure;
        volatile int answers;

        @Override
        public synchronized void onSuccess(PharmacyInfoResponse pharmacyInfo, boolean cached) {
            answers++;
            // Only the first success is kept; a later one only raises the answer count.
            if (this.cached == null) {
                this.info = pharmacyInfo;
                this.cached = cached;
            }
        }

        @Override
        public synchronized void onFailure(int errorCode) {
            answers++;
            // A later failure replaces an earlier failure code.
            failure = errorCode;
        }
    }
}
