/*
 * FrameLayout that shows a listener each touch event passing through onInterceptTouchEvent.
 * Interception itself is left to FrameLayout's default.
 */
package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MorionTouchDetectorLayout extends FrameLayout {

	private OnTouchListener mMorionListener;

	public MorionTouchDetectorLayout(Context context) {
		super(context);
	}

	public MorionTouchDetectorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MorionTouchDetectorLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MorionTouchDetectorLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMorionListener != null) {
			// The listener's return value is discarded, so it cannot consume or intercept the
			// event.
			mMorionListener.onTouch(this, ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setMorionTouchListener(OnTouchListener l) {
		mMorionListener = l;
	}
}
