package com.pelremex.geoapteka.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.pelremex.geoapteka.Constants;

/**
 * Reads incoming SMS, keeps those sent by Constants.SMS_FROM, finds the 4-digit code in their text
 * and hands it to the listener set by the screen that waits for the code.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    private static OnSmsReceivedListener sListener;

    public static void setListener(OnSmsReceivedListener listener) {
        sListener = listener;
    }

    public static void removeListener() {
        sListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        OnSmsReceivedListener listener = sListener;
        if (listener == null) return;

        Bundle extras = intent.getExtras();
        Object[] pdus = (Object[]) extras.get("pdus");
        String format = extras.getString("format");

        // A long message arrives split over several PDUs, so the parts from the sender are joined.
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                message = SmsMessage.createFromPdu((byte[]) pdu, format);
            } else {
                message = SmsMessage.createFromPdu((byte[]) pdu);
            }
            if (Constants.SMS_FROM.equals(message.getOriginatingAddress())) {
                body.append(message.getMessageBody());
            }
        }

        String code = findCode(body.toString());
        if (code != null) {
            listener.onSmsReceived(code);
        }
    }

    private static String findCode(String text) {
        for (String part : text.split("\\D+")) {
            if (part.matches(Constants.CODE_REGEX)) {
                return part;
            }
        }
        return null;
    }
}
