/* Stand-in for Fabric (io.fabric.sdk.android): nothing is sent anywhere; starting kits is logged. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Initializing " + kit.getClass().getSimpleName());
        }
    }
}
