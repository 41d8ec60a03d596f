/*
 * Checks what the launcher activity shows first: a drawer of five navigation entries with the
 * search position selected. Once start-up has run, it checks that the content frame holds the
 * phone search fragment, or the tablet map fragment on an extra-large landscape screen.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import com.pelremex.geoapteka.ui.fragments.PhoneSearchDrugFragment;
import com.pelremex.geoapteka.ui.fragments.TabletMapFragment;
import com.pelremex.geoapteka.ui.widgets.NavigationItem;
import com.pelremex.geoapteka.ui.widgets.NavigationLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheDrawerAppOnTheSearch() throws Exception {
        Activity activity = launch().get();
        NavigationLayout drawer = (NavigationLayout) activity.findViewById(R.id.navigationLayout);
        int[] items = {R.id.search, R.id.about, R.id.partnership, R.id.contacts, R.id.settings};
        // Each id must resolve to a NavigationItem inside the drawer itself, not just anywhere in
        // the activity.
        for (int id : items) {
            assertTrue(drawer.findViewById(id) instanceof NavigationItem);
        }
        assertEquals(NavigationLayout.MenuPositions.SEARCH, drawer.getSelectedPosition());
        run(500);
        Fragment content = activity.getFragmentManager().findFragmentById(R.id.contentFrame);
        // The fragment's string form is the failure message, so a wrong screen names what was
        // shown instead.
        assertTrue(String.valueOf(content), content instanceof PhoneSearchDrugFragment);
    }

    /**
     * The qualifiers make Robolectric run only this test as an extra-large landscape device.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletGetsTheTabletSearch() throws Exception {
        Activity activity = launch().get();
        run(500);
        Fragment content = activity.getFragmentManager().findFragmentById(R.id.contentFrame);
        assertTrue(String.valueOf(content), content instanceof TabletMapFragment);
    }
}
