/*
 * Lets the user pick the app language, Russian or Ukrainian, and the Google Maps display type.
 * Both are stored through the settings manager from the main controller. assignViews finds the
 * views and checks the buttons that match the stored values before attaching listeners, so the
 * initial selection writes nothing back. A language change stores the id, applies it to the
 * application, and then resets each label's text from its string resource.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.ui.widgets.NavigationToolbar;

public class SettingsFragment extends BaseFragment {

    private NavigationToolbar toolbar;
    private TextView topLabel, labelChooseMapType;
    private RadioGroup langRadioGroup, mapRadioGroup;
    private RadioButton langRussian, langUkr, scheme, satellite, hybrid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        assignViews(v);

        return v;
    }

    private void assignViews(View v){

        initNavBar((Toolbar) v.findViewById(R.id.navBar));

        // Declared final so the anonymous listeners below can use it.
        final ISettingsManager settings = GeoApplication.getMainController().getSettingsController();

        toolbar = (NavigationToolbar) v.findViewById(R.id.toolbar);
        topLabel = (TextView) v.findViewById(R.id.topLabel);
        labelChooseMapType = (TextView) v.findViewById(R.id.labelChooseMap);

        langRadioGroup = (RadioGroup) v.findViewById(R.id.langRadioGroup);
        langRussian = (RadioButton) v.findViewById(R.id.langRussian);
        langUkr = (RadioButton) v.findViewById(R.id.langUkr);

        // Called before the listener is attached, so checking the stored language does not call
        // setLangId again.
        checkLang(settings);

        langRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // "ru" and "ua" are the only ids checkLang recognises, so the two switches
                        // must stay in step.
                        switch(checkedId){
                            case R.id.langRussian:
                                settings.setLangId("ru");
                                break;
                            case R.id.langUkr:
                                settings.setLangId("ua");
                                break;
                        }
                        // The language is applied before updateLanguage runs, so each
                        // setText(resId) there resolves against the new language.
                        settings.initCurrentLanguageForApplication();

                        updateLanguage();
                    }
                });

        mapRadioGroup = (RadioGroup) v.findViewById(R.id.mapRadioGroup);
        scheme = (RadioButton) v.findViewById(R.id.schem);
        satellite = (RadioButton) v.findViewById(R.id.satelite);
        hybrid = (RadioButton) v.findViewById(R.id.hybrid);

        // Called before the map listener is attached, for the same reason as checkLang.
        checkMapType(settings);

        mapRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId){
                            case R.id.schem:
                                // Stores the GoogleMap type constants, which are the values
                                // checkMapType compares against.
                                settings.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            case R.id.satelite:
                                settings.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case R.id.hybrid:
                                settings.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                        }
                    }
                }
        );

    }

    private void updateLanguage(){

        // The toolbar refreshes its own title through updateText, since its text is not set here.
        toolbar.updateText();

        topLabel.setText(R.string.settings_choose_language);

        langRussian.setText(R.string.lang_russian);
        langUkr.setText(R.string.lang_ukr);

        labelChooseMapType.setText(R.string.choose_map_type);

        scheme.setText(R.string.scheme);
        satellite.setText(R.string.satelite);
        hybrid.setText(R.string.hybrid);

    }

    private void checkMapType(ISettingsManager settings){
        final int mapType = settings.getMapType();
        // A stored value other than the three constants leaves every map button unchecked.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                scheme.setChecked(true);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                satellite.setChecked(true);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                hybrid.setChecked(true);
                break;
        }
    }

    private void checkLang(ISettingsManager settings){
        final String id = settings.getLangId();
        // A String switch needs a non-null id. Any id other than "ru" or "ua" leaves both language
        // buttons unchecked.
        switch (id) {
            case "ru":
                langRussian.setChecked(true);
                break;
            case "ua":
                langUkr.setChecked(true);
                break;
        }
    }
}
