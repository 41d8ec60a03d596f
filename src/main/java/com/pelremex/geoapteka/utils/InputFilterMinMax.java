package com.pelremex.geoapteka.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the whole text stays a whole number from min to max. An empty field is
 * allowed, so the text can be erased.
 */
public class InputFilterMinMax implements InputFilter {

    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.length() == 0) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a number or out of int range: the edit is refused below.
        }
        return dest.subSequence(dstart, dend);
    }
}
