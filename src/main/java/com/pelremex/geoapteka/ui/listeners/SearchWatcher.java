/*
 * Text watcher that sends the autocomplete field's full current text to the phone search fragment
 * once the length reaches the field's autocomplete threshold.
 */
package com.pelremex.geoapteka.ui.listeners;

import android.text.Editable;
import android.widget.AutoCompleteTextView;

import com.pelremex.geoapteka.ui.fragments.PhoneSearchDrugFragment;
import com.pelremex.geoapteka.ui.widgets.listeners.SimpleTextWatcher;

public class SearchWatcher extends SimpleTextWatcher {

    public final AutoCompleteTextView editText;
    public final PhoneSearchDrugFragment fragment;

    public SearchWatcher(PhoneSearchDrugFragment fragment, AutoCompleteTextView editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shorter input sends nothing; e.g. with threshold 3, typing "as" sends no request and
        // "asp" sends "asp".
        if (s.length() >= editText.getThreshold()) {
            fragment.sendRequest(editText.getText().toString());
        }
    }
}
