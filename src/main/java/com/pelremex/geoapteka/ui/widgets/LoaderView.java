package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Spinning loading indicator; callers only show and hide it.
 */
public class LoaderView extends ProgressBar {

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
