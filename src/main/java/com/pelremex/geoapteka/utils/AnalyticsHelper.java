/*
 * Sends named events with their parameter bundles to Firebase Analytics through a single shared
 * static instance.
 */
package com.pelremex.geoapteka.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelremex.geoapteka.GeoApplication;

public class AnalyticsHelper {

    /**
     * The instance is created when the class is initialised, so the application context must be
     * available before the first event is sent.
     */
    private static final FirebaseAnalytics FIREBASE_ANALYTICS = FirebaseAnalytics.getInstance(GeoApplication.getContext());

    /**
     * We send different event on firebase
     */
    public static void sendAnalytics(String eventName, Bundle params) {
        FIREBASE_ANALYTICS.logEvent(eventName, params);
    }
}
