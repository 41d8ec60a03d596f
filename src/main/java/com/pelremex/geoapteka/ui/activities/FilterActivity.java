/*
 * Hosts the filter screen: a FilterFragment built from the launching intent's extras, a title line
 * and a banner web view. When the banner yields a search variant, the activity finishes with
 * RESULT_AD and puts the variant's id, name and path in AD_ID, AD_NAME and AD_PATH for the caller.
 * The banner URL arrives asynchronously from the ad controller. When the fragment reports a new
 * filter name, the title becomes the TITLE extra followed by that name.
 */
package com.pelremex.geoapteka.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController;
import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.ui.fragments.FilterFragment;
import com.pelremex.geoapteka.ui.utils.BannerWebClient;

public class FilterActivity extends BaseActivity implements FilterFragment.OnFilteredListener {

    /**
     * Extra keys of the result intent sent back with RESULT_AD. FULL_TITLE is instead read from
     * the launching intent as the initial title.
     */
    public static final String AD_NAME = "AD_NAME";
    public static final String AD_PATH = "AD_PATH";
    public static final String AD_ID = "AD_ID";
    public static final String FULL_TITLE = "FULL_TITLE";
    /**
     * Result code that lets the caller tell a banner-chosen search apart from other results.
     */
    public static final int RESULT_AD = 13666;
    private TextView title;
    /**
     * Base text from the TITLE extra. onFilterNameChanged appends the filter name to it, so the
     * base stays fixed while the shown title changes.
     */
    private String titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);
        final WebView web = (WebView) findViewById(R.id.banner);
        //This is for to fit into the screen properly
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        // The override gets the variant picked in the banner and hands it back to the caller
        // instead of searching here.
        web.setWebViewClient(new BannerWebClient(this) {
            @Override
            public void startSearch(AutoCompleteVariant acv) {
                Intent i = new Intent();
                i.putExtra(AD_ID, acv.getId());
                i.putExtra(AD_NAME, acv.getName());
                i.putExtra(AD_PATH, acv.getAdPath());
                FilterActivity.this.setResult(RESULT_AD, i);
                // Ending here routes through the overridden finish, so the slide_up exit animation
                // plays as well.
                FilterActivity.this.finish();
            }
        });
        // The banner page loads only when the ad controller reports a URL; on failure the web view
        // stays empty.
        GeoApplication.getMainController().getAdController().addListener(new IAdvertisementController.BannerUrlListener() {
            @Override
            public void onSuccess(String path) {
                web.loadUrl(path);
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });

        titleText = getIntent().getStringExtra("TITLE");

        title = (TextView) findViewById(R.id.title);
        title.setText(getIntent().getStringExtra(FULL_TITLE));
        // Only on first creation, because after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            FilterFragment filterFragment = new FilterFragment();
            // The fragment receives every extra of the launching intent as its arguments,
            // including TITLE and FULL_TITLE.
            filterFragment.setArguments(getIntent().getExtras());
            filterFragment.setOnFilteredListener(this);
            getFragmentManager().beginTransaction().replace(R.id.contentFrame, filterFragment).commit();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish(): it sets no enter animation and slide_up as the exit
        // animation while this screen closes.
        overridePendingTransition(0, R.anim.slide_up);
    }

    @Override
    public void onWasChanged(String filterName) {

    }

    @Override
    public void onPressedAccept(String filterName) {

    }

    @Override
    public void onFilterNameChanged(String name) {
        // Example: TITLE "Drugs" and name "Open now" give "Drugs, Open now". A missing TITLE extra
        // gives "null, Open now".
        title.setText(titleText + ", " + name);
    }

    @Override
    public void onFilterNotChanged() {

    }
}
