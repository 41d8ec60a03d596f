package com.pelremex.geoapteka.ui.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts an edit while the text, spaces left out, either matches the pattern or can still grow
 * into a match. "38 0" passes "^380\d{9}$"; "39" does not.
 */
public class PartialRegexInputFilter implements InputFilter {

    private final Pattern pattern;

    public PartialRegexInputFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = pattern.matcher(result.replace(" ", ""));
        // hitEnd after a failed match means the input ran out before the pattern did, so more
        // characters could still complete it.
        if (matcher.matches() || matcher.hitEnd()) {
            return null;
        }
        return dest.subSequence(dstart, dend);
    }
}
