/*
 * Stores the app's user preferences through a Settings store: language id, map type, last selected
 * coordinates, language marks saved under caller-supplied keys, and per-step guide flags. Changes
 * to map type and applied language are announced by posting events on the BusProvider bus. init
 * must be called before any other method, because it creates mSettings.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.data.model.event.LangWasChangedEvent;
import com.pelremex.geoapteka.data.model.event.MapTypeWasChangedEvent;
import com.pelremex.geoapteka.utils.BusProvider;
import com.pelremex.geoapteka.utils.Settings;

import java.util.Locale;

public class SettingsManager implements ISettingsManager {

    public final static String USER_LATITUDE = "USER_LATITUDE";
    public final static String USER_LONGITUDE = "USER_LONGITUDE";
    public final static String USER_SAW_GUIDE = "isUserSawGuide";

    private IMainController mMC;
    private Context mContext;
    private Settings mSettings;

    @Override public void init(Context context, IMainController mainController) {
        mContext=context.getApplicationContext();
        mMC=mainController;

        // get application Preferences
        mSettings = new Settings(mContext, "settingsName");
    };

    @Override public void setLangId(String in) {
        mSettings.putString("langId",in);
    };

    /**
     * When nothing is stored, the language comes from the system locale and is not saved. A
     * default locale of uk_UA gives "ua". Any other language, such as en_US, gives "ru".
     */
    @Override public String getLangId() {
        String current=mSettings.getString("langId", null);
        if (TextUtils.isEmpty(current)) {
            // if stored nothing, load system default
            Locale loc = Locale.getDefault();

            // Compares display names, each rendered in the default locale, rather than comparing
            // language codes directly.
            boolean isUkr = loc.getDisplayLanguage().equals(new Locale("uk").getDisplayLanguage());
            return isUkr ? "ua" : "ru";
        }
        return mSettings.getString("langId", "");
    }

    @Override public void setMapType(int in) {
        mSettings.putInt("MAP_TYPE",in);
        BusProvider.getInstance().post(new MapTypeWasChangedEvent());
    };

    @Override public int getMapType() {
        return mSettings.getInt("MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
    };

    /**
     * "ru" and "ua" map to ru_RU and uk_UA. Any other value leaves the configuration's locale
     * unassigned. The application's resources are updated before LangWasChangedEvent is posted, so
     * listeners already see the new configuration.
     */
    @Override
    public void initCurrentLanguageForApplication() {
        Configuration configuration = new Configuration();

        switch (getLangId()) {
            case "ru":
                configuration.locale = new Locale("ru", "RU");
                break;
            case "ua":
                configuration.locale = new Locale("uk", "UA");

                break;
        }
        mContext.getApplicationContext().
                getResources().
                updateConfiguration(configuration,
                        mContext.getResources().getDisplayMetrics());

        BusProvider.getInstance().post(new LangWasChangedEvent());
    }

    @Override public void setSelectedLocation(double latitude, double longitude) {
        mSettings.putDouble(USER_LATITUDE, latitude);
        mSettings.putDouble(USER_LONGITUDE, longitude);
    }

    /**
     * Both coordinates default to 0 when unset. The method returns null if either one is 0, so a
     * stored point on the equator or the prime meridian also reads as no selection.
     */
    @Override public Location getSelectedLocation() {
        Location selectedLocation = null;

        double latitude = mSettings.getDouble(USER_LATITUDE, 0);
        double longitude = mSettings.getDouble(USER_LONGITUDE, 0);

        if (latitude != 0 && longitude != 0) {
            selectedLocation = new Location("Cached");

            selectedLocation.setLatitude(latitude);
            selectedLocation.setLongitude(longitude);
        }

        return selectedLocation;
    }

    @Override
    public String getLangIdByKey(String url) {
        return mSettings.getString(url, null);
    }

    /**
     * Saves the current language, as resolved by getLangId, under the given key. getLangIdByKey
     * returns null for a key never saved.
     */
    @Override
    public void setLangIdByKey(String url) {
        mSettings.putString(url, getLangId());
    }

    /**
     * The key is the prefix plus the step number; step 2 reads "isUserSawGuide2". Unknown steps
     * report false.
     */
    @Override
    public boolean isUserSawGuide(int stepConstant) {
        return mSettings.getBoolean(USER_SAW_GUIDE + stepConstant, false);
    }

    @Override
    public void userSawByStepGuide(int stepConstant, boolean isUserSawGuide) {
        mSettings.putBoolean(USER_SAW_GUIDE + stepConstant, isUserSawGuide);
    }
}
