/*
 * Callback that passes a received SMS to its listener as a string.
 */
package com.pelremex.geoapteka.data.receivers;

public interface OnSmsReceivedListener {
    public void onSmsReceived(String sms);
}
