package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * Autocomplete field that gives up focus when Back closes the keyboard, so the search screens
 * see the field lose focus and restore their toolbar. The key reaches the field before the
 * keyboard takes it (key pre-IME).
 */
public class KeyPrimeAutoCompleteTextView extends AutoCompleteTextView {

    public KeyPrimeAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
