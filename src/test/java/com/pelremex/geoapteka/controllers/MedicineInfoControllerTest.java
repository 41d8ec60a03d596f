/*
 * Drives MedicineInfoController against a ScriptedServer whose calls the test answers by hand,
 * then checks what its listeners hear and what state it keeps. One test feeds six drug variants
 * and checks three things: the filter tree built from them, the names made from a path through
 * that tree, and the lookup of a drug by id. One test checks that an older autocomplete answer is
 * not passed on once a newer search has been made. One test pins the failure codes that listeners
 * get, offline and online. Each test's listeners write into one Recorder, so its event list holds
 * that test's outcomes in the order they arrived.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.controllers.interfaces.IMedicineInfoController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.data.model.Drug;
import com.pelremex.geoapteka.data.model.FilterItem;
import com.pelremex.geoapteka.data.network.responses.DrugListResponse;
import com.pelremex.geoapteka.data.network.responses.SearchResponse;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MedicineInfoControllerTest extends AppTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh server,
     * controller and recorder.
     */
    private final ScriptedServer server = new ScriptedServer();
    private final MedicineInfoController drugs = new MedicineInfoController();
    private final Recorder heard = new Recorder();

    @Before
    public void setUp() {
        // init must come before any lookup; with the scripted main controller, every ApiService
        // call the controller makes lands in server.calls instead of going out.
        drugs.init(RuntimeEnvironment.getApplication(), server.main);
    }

    @Test
    public void variantsMakeTheFilterTreeAndItsNames() throws Exception {
        drugs.getDrugsByDrugId("p1", heard.variants());
        ScriptedServer.Call call = server.await(0);
        assertEquals("getDrugList [p1]", call.toString());
        // The answer is given on the test thread and checked right after, so the controller must
        // pass it to its listener within this call.
        call.answer(new Gson().fromJson("["
                + "{'id':'i1','name':'Парацетамол','form':'таблетки','dose':'500 мг','pack':'блистер','numb':'10','make':'A','sale':10},"
                + "{'id':'i2','name':'Парацетамол','form':'таблетки','dose':'500 мг','pack':'блистер','numb':'20','make':'B','sale':50},"
                + "{'id':'i3','name':'Парацетамол','form':'таблетки','dose':'200 мг','pack':'блистер','numb':'10','make':'A','sale':5},"
                + "{'id':'i4','name':'Парацетамол','form':'сироп','dose':'120 мг','pack':'флакон','numb':'1','make':'B','sale':30},"
                + "{'id':'i5','name':'Парацетамол','form':'таблетки','dose':'','pack':'блистер','numb':'6','make':'C','sale':1},"
                + "{'id':'i6','name':'Парацетамол','form':'сироп','dose':'120 мг','pack':'флакон','numb':'1','make':'D','sale':30}]",
                DrugListResponse.class), null);
        assertEquals(Arrays.asList("6 drugs"), heard.events);

        // Each node: value > the best seller below it [children].
        assertEquals("таблетки>i2[500 мг>i2[блистер>i2[10>i1[A>i1] 20>i2[B>i2]]] 200 мг>i3[блистер>i3[10>i3[A>i3]]] "
                + ">i5[блистер>i5[6>i5[C>i5]]]] сироп>i4[120 мг>i4[флакон>i4[1>i4[B>i4 D>i6]]]]", tree(drugs.getFilterForCurrentDrug()));
        // The expected names join the non-empty values on the path from the root to the drug's
        // leaf with ", ", and the count gets "шт.". Drug i5 has an empty dose, so its name has
        // four parts instead of five.
        assertEquals("таблетки, 500 мг, блистер, 20шт., B", drugs.generateFilterName(drugs.getFilterForCurrentDrug(), "i2"));
        assertEquals("таблетки, блистер, 6шт., C", drugs.generateFilterName(drugs.getFilterForCurrentDrug(), "i5"));
        assertEquals("сироп, 120 мг, флакон, 1шт., D", drugs.generateFilterName(drugs.getFilterForCurrentDrug(), "i6"));
        // An id that is not in the tree gives an empty name rather than null.
        assertEquals("", drugs.generateFilterName(drugs.getFilterForCurrentDrug(), "i9"));
        // Drugs are looked up in the latest variant list; an unknown id gives null.
        assertEquals("сироп", drugs.getDrugFromCurrentSearch("i4").getmForm());
        assertNull(drugs.getDrugFromCurrentSearch("i9"));
    }

    @Test
    public void onlyTheLatestSearchIsAnswered() throws Exception {
        drugs.getDrugAutoComplete("Пара", heard.search());
        // The second search is made before the first is answered, so two calls are pending;
        // await(1) shows that the newer one was also sent.
        drugs.getDrugAutoComplete("Парац", heard.search());
        assertEquals("getSearchResult [Парац]", server.await(1).toString());
        // The older search is answered first with two names, and neither name may reach the
        // listener.
        server.await(0).answer(new Gson().fromJson("[{'id':'p1','name':'Парацетамол'},{'id':'p9','name':'Парагрипп'}]", SearchResponse.class), null);
        server.await(1).answer(new Gson().fromJson("[{'id':'p1','name':'Парацетамол'}]", SearchResponse.class), null);
        assertEquals(Arrays.asList("Парацетамол"), heard.events);
    }

    @Test
    public void failuresGiveTheCodesOfEachLookup() throws Exception {
        // The first two lookups fail while the scripted network reports no connection; the loops
        // below fail them again online.
        server.network = INetworkController.NetworkType.NO;
        drugs.getDrugAutoComplete("Пара", heard.search());
        server.await(0).fail(500);
        drugs.getDrugsByDrugId("p1", heard.variants());
        server.await(1).drop();
        server.network = INetworkController.NetworkType.WIFI;
        // Status 0 means the connection drops instead of an HTTP error, as handled by fail below.
        int[] statuses = {0, 408, 500, 404};
        for (int i = 0; i < statuses.length; i++) {
            drugs.getDrugAutoComplete("Пара", heard.search());
            fail(server.await(2 + i), statuses[i]);
        }
        int[] variantStatuses = {0, 404};
        for (int i = 0; i < variantStatuses.length; i++) {
            drugs.getDrugsByDrugId("p1", heard.variants());
            fail(server.await(6 + i), variantStatuses[i]);
        }
        // The expected list is in delivery order and covers both the search and the variant
        // lookups on the one recorder.
        assertEquals(Arrays.asList("failure 1", "failure 1", "failure 1", "failure 3", "failure 4", "failure 3", "failure 0"), heard.events);
    }

    /** Status 0 drops the connection. */
    private static void fail(ScriptedServer.Call call, int status) {
        // A dropped call gives Retrofit a network error with no HTTP status, which the controller
        // can tell apart from a status code.
        if (status == 0) {
            call.drop();
        } else {
            call.fail(status);
        }
    }

    /**
     * Writes each level as "value>saleDrugId" with children in brackets. A tie keeps the earlier
     * drug: under сироп both i4 and i6 sold 30, and the node shows i4.
     */
    private static String tree(List<FilterItem> items) {
        StringBuilder b = new StringBuilder();
        for (FilterItem item : items) {
            // The separator check relies on each item writing at least ">". An empty value such as
            // i5's dose still leaves ">i5", so the next sibling is separated.
            b.append(b.length() > 0 ? " " : "").append(item.getValue()).append(">").append(item.getSaleDrugId());
            if (!item.getSubitems().isEmpty()) {
                b.append("[").append(tree(item.getSubitems())).append("]");
            }
        }
        return b.toString();
    }

    /** Each answer in short, each failure as "failure code". */
    static class Recorder {
        /**
         * Listeners may run on other threads while the test reads the list, so it is a
         * copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        IMedicineInfoController.OnSearchResultsListener search() {
            return new IMedicineInfoController.OnSearchResultsListener() {
                @Override
                public void onSuccess(List<AutoCompleteVariant> variants) {
                    // Each name is one event, so an answer with two names adds two entries.
                    for (AutoCompleteVariant variant : variants) {
                        events.add(variant.getName());
                    }
                }

                @Override
                public void onFailure(int code) {
                    events.add("failure " + code);
                }
            };
        }

        IMedicineInfoController.OnDrugsByUIDListener variants() {
            return new IMedicineInfoController.OnDrugsByUIDListener() {
                @Override
                public void onSuccess(List<Drug> drugs) {
                    // Only the count is kept, since the filter assertions look at the controller's
                    // own state.
                    events.add(drugs.size() + " drugs");
                }

                @Override
                public void onFailure(int code) {
                    events.add("failure " + code);
                }
            };
        }
    }
}
