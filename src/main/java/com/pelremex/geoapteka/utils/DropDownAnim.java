package com.pelremex.geoapteka.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height between a small and a large size: dropping down goes from the small
 * height to the large one, pulling up the other way.
 */
public class DropDownAnim extends Animation {

    private final View view;
    private final int largeHeight;
    private final boolean down;
    private final int smallHeight;

    public DropDownAnim(View view, int largeHeight, boolean down, int smallHeight) {
        this.view = view;
        this.largeHeight = largeHeight;
        this.down = down;
        this.smallHeight = smallHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int delta = (int) ((largeHeight - smallHeight) * interpolatedTime);
        view.getLayoutParams().height = down ? smallHeight + delta : largeHeight - delta;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
