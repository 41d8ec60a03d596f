/* Stand-in for Google Play services' GooglePlayServicesUtil: there are no Play services here, so
   it always reports them missing (smartlocation then falls back to Android's LocationManager). */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
