/*
 * Drives the settings screen inside a launched activity. It opens the screen through the drawer
 * and checks that Russian and the scheme map type start out selected. It then switches to
 * Ukrainian and satellite, and checks that the fragment labels, the drawer entries, the stored map
 * type and the search screen's map all follow.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.pelremex.geoapteka.ui.fragments.SettingsFragment;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test
    public void languageAndMapTypeChoicesTakeEffect() throws Exception {
        Activity activity = launch().get();
        // Gives the start-up work time to settle before the drawer is touched.
        run(500);
        assertTrue(DrawerTest.open(activity, R.id.settings) instanceof SettingsFragment);
        assertTrue(((RadioButton) activity.findViewById(R.id.langRussian)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.schem)).isChecked());
        assertEquals("Язык", text(activity, R.id.topLabel));

        activity.findViewById(R.id.langUkr).performClick();
        // The language click relabels the open fragment straight away, without reopening it, and
        // the window title and drawer entries change with it.
        assertEquals("Мова", text(activity, R.id.topLabel));
        assertEquals("Тип карти", text(activity, R.id.labelChooseMap));
        assertEquals("Супутник", text(activity, R.id.satelite));
        assertEquals("Налаштування", text(activity, R.id.title));
        assertEquals("Пошук ліків", text(activity, R.id.search));
        assertEquals("Налаштування", text(activity, R.id.settings));

        activity.findViewById(R.id.satelite).performClick();
        // The choice is held by the settings controller, so the search screen's map, opened only
        // afterwards, starts as satellite.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, GeoApplication.getMainController().getSettingsController().getMapType());
        DrawerTest.open(activity, R.id.search);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MapSelectionTest.map(activity).getMapType());
    }
}
