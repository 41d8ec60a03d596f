/*
 * Serves a fixed list of fragments to a ViewPager, so each page index maps to the fragment at that
 * position in the list given to the constructor.
 */
package com.pelremex.geoapteka.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterPagerOrdering extends FragmentStatePagerAdapter {

    /**
     * These page indices only match the right fragments if the caller's list holds the pages in
     * this order.
     */
    public static final int COUNT_PAGE = 0;
    public static final int PHONE_PAGE = 1;
    public static final int CODE_PAGE = 2;
    public static final int ORDER_PAGE = 3;

    private final List<Fragment> pages = new ArrayList<>();

    public AdapterPagerOrdering(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // Copies the references into the adapter's own list, so later changes to the caller's list
        // do not change the pages.
        pages.addAll(fragments);
    }
    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

}
