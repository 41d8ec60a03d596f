/*
 * Checks NetworkController against the application's main controller and Robolectric's shadows.
 * One test sends three API calls at once and reads Retrofit's log to show that they go out one at
 * a time and are answered in the order they were asked. The other test removes the Wi‑Fi network
 * and expects the controller to report the mobile one and still count as online. The done list
 * collects each callback's outcome for the first test.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.data.network.ApiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NetworkControllerTest extends AppTest {

    private final List<String> done = new CopyOnWriteArrayList<String>();

    @Test
    public void requestsGoOneAtATimeInTheOrderAsked() throws Exception {
        NetworkController network = new NetworkController();
        network.init(RuntimeEnvironment.getApplication(), GeoApplication.getMainController());
        ApiService api = network.getApiService();
        // The three calls are made back to back before any answer, so the order of sending is up
        // to the controller.
        api.getDrugList("p99", record("missing page"));
        api.getSearchResult("Аспи", record("search"));
        api.getDrugInfo("i301", record("info"));

        // The main looper holds the first answer back, so the next request waits for it.
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the first request shows up in the log, then waits one more
        // second so that a second request that was not held back would have time to appear.
        while (sent().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(1000);
        assertEquals(1, sent().size());
        assertTrue(done.isEmpty());

        waitUntil("all three answers", new Callable<Boolean>() {
            public Boolean call() {
                return done.size() == 3;
            }
        });
        // The failure of the first call does not stop the two after it, and the answers keep the
        // order asked.
        assertEquals(Arrays.asList("missing page failed", "search answered", "info answered"), done);
        List<String> sent = sent();
        assertEquals(3, sent.size());
        assertTrue(sent.get(0), sent.get(0).endsWith("/item/by-page/p99"));
        // The search text is only checked by the path before it.
        assertTrue(sent.get(1), sent.get(1).contains("/page/by-text/"));
        assertTrue(sent.get(2), sent.get(2).endsWith("/item/info/i301"));
    }

    @Test
    public void aDeviceWithoutWifiIsOnlineThroughItsMobileNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi‑Fi info on the shadow, the mobile network is the only one left to report.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        INetworkController network = GeoApplication.getMainController().getNetworkController();
        assertEquals(INetworkController.NetworkType.MOBILE, network.isNetworkAvailable());
        assertTrue(network.isOnline());
    }

    /** The requests the network controller has sent, as Retrofit logs them. */
    private static List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            // Only lines that start a GET request are kept, so response and header log lines are
            // not counted.
            if (item.msg.startsWith("---> HTTP GET")) {
                sent.add(item.msg);
            }
        }
        return sent;
    }

    /**
     * Each callback adds one entry, so done.size() counts the answered calls whether they
     * succeeded or failed.
     */
    private <T> Callback<T> record(final String name) {
        return new Callback<T>() {
            @Override
            public void success(T body, Response response) {
                done.add(name + " answered");
            }

            @Override
            public void failure(RetrofitError error) {
                done.add(name + " failed");
            }
        };
    }
}
