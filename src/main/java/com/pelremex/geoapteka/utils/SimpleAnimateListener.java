package com.pelremex.geoapteka.utils;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing, so users override only the ones they need.
 */
public class SimpleAnimateListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
