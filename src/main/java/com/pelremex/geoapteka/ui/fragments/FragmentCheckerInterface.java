/*
 * Lets a host ask a step whether Next is enabled and refresh it.
 */
package com.pelremex.geoapteka.ui.fragments;

public interface FragmentCheckerInterface {

    boolean isNextEnabled();

    public void updateFragment();
}
