/*
 * Sets up the process when it starts: crash reporting, analytics, the image loader and a tablet
 * flag, then it builds the MainController and applies the saved language. It also exposes static
 * accessors for the application context, the controller and the screen shape. mContext has to be
 * assigned before initScreenSize and MainController.init run, because both read it. The static
 * getters return null until onCreate has finished.
 */
package com.pelremex.geoapteka;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.pelremex.geoapteka.controllers.MainController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;

import io.fabric.sdk.android.Fabric;

public class GeoApplication extends Application {
    private static Boolean isTablet;
    private static Context mContext;
    private static MainController mMainController;

    public static Context getContext() {
        return mContext;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Assigned before the steps below because initScreenSize and the controllers read this
        // static context.
        mContext = getApplicationContext();
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        initImageLoader();
        initScreenSize();
        mMainController = new MainController();
        mMainController.init(mContext);
        // Must come after init, because the settings controller is reached through the initialized
        // MainController.
        mMainController.getSettingsController().initCurrentLanguageForApplication();
    }

    private static void initScreenSize() {
        int screenLayout = mContext.getResources().getConfiguration().screenLayout;
        // Only the screen-size bits are kept. LARGE and XLARGE count as a tablet, and SMALL or
        // NORMAL do not.
        isTablet = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void initImageLoader() {
        StorageUtils.getCacheDirectory(getApplicationContext());
        // The memory cache is an LRU of 2097152 bytes (2 × 1024 × 1024, so 2 MiB). Decoded images
        // are capped at 480x800 in memory, and only one size of each image is kept there. Three
        // loader threads run, and images are saved to disk at 480x320.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCacheExtraOptions(480, 800).memoryCache(new LruMemoryCache(2097152)).memoryCacheSize(2097152).threadPoolSize(3).threadPriority(4).denyCacheImageMultipleSizesInMemory().diskCacheExtraOptions(480, 320, null).build();
        ImageLoader.getInstance().init(config);
    }

    public static Boolean isTablet() {
        // The flag is computed lazily if a caller asks before it has been set.
        if (isTablet == null) {
            initScreenSize();
        }
        return isTablet;
    }

    public static Boolean isPortret() {
        // Read fresh on each call, so the answer follows the current rotation.
        return Configuration.ORIENTATION_PORTRAIT == mContext.getResources().getConfiguration().orientation;
    }

    public static IMainController getMainController() {
        return mMainController;
    }
}
