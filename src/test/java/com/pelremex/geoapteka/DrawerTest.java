package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.pelremex.geoapteka.ui.fragments.AboutFragment;
import com.pelremex.geoapteka.ui.fragments.ContactsFragment;
import com.pelremex.geoapteka.ui.fragments.PartnershipFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneSearchDrugFragment;
import com.pelremex.geoapteka.ui.fragments.SettingsFragment;
import com.pelremex.geoapteka.ui.widgets.NavigationItem;
import com.pelremex.geoapteka.ui.widgets.NavigationLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;


public class DrawerTest extends AppTest {

    /**
     * Lets the looper clock run and draws the window after each step, as the screen would: Robolectric's
     * windows have no valid surface, so nothing draws them, and DrawerLayout moves its drawer only from
     * computeScroll, which runs while it is drawn.
     */
    static void frames(Activity activity, long millis) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            run(100);
            decor.draw(canvas);
        }
    }


    static Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** Opens the drawer with the menu button of the page on screen and picks an item; returns the page it leads to. */
    static Fragment open(Activity activity, int item) throws Exception {
        page(activity).getView().findViewById(R.id.menu).performClick();
        frames(activity, 800);
        activity.findViewById(item).performClick();
        frames(activity, 800);
        return page(activity);
    }

    @Test
    public void menuButtonOpensTheDrawerWhoseItemsSwitchThePage() throws Exception {
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        run(500);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        NavigationLayout drawer = (NavigationLayout) activity.findViewById(R.id.navigationLayout);

        page(activity).getView().findViewById(R.id.menu).performClick();
        frames(activity, 800);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        drawer.findViewById(R.id.about).performClick();
        frames(activity, 800);
        assertFalse(drawerLayout.isDrawerVisible(drawer));
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof AboutFragment);

        assertTrue(open(activity, R.id.partnership) instanceof PartnershipFragment);
        assertTrue(open(activity, R.id.search) instanceof PhoneSearchDrugFragment);
        assertTrue(open(activity, R.id.contacts) instanceof ContactsFragment);
        Fragment settings = open(activity, R.id.settings);
        assertTrue(settings instanceof SettingsFragment);
        assertEquals(NavigationLayout.MenuPositions.SETTINGS, drawer.getSelectedPosition());

        // Picking the item already checked keeps it checked and the page as it is.
        assertSame(settings, open(activity, R.id.settings));
        assertTrue(((NavigationItem) drawer.findViewById(R.id.settings)).isChecked());
        assertFalse(drawerLayout.isDrawerVisible(drawer));

        controller.recreate();
        activity = controller.get();
        run(500);
        drawer = (NavigationLayout) activity.findViewById(R.id.navigationLayout);
        assertEquals(NavigationLayout.MenuPositions.SETTINGS, drawer.getSelectedPosition());
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof SettingsFragment);
    }
}
