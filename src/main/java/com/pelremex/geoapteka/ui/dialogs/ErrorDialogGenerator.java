/*
 * Builds and caches the list dialogs the app shows for no connection, slow connection, no search
 * results and a too-short search, all styled through makeBuilder. Each getter first calls
 * forgetOtherContext. It then builds its dialog only if the cached one is null, so the cache
 * belongs to the last non-null context passed in. Callers pick the action by comparing the
 * selected index with the button code constants.
 */
package com.pelremex.geoapteka.ui.dialogs;

import android.content.Context;

import com.pelremex.geoapteka.R;

import uk.me.lewisdeane.ldialogs.BaseDialog;
import uk.me.lewisdeane.ldialogs.CustomListDialog;

/**
 * @package com.pelremex.geoapteka.ui.dialogs;
 */
public class ErrorDialogGenerator {

    /**
     * Button codes are the positions of the options in each dialog's string array: wait is item 0
     * and retry is item 1.
     */
    public static final int NO_INTERNET_WAIT_BUTTON_CODE = 0;
    public static final int NO_INTERNET_RETRY_BUTTON_CODE = 1;

    /**
     * These are the same positions as in the no-internet dialog, since both dialogs list wait
     * first and then retry.
     */
    public static final int SLOW_INTERNET_WAIT_BUTTON_CODE = 0;
    public static final int SLOW_INTERNET_RETRY_BUTTON_CODE = 1;

    /**
     * The one-button dialogs have a single item, so their only code is 0.
     */
    public static final int NO_RESULTS_BUTTON_CODE = 0;

    public static final int TO0_SHORT_BUTTON_CODE = 0;

    /**
     * Each dialog is built once for the context that asks and cached. Later calls with the same
     * context return the same instance; a call with another context drops every cached dialog, so
     * none is shown in a window that is gone. A null context keeps the cache as it is. Callers
     * reset its list listener before every show.
     */
    private static CustomListDialog mNoInternet;
    private static CustomListDialog mSlowInternet;
    private static CustomListDialog mNoResult;
    private static CustomListDialog mShortSearch;
    /**
     * The context the cached dialogs were built with; it is compared by reference.
     */
    private static Context mContext;

    public static CustomListDialog getNoInternetDialog(Context c) {
        forgetOtherContext(c);

        // The strings are read from c, so the first call after a reset needs a non-null context.
        if (mNoInternet == null) {

            String[] str = new String[2];

            str[0] = c.getString(R.string.dialog_no_internet_wait);
            str[1] = c.getString(R.string.dialog_no_internet_retry);

            CustomListDialog.Builder builder = makeBuilder(c, R.string.dialog_no_internet_title, str);

            mNoInternet = builder.build();
        }

        return mNoInternet;
    }

    public static CustomListDialog getSlowInternetDialog(Context c) {
        forgetOtherContext(c);

        if (mSlowInternet == null) {
            String[] str = new String[2];

            str[0] = c.getString(R.string.dialog_slow_internet_wait);
            str[1] = c.getString(R.string.dialog_slow_internet_retry);

            CustomListDialog.Builder builder = makeBuilder(c, R.string.dialog_slow_internet_title, str);

            mSlowInternet = builder.build();
        }
        return mSlowInternet;
    }

    public static CustomListDialog getNoResultsDialog(Context c) {
        forgetOtherContext(c);

        if (mNoResult == null) {

            String[] str = new String[1];

            str[0] = c.getString(R.string.dialog_no_results_ok);

            CustomListDialog.Builder builder = makeBuilder(c, R.string.dialog_no_results_title, str);

            mNoResult = builder.build();
        }
        return mNoResult;
    }

    public static CustomListDialog getSearchIsTooShortDialog(Context c) {
        forgetOtherContext(c);

        if (mShortSearch == null) {
            String[] str = new String[1];

            str[0] = c.getString(R.string.dialog_short_search_ok);

            CustomListDialog.Builder builder = makeBuilder(c, R.string.dialog_short_search_title, str);

            mShortSearch = builder.build();
        }
        return mShortSearch;
    }

    private static void forgetOtherContext(Context c) {
        // Identity comparison means a different Context object always resets the cache. For
        // example, calls with activity A, then B, then A rebuild each dialog three times.
        if (c != null && c != mContext) {
            mNoInternet = null;
            mSlowInternet = null;
            mNoResult = null;
            mShortSearch = null;
            mContext = c;
        }
    }

    /**
     * The options become list items in the given order, which fixes the index that list listeners
     * receive.
     */
    private static CustomListDialog.Builder makeBuilder(Context c, int title, String[] options) {

        CustomListDialog.Builder builder = new CustomListDialog.Builder(c, c.getString(title), options);
        builder.darkTheme(false);
        builder.titleColorRes(R.color.dialog_title_color);
        builder.titleAlignment(BaseDialog.Alignment.CENTER);
        builder.titleTextSize(16);
        builder.itemColorRes(R.color.dialog_text_color);
        builder.itemTextSize(14);
        builder.itemAlignment(BaseDialog.Alignment.CENTER);
        builder.listItemLayoutId(R.layout.dialog_adapter_list_item);

        return builder;
    }
}
