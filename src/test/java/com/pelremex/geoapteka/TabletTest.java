/*
 * Runs the tablet layout, chosen by the class-level qualifiers, against a stub server. Helpers
 * read the store markers off the map and ask the server directly which stores hold a variant, both
 * as sets of "lat,lng" strings, so the two sets can be compared with equals. A search goes through
 * the autocomplete field and its first suggestion, and results that come over the network are
 * awaited with waitUntil conditions. The guide test counts on timed start-up steps, and the
 * offline test swaps the connectivity shadow's networks around a launch and a retry dialog.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.widgets.EraseEditText;
import com.pelremex.geoapteka.ui.widgets.KeyPrimeAutoCompleteTextView;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/** The tablet's search screen: search, map, list, embedded filter, guides and the offline start. */
@Config(qualifiers = "xlarge-land")
public class TabletTest extends AppTest {


    /** Positions of the store markers (the user's pin left out). */
    private static Set<String> stores(GoogleMap map) {
        Set<String> result = new HashSet<>();
        for (Marker m : map.getMarkers()) {
            // The user's pin is told apart only by its icon resource, so every other marker counts
            // as a store.
            if (m.getIcon().getResourceId() != R.drawable.user_pin) {
                // The key is the two doubles joined by a comma, built the same way as in holders,
                // so equal positions give equal strings; two stores at one spot collapse into one
                // entry.
                result.add(m.getPosition().latitude + "," + m.getPosition().longitude);
            }
        }
        return result;
    }

