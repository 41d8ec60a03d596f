/*
 * Exercises FilterActivity end to end: a drug is picked on the search screen, its filter button's
 * intent is captured and used to build the filter screen, and describe reads the radio-button
 * levels back as text. Picking another form narrows the other levels. Accepting returns the
 * variant's id, which is handed back to the search screen so its name panel and store markers can
 * be compared with what the replacement server lists for that id. Accepting without a change
 * returns a cancel with no intent.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.activities.FilterActivity;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.ReplacementServer;

/**
 * Filtering a chosen drug by form, dose, pack, number and maker, from the search screen's filter
 * button to the stores of the picked variant.
 */
public class FilterTest extends AppTest {


    @Test
    public void pickedVariantBringsItsStoresAndName() throws Exception {
        Activity search = SearchTest.start();
        SearchTest.pick(search, "Пара", 0);
        View root = SearchTest.searchView(search);
        Intent open = openFilter(search);
        // The first suggestion for this text opens the filter on drug i101.
        assertEquals("i101", open.getStringExtra("drug_id"));
        // The started activity is only recorded, so it is built and set up from the captured
        // intent here.
        Activity filter = Robolectric.buildActivity(FilterActivity.class, open).setup().get();
        ViewGroup levels = (ViewGroup) filter.findViewById(R.id.list);

        assertEquals("Форма выпуска; таблетки* сироп суппозитории; Дозировка; 500 мг* 200 мг; Упаковка; блистер*; "
                + "Количество в упаковке; 10* 20; Производитель; Парацетамол ФармаЛайн*; ", describe(levels));
        assertEquals("Парацетамол, таблетки, 500 мг, блистер, 10шт., ФармаЛайн", ((TextView) filter.findViewById(R.id.title)).getText().toString());

        ((RadioGroup) levels.getChildAt(1)).getChildAt(1).performClick();
        // Tapping the second button of the form group picks syrup; every later level then holds
        // only that form's single choice, already checked.
        assertEquals("Форма выпуска; таблетки сироп* суппозитории; Дозировка; 120 мг/5 мл*; Упаковка; флакон*; "
                + "Количество в упаковке; 1*; Производитель; Парацетамол БиоХим*; ", describe(levels));
        assertEquals("Парацетамол, сироп, 120 мг/5 мл, флакон, 1шт., БиоХим", ((TextView) filter.findViewById(R.id.title)).getText().toString());

        filter.findViewById(R.id.accept).performClick();
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("i104", shadowOf(filter).getResultIntent().getStringExtra("drug_id"));

        // The result is delivered to the search screen by hand, as the system would after the
        // filter closes.
        shadowOf(search).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitUntil("the new name panel", SearchTest.textIs(root, R.id.text_name, "Парацетамол, сироп, 120 мг/5 мл, флакон, 1шт., БиоХим"));
        // The expected stores are fetched from the server directly, and the comparison keeps their
        // order, nearest first.
        final List<String> expected = storesHolding("i104");
        waitUntil("the stores of i104", new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ids(GeoApplication.getMainController().getStoreController().getCurrentMarkers()));
            }
        });
    }

    @Test
    public void acceptWithNothingPickedReturnsNoResult() throws Exception {
        Activity search = SearchTest.start();
        SearchTest.pick(search, "Ибуп", 0);
        Activity filter = Robolectric.buildActivity(FilterActivity.class, openFilter(search)).setup().get();
        filter.findViewById(R.id.accept).performClick();
        assertTrue(filter.isFinishing());
        // With no choice changed, the screen cancels and sets no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        assertNull(shadowOf(filter).getResultIntent());
    }

    /** Taps the filter button of the search screen and returns the intent it started. */
    static Intent openFilter(Activity search) {
        SearchTest.searchView(search).findViewById(R.id.button_filter).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(new ComponentName(search, FilterActivity.class), open.getComponent());
        return open;
    }

    /** The levels as "header; item item*; ..." with the checked item starred. */
    static String describe(ViewGroup levels) {
        // Labels and radio groups alternate in the list; for example, a label Дозировка followed
        // by a group with 500 мг checked and 200 мг gives "Дозировка; 500 мг* 200 мг; ".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < levels.getChildCount(); i++) {
            View level = levels.getChildAt(i);
            if (level instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) level;
                // An empty group is skipped entirely, its separator included, so levels with
                // nothing to pick leave no trace in the text.
                if (group.getChildCount() == 0) {
                    continue;
                }
                for (int j = 0; j < group.getChildCount(); j++) {
                    RadioButton button = (RadioButton) group.getChildAt(j);
                    b.append(j > 0 ? " " : "").append(button.getText()).append(button.isChecked() ? "*" : "");
                }
            } else {
                b.append(((TextView) level.findViewById(R.id.label)).getText());
            }
            b.append("; ");
        }
        return b.toString();
    }

    static List<String> ids(List<DrugStoreMarker> stores) {
        List<String> ids = new ArrayList<String>();
        // The loop walks a copy made in one step rather than the app's live marker list.
        for (DrugStoreMarker store : new ArrayList<DrugStoreMarker>(stores)) {
            ids.add(store.getmId());
        }
        return ids;
    }

    /** The shops the server lists for the variant around the device, nearest first. */
    static List<String> storesHolding(String variant) throws Exception {
        // The address holds the variant and the device position that SearchTest uses, with 100 as
        // its last segment.
        URL url = new URL(ReplacementServer.root() + "/m/1/prop/nearest/" + variant + "/"
                + SearchTest.LATITUDE + "," + SearchTest.LONGITUDE + "/100");
        InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8");
        try {
            JsonArray page = new JsonParser().parse(reader).getAsJsonArray();
            // Fewer than 100 entries must come back, so a reply that fills all 100 places fails
            // rather than being compared as if it were the full list.
            assertTrue(page.size() < 100);
            List<String> ids = new ArrayList<String>();
            for (JsonElement store : page) {
                // Each store's id is its "i" field, the value compared with the markers' getmId.
                ids.add(store.getAsJsonObject().get("i").getAsString());
            }
            return ids;
        } finally {
            // The reader, and with it the connection stream, is closed even when parsing or the
            // assertion fails.
            reader.close();
        }
    }
}
