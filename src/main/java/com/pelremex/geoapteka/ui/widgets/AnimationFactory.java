package com.pelremex.geoapteka.ui.widgets;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card flip between the children of a ViewAnimator: the shown child turns edge-on during the first
 * half of the duration, then the next child turns in from the other edge.
 */
public class AnimationFactory {

    public enum FlipDirection {
        /**
         * The card turns from left to right and the previous child comes in.
         */
        LEFT_RIGHT(90f),
        /**
         * The card turns from right to left and the next child comes in.
         */
        RIGHT_LEFT(-90f);

        private final float outDegrees;

        FlipDirection(float outDegrees) {
            this.outDegrees = outDegrees;
        }
    }

    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long duration) {
        long half = duration / 2;

        Animation outAnimation = new FlipAnimation(0f, direction.outDegrees);
        outAnimation.setDuration(half);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        Animation inAnimation = new FlipAnimation(-direction.outDegrees, 0f);
        inAnimation.setDuration(half);
        inAnimation.setStartOffset(half);
        inAnimation.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(outAnimation);
        viewAnimator.setInAnimation(inAnimation);
        if (direction == FlipDirection.RIGHT_LEFT) {
            viewAnimator.showNext();
        } else {
            viewAnimator.showPrevious();
        }
    }

    /**
     * Turns a view about its vertical centre line from one angle to another.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private Camera camera;
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            // Before its offset the incoming view is held at its start angle, edge-on.
            setFillBefore(true);
            setFillEnabled(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
