/* Stand-in for the Google Maps SDK's MapsInitializer: nothing needs loading here, so it only logs. */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        Log.d("MapsInitializer", "maps stand-in initialized");
    }
}
