/*
 * Two calls that show and hide a progress indicator.
 */
package com.pelremex.geoapteka.ui.interfaces;

public interface ProgressAnimator {
    void showProgress();

    void hideProgress();
}
