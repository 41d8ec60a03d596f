/* Stand-in for Google Play services' ConnectionResult: the status code that says the services are
   missing. The smartlocation library also names this type in its Play services listener. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
}
