/* Stand-in for Crashlytics Answers: events are written to the log instead of being sent. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "Purchase " + event);
    }
}
