package com.pelremex.geoapteka.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Builds the intents that hand a phone number, an address, a link, an e-mail or a route to other
 * apps. Callers start them only after isIntentAvailable.
 */
public class IntentUtils {

    /**
     * Opens the dialer with the number filled in.
     */
    public static Intent call(Activity activity, String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
    }

    /**
     * Shows the address in a maps app as a search query.
     */
    public static Intent findLocation(String address) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
    }

    /**
     * Route from the second point (the user) to the first one (the shop).
     */
    public static Intent makeRouteOnMap(double toLatitude, double toLongitude, double fromLatitude, double fromLongitude) {
        String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                fromLatitude, fromLongitude, toLatitude, toLongitude);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Opens the link in a browser.
     */
    public static Intent openLink(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    public static Intent sendEmail(String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * True when some installed activity accepts the intent; false for a null intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
