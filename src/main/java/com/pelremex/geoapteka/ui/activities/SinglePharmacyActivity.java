/*
 * Hosts the pharmacy detail fragment and shows a one-time help guide overlay on top of it after a
 * delay. On tablets the window dims what lies behind it, and the root width is reset when the
 * configuration changes. The fragment is created only on a fresh start; it retains its instance,
 * receives the intent extras as arguments, and calls back through onPageLoaded while the guide is
 * unseen. That callback posts a delayed task that scrolls the page to the top, shows the help
 * views and records the guide as seen. The pending task is cancelled on pause and destroy and
 * posted again on resume.
 */
package com.pelremex.geoapteka.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.ui.fragments.SinglePharmacyPage;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;
import com.pelremex.geoapteka.utils.SystemUtils;

public class SinglePharmacyActivity extends BaseActivity implements SinglePharmacyPage.OnPageLoaded, View.OnClickListener {

    public static final float DIM_VALUE_FOR_BACKGROUND = 0.5f;  //dim amount behind the activity window
    public static final int GUIDE_DELAY_MILLIS = 10000;	//delay in milliseconds before the guide is shown
    /**
     * These values equal the key strings OrderActivityNew reads from its intent, so renaming a key
     * means changing both places.
     */
    public static final String SHOP_ID = "SHOP_ID";
    public static final String SHOP_NAME = "SHOP_NAME";
    public static final String DRUG_ID = "DRUG_ID";
    public static final String MEDICINE_COUNT = "MEDICINE_COUNT";
    public static final String MEDICINE_COST = "MEDICINE_COST";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String SHOP_LONGITUDE = "SHOP_LONGITUDE";
    public static final String SHOP_LATITUDE = "SHOP_LATITUDE";

    private SinglePharmacyPage fragment;
    private Boolean isTablet;
    private ISettingsManager settings;
    private View helpContent;
    private View next;	//guide: single pharmacy page
    private View clickZone;
	private NoInternetView noInternetView;

    public Handler guideDelayHandler = new Handler();
    /**
     * Set once the page reports that it has loaded; onResume uses it to restart the guide timer.
     */
    public boolean onPageLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		settings = GeoApplication.getMainController().getSettingsController();
        isTablet = GeoApplication.isTablet();
		if (isTablet) {
			updateView();
		}
        setContentView(R.layout.activity_single_pharmacy);
		initView();
        initActionBar();
        // On recreation the fragment manager restores the retained fragment, so this block is
        // skipped.
        if (savedInstanceState == null) {
            fragment = new SinglePharmacyPage();
			// The listener is attached only while STEP_4 is unseen, so the delayed guide is
			// scheduled only in that case.
			if (!settings.isUserSawGuide(ISettingsManager.STEP_4)) {
				fragment.setOnPageLoadedListener(this);
			}
			if (isTablet) {
				fragment.setActivityNoInternetView(noInternetView);
			}
            fragment.setRetainInstance(true);
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
        }
    }

	private void initView() {
		helpContent = findViewById(R.id.helpContent);
		// Some layouts may lack the guide views, so each lookup is checked for null before a
		// listener is attached.
		if(helpContent != null) helpContent.setOnClickListener(this);

		next = findViewById(R.id.next);
		if(next != null) next.setOnClickListener(this);
		clickZone = findViewById(R.id.clickZone);
		if(clickZone != null) clickZone.setOnClickListener(this);

		noInternetView = (NoInternetView) findViewById(R.id.noInternetView);
	}

    private void updateView() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.dimAmount = DIM_VALUE_FOR_BACKGROUND;
        this.getWindow().setAttributes(params);
    }

    private void initActionBar() {
		SystemUtils.initToolbar((Toolbar) findViewById(R.id.navBar));
        findViewById(R.id.closBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation; the closing window slides right and fades.
        overridePendingTransition(0, R.anim.slide_right_and_fade);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View v = findViewById(R.id.rootContainer);
        if(GeoApplication.isTablet()) {
            // On tablets the root width is reset to the fixed window-size dimension, read again
            // for the new configuration.
            v.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.acitivty_window_size);
            v.requestLayout();
        }
    }

	@Override
	public void onPageLoaded() {
		onPageLoaded = true;
		guideDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked again when the task runs, so the guide appears only once even if more
				// than one task was posted.
				if (!settings.isUserSawGuide(ISettingsManager.STEP_4)) {
					fragment.scrollScreenToTop();
					hideOrShowHelp(View.VISIBLE);
					settings.userSawByStepGuide(ISettingsManager.STEP_4, true);
				}
			}
		}, GUIDE_DELAY_MILLIS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (onPageLoaded && !settings.isUserSawGuide(ISettingsManager.STEP_4)) {
			// Any pending task is cancelled first, so only one GUIDE_DELAY_MILLIS timer runs after
			// resume.
			guideDelayHandler.removeCallbacksAndMessages(null);
			onPageLoaded();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		guideDelayHandler.removeCallbacksAndMessages(null);
	}

	private void hideOrShowHelp(int visible) {
		helpContent.setVisibility(visible);
		next.setVisibility(visible);
		if (clickZone != null) {
			clickZone.setVisibility(visible);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the help content, the next view or the click zone hides the whole guide.
		hideOrShowHelp(View.GONE);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		guideDelayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
