package com.pelremex.geoapteka.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's width between a small and a large size: growing goes from the small size to
 * the large one, shrinking the other way.
 */
public class ShrinkGrowAnim extends Animation {

    private final View view;
    private final int largeWidth;
    private final boolean grow;
    private final int smallWidth;

    public ShrinkGrowAnim(View view, int largeWidth, boolean grow, int smallWidth) {
        this.view = view;
        this.largeWidth = largeWidth;
        this.grow = grow;
        this.smallWidth = smallWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int delta = (int) ((largeWidth - smallWidth) * interpolatedTime);
        view.getLayoutParams().width = grow ? smallWidth + delta : largeWidth - delta;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
