/*
 * Side menu of five NavigationItems, inflated from a layout and kept in list in MenuPositions
 * order. A click checks the tapped item, unchecks every other item found anywhere in the view tree
 * and closes the drawer if it is open. If the item was already checked on entry, it then calls the
 * matching NavigationListener method. selectByPosition drives the same path from code, and
 * getSelectedPosition reports the first checked entry.
 */
package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.interfaces.NavigationListener;

import java.util.ArrayList;

public class NavigationLayout extends LinearLayout implements View.OnClickListener {

    private NavigationItem search;
    private NavigationItem about;
    private NavigationItem partnership;
    private NavigationItem contacts;
    private NavigationItem settings;
    private NavigationListener navigationListener;
    private DrawerLayout drawer;

    /**
     * Items in MenuPositions order, filled by initViews; positions index into this list.
     */
    private ArrayList<NavigationItem> list = new ArrayList<NavigationItem>();
    public static final int CHANGE_SCREEN_DELAY_MILLIS = 300;
    /**
     * Returned by getSelectedPosition when no item is checked.
     */
    public static final int POSITION_NONE = -1;

    /**
     * Indices into list, matching the order in which initViews adds the items.
     */
    public static final class MenuPositions {
        public static final int SEARCH = 0;
        public static final int ABOUT = 1;
        public static final int PARTNERSHIP = 2;
        public static final int CONTACTS = 3;
        public static final int SETTINGS = 4;
    }

    public Handler getSetterHandler() {
        return setterHandler;
    }

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread.
     */
    private Handler setterHandler = new Handler(Looper.getMainLooper());

    public NavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NavigationLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.widget_navigation_layout, this);

        // The order of these adds defines the MenuPositions indices.
        search = (NavigationItem) findViewById(R.id.search);
        search.setOnClickListener(this);
        list.add(search);

        about = (NavigationItem) findViewById(R.id.about);
        about.setOnClickListener(this);
        list.add(about);

        partnership = (NavigationItem) findViewById(R.id.partnership);
        partnership.setOnClickListener(this);
        list.add(partnership);

        contacts = (NavigationItem) findViewById(R.id.contacts);
        contacts.setOnClickListener(this);
        list.add(contacts);

        settings = (NavigationItem) findViewById(R.id.settings);
        settings.setOnClickListener(this);
        list.add(settings);
    }

    @Override
    public void onClick(View v) {
        onClick(v, true);
    }

    private void onClick(View v, boolean withDelay) {
        if (v instanceof NavigationItem) {
            NavigationItem item = (NavigationItem) v;

            // Read before the loop below, which unchecks this item too if it was checked.
            boolean itemChecked = item.isChecked();
            // Walks the whole subtree, not just direct children, so nested items are unchecked as
            // well.
            for (View child : getAllChildren(this)) {
                if (child instanceof NavigationItem) {
                    NavigationItem view = (NavigationItem) child;
                    if (view.isChecked()) {
                        view.setChecked(false);
                    }
                }
            }

            item.setChecked(true);
            // Acts only when a drawer was set and is open on the left edge.
            if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT))
                drawer.closeDrawers();

            // The listener fires only if the item was checked on entry; selectByPosition checks
            // the item first, so code-driven selection notifies.
            if (getNavigationListener() != null && itemChecked) {
                if (v == search) {
                    getNavigationListener().onClickSearch(v);
                } else if (v == settings) {
                    getNavigationListener().onClickSettings(v);
                } else if (v == partnership) {
                    getNavigationListener().onClickPartnership(v);
                } else if (v == contacts) {
                    getNavigationListener().onClickContacts(v);
                } else if (v == about) {
                    getNavigationListener().onClickAbout(v);
                }
            }
        }
    }

    /**
     * Flattens the view tree depth first. A non-group returns just itself. For a group, each child
     * adds the group and then the child's own flattening, so the group appears once per child.
     * E.g. group G with leaves A and B gives [G, A, G, B], and an empty group gives an empty list.
     */
    private ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    public NavigationListener getNavigationListener() {
        return navigationListener;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    public void selectByPosition(int position) {
        // position must be 0 to 4; list.get throws IndexOutOfBoundsException otherwise,
        // POSITION_NONE included.
        NavigationItem v = list.get(position);
        // Checking first makes onClick see the item as checked on entry, so the listener is
        // called.
        v.setChecked(true);
        onClick(v, false);
    }

    public int getSelectedPosition() {
        // Returns the first checked index in list order.
        for (int i = 0; i < list.size(); i++) {
            NavigationItem item = list.get(i);
            if (item.isChecked()) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    public void updateTexts() {
        for (NavigationItem item : list) {
            item.updateText();
        }
    }
}
