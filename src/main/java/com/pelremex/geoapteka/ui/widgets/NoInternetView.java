/*
 * Lays itself out as a centred vertical column, inflates widget_no_internet_view into itself, and
 * listens to the retryBtn inside that layout. Each click is passed on to the one retry listener
 * that the screen sets.
 */
package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelremex.geoapteka.R;

/**
 * The "no connection" picture with a message and a retry button; a tap on the button reaches the
 * OnRetryBtnClickListener.
 */
public class NoInternetView extends LinearLayout implements View.OnClickListener {

    public interface OnRetryBtnClickListener {
        void onRetry(View v);
    }

    private OnRetryBtnClickListener onRetryBtnClickListener;

    public NoInternetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Passing this as root attaches the inflated views as children, so retryBtn must exist in
        // that layout for the next call to work.
        inflate(getContext(), R.layout.widget_no_internet_view, this);
        findViewById(R.id.retryBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that come while no listener is set are dropped.
        if (onRetryBtnClickListener != null) {
            onRetryBtnClickListener.onRetry(v);
        }
    }

    public void setOnRetryBtnClickListener(OnRetryBtnClickListener listener) {
        this.onRetryBtnClickListener = listener;
    }
}
