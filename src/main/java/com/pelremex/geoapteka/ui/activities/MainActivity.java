/*
 * Base for screens with a side navigation drawer that swaps the content fragment. A menu click
 * does not replace the fragment at once: setFragment stores the swap in setRunnable. That runnable
 * is posted on the main handler when the drawer finishes closing or when the activity resumes, and
 * opening the drawer discards it. The selected menu position survives recreation through the
 * instance state. While resumed, the activity listens on the event bus so a language change
 * relabels the menu.
 */
package com.pelremex.geoapteka.ui.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.FrameLayout;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.data.model.event.LangWasChangedEvent;
import com.pelremex.geoapteka.ui.fragments.AboutFragment;
import com.pelremex.geoapteka.ui.fragments.ContactsFragment;
import com.pelremex.geoapteka.ui.fragments.PartnershipFragment;
import com.pelremex.geoapteka.ui.fragments.SettingsFragment;
import com.pelremex.geoapteka.ui.interfaces.NavigationListener;
import com.pelremex.geoapteka.ui.widgets.NavigationLayout;
import com.pelremex.geoapteka.utils.BusProvider;
import com.pelremex.geoapteka.utils.SystemUtils;

abstract public class MainActivity extends BaseActivity implements NavigationListener {

    /**
     * Bundle key for the selected menu position; written in onSaveInstanceState and read in
     * setCurrentMenuItem.
     */
    private static final String NAVIGATION_SELECTED_POSITION = "NAVIGATION_SELECTED_POSITION";
    private DrawerLayout drawerLayout;
    private FrameLayout contentFrame;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationLayout navigationLayout;

    /**
     * Last fragment placed by the pending swap. While it is null, the first swap goes in without
     * fade animations.
     */
    private Fragment currentFragment;

    /**
     * Pending fragment swap, or null when none is pending. It is replaced by setFragment, cleared
     * when the drawer opens, and cleared by the runnable itself after it commits.
     */
    public Runnable setRunnable = null;
    /**
     * Bound to the main looper, so posted swaps run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_main);

        // Must come first, because setCurrentMenuItem uses navigationLayout, which is assigned in
        // initSideMenu.
        initSideMenu();
        setCurrentMenuItem(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded so that repeated resumes register this subscriber only once; onEvent then
        // receives language changes until onPause unregisters it.
        if (!BusProvider.getInstance().isRegistered(this)) {
            BusProvider.getInstance().register(this);
        }
        // Reposts a swap that was requested but not yet run, for example one whose post onPause
        // removed.
        if (setRunnable != null) {
            handler.post(setRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (BusProvider.getInstance().isRegistered(this)) {
            BusProvider.getInstance().unregister(this);
        }
        if (setRunnable != null) {
            // Only cancels the queued post; setRunnable itself is kept, so onResume posts it
            // again.
            handler.removeCallbacks(setRunnable);
        }
    }

    protected void setCurrentMenuItem(Bundle savedInstanceState) {
        // Defaults to the first item on a fresh start, or when the saved bundle lacks the key.
        int currentPosition = 0;

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(NAVIGATION_SELECTED_POSITION, 0);
        }

        navigationLayout.selectByPosition(currentPosition);
    }

    protected void initSideMenu() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
        navigationLayout = (NavigationLayout) findViewById(R.id.navigationLayout);
        navigationLayout.setNavigationListener(this);
        navigationLayout.setDrawer(drawerLayout);

        // The two string ids serve as the toggle's open and close content descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.choose_your_location, R.string.choose_map_type) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                supportInvalidateOptionsMenu();
                // Keeps the drawer drawn above the content frame while it slides.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                SystemUtils.hideKeyBoard(MainActivity.this);
                // Drops any swap that has not run yet, so it will not fire when this drawer closes
                // later.
                setRunnable = null;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Runs the swap only once the drawer has fully closed, so the content does not
                // change during the closing slide.
                if (setRunnable != null) {
                    handler.post(setRunnable);
                }
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Delivered by the event bus only while registered, between onResume and onPause.
     */
    public void onEvent(LangWasChangedEvent event) {
        updateNavigationLayout();
    }

    public void onClickMenuBtn(View v) {
        toggleDrawer();
    }

    protected void toggleDrawer() {
        // The navigation layout is the drawer view, so its open state decides whether to close or
        // open.
        if (drawerLayout.isDrawerOpen(navigationLayout)) {
            drawerLayout.closeDrawer(navigationLayout);
        } else {
            drawerLayout.openDrawer(navigationLayout);
        }
    }

    @Override
    public void onClickAbout(View view) {
        setFragment(new AboutFragment());
    }

    protected void updateNavigationLayout() {
        navigationLayout.updateTexts();
    }

    /**
     * Only records the swap; it runs later. A second call before that replaces the earlier pending
     * fragment, so only the last choice is shown.
     */
    protected void setFragment(final Fragment fragment) {
        setRunnable = new Runnable() {
            @Override
            public void run() {
                // The first fragment is placed without animation; each later swap fades the old
                // fragment out and the new one in.
                if (currentFragment != null) {
                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
                    // Tagged with the class's simple name, for example AboutFragment, so
                    // findFragmentByTag can locate it.
                    trans.replace(R.id.contentFrame, fragment, fragment.getClass().getSimpleName()).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment, fragment.getClass().getSimpleName()).commit();
                }
                currentFragment = fragment;
                // Cleared after the commit, so onResume and onDrawerClosed do not post the same
                // swap again.
                setRunnable = null;
            }
        };
    }

    @Override
    public void onClickPartnership(View v) {
        setFragment(new PartnershipFragment());
    }

    @Override
    public void onClickContacts(View v) {
        setFragment(new ContactsFragment());
    }

    @Override
    public void onClickSettings(View v) {
        setFragment(new SettingsFragment());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that setCurrentMenuItem selects the same menu item after recreation.
        outState.putInt(NAVIGATION_SELECTED_POSITION, navigationLayout.getSelectedPosition());
    }


}