    /** Positions of every store the server knows to hold the drug variant. */
    private static Set<String> holders(String item) throws Exception {
        // Queries the stub server's nearest endpoint around the fixed point 50.45,30.52 with 1000
        // as the last path segment, then reads each element's "g" array as latitude then
        // longitude.
        URL url = new URL(ReplacementServer.root() + "/m/1/prop/nearest/" + item + "/50.45,30.52/1000");
        Set<String> result = new HashSet<>();
        // try-with-resources closes the stream even when parsing throws; the reader decodes the
        // answer as UTF-8.
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement e : new JsonParser().parse(in).getAsJsonArray()) {
                JsonArray g = e.getAsJsonObject().getAsJsonArray("g");
                result.add(g.get(0).getAsDouble() + "," + g.get(1).getAsDouble());
            }
        }
        return result;
    }

    /**
     * Depth-first search of the view tree for a RadioButton whose text equals the given string
     * exactly. It returns the first match in child order, or null when none matches, so a caller
     * that clicks the result at once throws NullPointerException on a missing label.
     */
    private static RadioButton option(View root, String text) {
        if (root instanceof RadioButton && ((RadioButton) root).getText().toString().equals(text)) return (RadioButton) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RadioButton b = option(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Types into the search field and picks the first suggestion, as a user does. */
    private static void choose(Activity activity, String text, String suggestion) throws Exception {
        final KeyPrimeAutoCompleteTextView field = ((EraseEditText) activity.findViewById(R.id.text_input)).getEditText();
        // Focus first, then a short run so the focus settles before the text goes in.
        field.requestFocus();
        run(200);
        field.setText(text);
        // Suggestions arrive asynchronously, so the popup is awaited. The first item must equal
        // the expected text before index 0 is tapped.
        waitUntil("suggestions", () -> field.isPopupShowing());
        assertEquals(suggestion, field.getAdapter().getItem(0).toString());
        tapSuggestion(field, 0);
    }

    @Test
    public void searchShowsTheNearestFiveStoresTheListAndTheFilter() throws Exception {
        // Marks the guides as seen so no guide overlay covers the screen during the search.
        MapSelectionTest.guidesSeen();
        Activity activity = launch().get();
        run(500);
        choose(activity, "Аспир", "Аспирин");

        // The best-selling variant's stores are on the map, the five nearest opened.
        final GoogleMap map = SearchTest.map(activity.getWindow().getDecorView());
        final TextView name = (TextView) activity.findViewById(R.id.text_name);
        // i302 is the variant the screen opens with; the marker set must equal the server's holder
        // set exactly, with no extra or missing store.
        final Set<String> best = holders("i302");
        waitUntil("the stores", () -> stores(map).equals(best));
        waitUntil("five opened stores", () -> MapSelectionTest.popups(map).size() == 5);
        // Reads the store controller's private listener list by reflection and keeps the list
        // itself, so its size can be checked again after the filter change.
        List<?> listeners = ReflectionHelpers.getField(GeoApplication.getMainController().getStoreController(), "mStoreListeners");
        int listening = listeners.size();
        assertEquals("Аспирин, таблетки, 100 мг, блистер, 30шт., БиоХим", name.getText().toString());
        // The field keeps the chosen name, and the list and filter buttons show.
        EraseEditText search = (EraseEditText) activity.findViewById(R.id.text_input);
        assertEquals("Аспирин", search.getEditText().getText().toString());
        assertTrue(search.isSelected());
        assertTrue(activity.findViewById(R.id.bottomSearchContainer).isShown());
        final WebView banner = (WebView) activity.findViewById(R.id.banner);
        // The banner counts as loaded once its WebView shadow has recorded any URL.
        waitUntil("the banner", () -> shadowOf(banner).getLastLoadedUrl() != null);
        assertTrue(activity.findViewById(R.id.bannerContainer).isShown());

        // The list button shows the nearest stores' list and hides it again.
        CheckedTextView listButton = (CheckedTextView) activity.findViewById(R.id.listCheckBox);
        Fragment listFragment = activity.getFragmentManager().findFragmentByTag("PhoneStoreListChildFragment");
        ListView list = (ListView) listFragment.getView().findViewById(R.id.list);
        View panel = activity.findViewById(R.id.animContainer);
        // The panel's collapsed height equals this footer dimension and an open list makes it
        // taller, which is how open is told from closed.
        int footer = activity.getResources().getDimensionPixelSize(R.dimen.tablet_pharmacies_list_footer_height);
        assertFalse(list.isShown());
        listButton.performClick();
        // Lets the panel animation finish before checked state and heights are read.
        run(1000);
        assertTrue(listButton.isChecked());
        assertTrue(list.isShown());
        assertTrue(panel.getHeight() > footer);
        // Expects 20 rows in the nearest stores' list.
        assertEquals(20, list.getAdapter().getCount());
        listButton.performClick();
        run(1000);
        assertFalse(listButton.isChecked());
        assertEquals(footer, panel.getHeight());

        // The embedded filter picks another dose; accepting closes it and shows that variant's stores.
        activity.findViewById(R.id.button_filter).performClick();
        run(1000);
        final View filterPanel = activity.findViewById(R.id.filterContainer);
        assertTrue(filterPanel.isShown());
        Fragment filter = activity.getFragmentManager().findFragmentByTag("FilterFragment");
        // Picking the "500 мг" radio button changes the dose, and accept applies it; the label
        // must match the filter's text exactly.
        option(filter.getView(), "500 мг").performClick();
        filter.getView().findViewById(R.id.accept).performClick();
        waitUntil("the filter to close", () -> !filterPanel.isShown());
        assertEquals("Аспирин, таблетки, 500 мг, блистер, 10шт., БиоХим", name.getText().toString());
        // i301 is the item id whose holders must now fill the map, matching the 500 мг name
        // checked above.
        final Set<String> chosen = holders("i301");
        waitUntil("the chosen variant's stores", () -> stores(map).equals(chosen));
        waitUntil("five opened stores", () -> MapSelectionTest.popups(map).size() == 5);
        // The new variant's stores are awaited by the same single listener as the first search's.
        assertEquals(listening, listeners.size());
    }

    @Test
    public void guidesShowTheSearchThenThePinThenTheFilter() throws Exception {
        Activity activity = launch().get();
        View next = activity.findViewById(R.id.next);
        View searchGuide = activity.findViewById(R.id.mainGuide1Content);
        final View pinGuide = activity.findViewById(R.id.pinText);
        final View filterGuide = activity.findViewById(R.id.filterText);
        // The first guide is still hidden after 9000 but shown after a further 1500, which pins
        // its appearance between the two.
        run(9000);
        assertFalse(searchGuide.isShown());
        run(1500);
        assertTrue(searchGuide.isShown());
        // Each press of next hides the current guide. The pin guide waits for a search, and the
        // filter guide waits for the pin guide to be dismissed.
        next.performClick();
        assertFalse(searchGuide.isShown());

        choose(activity, "Аспир", "Аспирин");
        waitUntil("the pin guide", () -> pinGuide.isShown());
        assertFalse(filterGuide.isShown());
        next.performClick();
        assertFalse(pinGuide.isShown());
        waitUntil("the filter guide", () -> filterGuide.isShown());
        assertFalse(pinGuide.isShown());
        next.performClick();
        assertFalse(filterGuide.isShown());
        // After the last guide, the next button itself is gone.
        assertFalse(next.isShown());
    }

    @Test
    public void offlineStartOffersARetryThatStartsTheScreenOnceOnline() throws Exception {
        // The original Wi-Fi and active NetworkInfo objects are kept so the online state can be
        // restored later.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // No active network; Wi-Fi stays known but disconnected (setting no active network forgets it).
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Activity activity = launch().get();
        run(3000);
        View menu = activity.findViewById(R.id.menu);
        // The test expects the dialog returned for this activity to be the one already on screen.
        AlertDialog dialog = ErrorDialogGenerator.getNoInternetDialog(activity);
        assertTrue(dialog.isShowing());
        // The menu button stays hidden while the screen has not started.
        assertFalse(menu.isShown());

        // Still offline: retry asks again.
        shadowOf(dialog).clickOnItem(ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE);
        run(3000);
        assertTrue(dialog.isShowing());
        assertFalse(menu.isShown());

        // Online: retry starts the screen; the menu button appears when its animation ends.
        shadowOf(cm).setActiveNetworkInfo(active);
        shadowOf(dialog).clickOnItem(ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE);
        run(3000);
        assertFalse(dialog.isShowing());
        assertTrue(menu.isShown());
    }
}
