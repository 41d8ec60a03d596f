package com.pelremex.geoapteka.ui.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelremex.geoapteka.R;

/**
 * Activity which is used for situations
 * if phone doesn't have google play services or
 * if user use device which don't have support
 */
public class NoServicesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_services);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ImageView imageViewEmptyBackground;
        imageViewEmptyBackground = (ImageView) findViewById(R.id.empty_bg);
        imageViewEmptyBackground.setImageDrawable(getResources().getDrawable(
                R.drawable.bg_alert));
        super.onConfigurationChanged(newConfig);
    }
}
