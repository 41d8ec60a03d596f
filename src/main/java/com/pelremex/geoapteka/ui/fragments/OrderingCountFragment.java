/*
 * Quantity step of the ordering flow. The field takes input through a min-max filter starting at
 * 1, forwards every text change to the host OrderActivityNew, and enables Next once anything is
 * typed.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;
import com.pelremex.geoapteka.utils.AnalyticsHelper;
import com.pelremex.geoapteka.utils.InputFilterMinMax;

public class OrderingCountFragment extends OrderingCountBaseFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.title_order_max_quantity);
    }

    @Override
    protected String getTip() {
        return "";
    }

    @Override
    protected void setEditText() {
        // InputFilterMinMax receives the bounds 1 and Integer.MAX_VALUE. setFilters replaces any
        // filters the layout had set.
        InputFilterMinMax filter = new InputFilterMinMax(1, Integer.MAX_VALUE);
        editText.setFilters(new InputFilter[]{filter});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((OrderActivityNew) getActivity()).setQuantity(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void sendAnalyticsInfo() {
        Bundle itemInfo = new Bundle();

        AnalyticsHelper.sendAnalytics("count_entered", itemInfo);
    }

    /**
     * Checks only that some text is present, not what value it holds.
     */
    @Override
    public boolean isNextEnabled() {
        return editText.getText().toString().length() > 0;
    }

    @Override
    public void updateFragment() {

    }
}
