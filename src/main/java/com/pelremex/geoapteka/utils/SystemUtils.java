/*
 * Holds stateless static helpers for screens. They show and hide the soft keyboard for the focused
 * view, clear toolbar insets, and turn millisecond durations into text with word forms chosen by
 * number. They also read display size and density and format hex strings, counts, money and phone
 * numbers. Methods that build text read their strings from the resources of the Context they are
 * given. getRefactorUpdateTime relies on getTextByCount to pick one of three word forms.
 */
package com.pelremex.geoapteka.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import com.pelremex.geoapteka.R;

import java.util.concurrent.TimeUnit;

public class SystemUtils {

    public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Passed to TimeUnit.HOURS.toMillis to give the 3,600,000 ms threshold that splits minute text
     * from hour text in both time formatters.
     */
    public static final int ONE_HOUR = 1;

    /**
     * Hide key board
     *
     * @param activity
     */
    public static void hideKeyBoard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // With no focused view there is no window token to target, so the call does nothing;
            // showKeyBoard behaves the same way.
            if (activity.getCurrentFocus() != null) {
                IBinder binder = activity.getCurrentFocus().getWindowToken();

                if (binder != null) {
                    imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    /**
     * Show key board
     */
    public static void showKeyBoard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (activity.getCurrentFocus() != null) {
                IBinder binder = activity.getCurrentFocus().getWindowToken();

                if (binder != null) {
                    // The token is only checked for presence, while the request itself targets the
                    // focused view.
                    imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * Toolbar indents removal
     */
    public static void initToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            // Sets both the start and end content insets to zero so toolbar content can reach the
            // edges; a null toolbar is ignored.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
    }

    /**
     * Time conversion
     *
     * @param time
     * @param context
     * @return
     */
    public static String getRefactorTime(long time, Context context) {
        String refactorTime;
        // Zero and negative durations both map to the no_time string.
        if (time <= 0) {
            refactorTime = context.getResources().getString(R.string.no_time);
            //min
        } else if (time < TimeUnit.HOURS.toMillis(ONE_HOUR)) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            refactorTime = minutes + " " + context.getString(R.string.min);
            // hours
        } else {
            // Hours are truncated, e.g. 5,400,000 ms (90 min) gives 1 and the text "> 1" with the
            // one_hour form; 2 hours or more uses many_hours.
            long hoursCount = TimeUnit.MILLISECONDS.toHours(time);
            refactorTime = "> " + hoursCount + " " + (hoursCount > 1 ? context.getString(R.string.many_hours) : context.getString(R.string.one_hour));
        }
        return refactorTime;
    }

    /**
     * Time conversion
     *
     * @param time
     * @param context
     * @return
     */
    public static String getRefactorUpdateTime(long time, Context context) {
        if (time <= 0) {
            // Negative input is clamped to 0 so it falls into the minute branch as 0 minutes
            // instead of giving a negative count.
            time = 0;
        }
        String refactorTime = context.getString(R.string.updated);
        // hours
        if (time >= TimeUnit.HOURS.toMillis(ONE_HOUR)) {
            long hoursCount = TimeUnit.MILLISECONDS.toHours(time);
            // getTextByCount picks the hour form, e.g. 1 or 21 hours pick only_one_hour, 3 picks
            // one_hour, and 5 or 11 pick many_hours.
            refactorTime += " " + hoursCount + " " + SystemUtils.getTextByCount(
                    new String[]{context.getString(R.string.only_one_hour), context.getString(R.string.one_hour), context.getString(R.string.many_hours)}, hoursCount);
            //min
        } else {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
            refactorTime += " " + minutes + " " + SystemUtils.getTextByCount(
                    new String[]{context.getString(R.string.updated_one_minute), context.getString(R.string.update_minutes), context.getString(R.string.updated_one_minut)}, minutes);
        }
        // The result joins updated, the count, the chosen form and back, with single spaces
        // between them.
        return refactorTime + " " + context.getString(R.string.back);
    }

    /**
     * @param words The three forms of a word
     * @param count The number that selects the suitable word form
     * @return Right word form for the number
     */
    public static String getTextByCount(String[] words, long count) {
        String word;
        // Index 0 is for counts ending in 1 except 11, 111 and so on, and index 1 is for endings 2
        // to 4 except 12 to 14. Index 2 covers everything else, including 0 and the teens. The
        // array needs at least three entries. Negative counts give negative remainders in Java, so
        // they always take index 2.
        if ((count % 10 == 1) && (count % 100 != 11)) {
            word = words[0];
        } else if (((count % 10 == 2) && (count % 100 != 12)) || ((count % 10 == 3) && (count % 100 != 13)) || ((count % 10 == 4) && (count % 100 != 14))) {
            word = words[1];
        } else {
            word = words[2];
        }
        return word;
    }

    /**
     * @param activity The activity
     * @return Returns full screen height
     */
    public static int getFullHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point in pixels; the two methods read x as the width and y as the
        // height.
        display.getSize(size);
        return size.y;
    }

    /**
     * @param activity The activity
     * @return Returns full screen width
     */
    public static int getFullWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Converts bytes to a lowercase hex string.
     *
     * @param bytes
     * @return
     */
    public static String byteArrayToHexString(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff removes sign extension, and adding 0x100 forces three hex digits
            // so that substring(1) keeps two with a leading zero. For example, byte 0x0A gives
            // "10a" and then "0a", and byte -1 gives 255+256, which is "1ff" and then "ff".
            result +=
                    Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * If number < 1, we set "< 1" instead number.
     */
    public static String roundCount(Context context, float count) {
        // The cast truncates toward zero, so 2.9 shows as 2, while 0.5 or any negative value shows
        // as "< 1"; the amount string follows after a space.
        int tmp = (int) count;
        String medicineText = "";
        if (tmp < 1) {
            medicineText += "< 1";
        } else {
            medicineText += tmp;
        }
        medicineText += " " + context.getString(R.string.amount);
        return medicineText;
    }

    /**
     * Generate money and currency string.
     * @param context   base android context.
     * @param money     needed money float value.
     * @return          formatted money string value.
     */
    public static String generateMoney(Context context, Float money) {
        // %.2f rounds to two decimals using the default locale, whose separator may already be a
        // comma; only a dot is replaced. Without a Context, the number is returned as formatted,
        // with no currency suffix.
        String value = String.format("%.2f", money);

        if (context != null) {
            value = value.replace(".", ",");
            value += context.getString(R.string.currency_uah);
        }

        return value;
    }

    /**
     * Get context screen density dpi.
     *
     * @param context Base Android context.
     * @return
     */
    public static int getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static String getFormattedNumber(String rawPhone, String countryCode, String space) {
        if (!TextUtils.isEmpty(rawPhone)) {

            String phone = rawPhone;

            // Only spaces, parentheses, dots, plus signs and hyphens are stripped; any other
            // character stays and is placed like a digit.
            phone = phone.replace(" ", "");
            phone = phone.replace("(", "");
            phone = phone.replace(")", "");
            phone = phone.replace(".", "");
            phone = phone.replace("+", "");
            phone = phone.replace("-", "");

            boolean isImportantUkrainePhone = phone.length() >= 12;

            // The country code is removed only when 12 or more characters remain, so a shorter
            // number that merely starts with the same digits is kept whole. replaceFirst reads
            // countryCode as a regular expression.
            if (phone.startsWith(countryCode) && isImportantUkrainePhone) {
                phone = phone.replaceFirst(countryCode, "");
            }

            // The number is built from the end, then reversed back
            String result = "";
            String phoneReverse = "";
            phoneReverse += new StringBuilder(phone).reverse().toString();

            // Working on the reversed string places separators by distance from the end: spaces go
            // before the last 2, the last 4 and the last 7 characters. A ")" is added there when
            // more characters precede them.
            for (int i = 0; i < phoneReverse.length(); i++) {
                switch (i) {
                    case 2:
                        result += space;
                        break;
                    case 4:
                        result += space;
                        break;
                    case 7:
                        result += space;
                        if (phoneReverse.length() > 7) {
                            result += ")";
                        }
                        break;
                    case 9:
                        // At the tenth character from the end, the loop writes "( 0", the reversed
                        // country code and "+", then stops, so that character and any earlier ones
                        // are not copied. E.g. "380441234567" with code "38" and a space becomes
                        // "0441234567" and then "+380 (44) 123 45 67", while the 7-digit "1234567"
                        // gives "123 45 67".
                        result += "( 0";
                        result += new StringBuilder(countryCode).reverse().toString() + "+";
                        break;
                }
                if (i == 9)
                    break;
                result += phoneReverse.charAt(i);
            }
            // Reversing restores reading order, which is why the country code was reversed before
            // it was appended.
            return new StringBuffer(result).reverse().toString();
        }
        return "";
    }
}
