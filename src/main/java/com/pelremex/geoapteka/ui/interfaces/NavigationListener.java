/*
 * Callbacks for the five navigation menu entries, each receiving the clicked view.
 */
package com.pelremex.geoapteka.ui.interfaces;

import android.view.View;

public interface NavigationListener {

    void onClickSearch(View v);

    void onClickSettings(View v);

    void onClickPartnership(View v);

    void onClickContacts(View v);

    void onClickAbout(View v);
}
