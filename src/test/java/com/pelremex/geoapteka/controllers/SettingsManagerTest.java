/*
 * Checks how SettingsManager picks the language id: from the device locale until one is chosen,
 * and then from the chosen one. It also checks that applying the choice switches the application's
 * locale and the string resources it resolves.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class SettingsManagerTest extends AppTest {

    @Test
    public void languageIdComesFromTheDeviceUntilChosenAndPicksTheAppsTexts() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager();
        // No main controller is passed; the language calls tested here run without one.
        settings.init(context, null);
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("uk", "UA"));
            // With no language chosen, a Ukrainian device locale gives "ua" and an English one
            // falls back to "ru".
            assertEquals("ua", settings.getLangId());
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("ru", settings.getLangId());
        } finally {
            // The default locale is process-wide, so it is put back even if an assertion fails.
            Locale.setDefault(device);
        }

        settings.setLangId("ua");
        // Applying the choice changes the application's resource configuration, as the locale and
        // string checks show.
        settings.initCurrentLanguageForApplication();
        assertEquals("ua", settings.getLangId());
        assertEquals("uk", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Налаштування", context.getString(R.string.navigation_settings));

        settings.setLangId("ru");
        settings.initCurrentLanguageForApplication();
        assertEquals("ru", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Настройки", context.getString(R.string.navigation_settings));
    }
}
