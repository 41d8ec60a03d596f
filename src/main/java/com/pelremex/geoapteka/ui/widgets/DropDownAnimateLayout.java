/*
 * RelativeLayout whose height animates between a collapsed height and that height plus an extra
 * amount, both read from the toolbarSize styleable at construction. animateExtend and
 * animateCollapse each cancel their own previous animation, set the layout params height on every
 * frame and request layout. animateSlideDown plays a slide animation loaded from resources
 * instead.
 */
package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.utils.SimpleAnimateListener;

public class DropDownAnimateLayout extends RelativeLayout {
    /**
     * Collapsed height in pixels, 0 when the attribute is absent.
     */
    private float minHeight;
    /**
     * Read from extendedHeight but used as the amount added to minHeight, so the extended height
     * is minHeight + deltaHeight.
     */
    private float deltaHeight;
    private Animation extendAnimation;
    private Animation collapseAnimation;

    public DropDownAnimateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.toolbarSize,
                0, 0
        );

        try {
            minHeight = a.getDimension(R.styleable.toolbarSize_collapsedHeight, 0);
            deltaHeight = a.getDimension(R.styleable.toolbarSize_extendedHeight, 0);
        } finally {
            a.recycle();
        }
    }

    public synchronized boolean animateExtend() {
        // Only a previous extend animation is cancelled here; animateCollapse keeps its own field.
        if (extendAnimation != null) {
            extendAnimation.cancel();
        }
        extendAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly from minHeight to minHeight + deltaHeight, the range
                // animateCollapse shrinks through.
                DropDownAnimateLayout.this.getLayoutParams().height =
                        (int) (minHeight + deltaHeight * interpolatedTime);
                // The new height takes effect only after a layout pass.
                DropDownAnimateLayout.this.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };
        extendAnimation.setAnimationListener(new SimpleAnimateListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Clearing the field on end leaves nothing for the next call to cancel.
                extendAnimation = null;
            }
        });
        // Duration in milliseconds equals the extra height in dp; e.g. deltaHeight 96 px at
        // density 2.0 gives 48 ms.
        extendAnimation.setDuration(
                (int)
                        (deltaHeight
                                / getContext().getResources().getDisplayMetrics().density)
        );
        startAnimation(extendAnimation);
        return true;

    }

    public synchronized boolean animateCollapse() {
        if (collapseAnimation != null) {
            collapseAnimation.cancel();
        }
        collapseAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Mirror of the extend formula. With minHeight 56 and deltaHeight 96, a quarter of
                // the way through gives 56 + 96 × 0.75 = 128.
                DropDownAnimateLayout.this.getLayoutParams().height = (int) (minHeight + deltaHeight * (1 - interpolatedTime));
                DropDownAnimateLayout.this.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };
        collapseAnimation.setAnimationListener(new SimpleAnimateListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                collapseAnimation = null;
            }
        });
        collapseAnimation.setDuration((int) (deltaHeight / getContext().getResources().getDisplayMetrics().density));
        startAnimation(collapseAnimation);
        return true;
    }

    public void animateSlideDown(Animation.AnimationListener animListener) {
        final Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        // A null listener leaves the loaded animation without one.
        if (animListener != null) {
            slideDown.setAnimationListener(animListener);
        }
        // Unlike the height animations, this one is not stored, so this class cannot cancel it.
        startAnimation(slideDown);
    }

}
