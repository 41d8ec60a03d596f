/*
 * Checks the single-screen OrderActivity. The order button follows whether the quantity is empty,
 * a malformed phone gets the wrong-phone toast and no code dialog, and the keyboard's Done action
 * orders only in the cases where the button would.
 */
package com.pelremex.geoapteka.ui.activities;

import static com.pelremex.geoapteka.OrderOldTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

public class OrderActivityTest extends AppTest {

    @Test
    public void emptyQuantityAndWrongPhoneDoNotOrder() throws Exception {
        OrderActivity activity = open();
        EditText quantity = (EditText) activity.findViewById(R.id.edt_drug_quantity);
        quantity.setText("");
        assertFalse(activity.findViewById(R.id.btn_order).isEnabled());
        quantity.setText("1");
        assertTrue(activity.findViewById(R.id.btn_order).isEnabled());

        ((EditText) activity.findViewById(R.id.edt_phone)).setText("+380 67 765 432");
        activity.findViewById(R.id.btn_order).performClick();
        run(500);
        assertEquals(activity.getString(R.string.msg_phone_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("Enter sms code dialog"));

        // Done on the keyboard orders only when the order button would.
        OrderActivityNewTest.confirm("380671112233");
        // Earlier orders stay on the server, so the new order is counted from here.
        int before = ReplacementServer.orders().size();
        EditText phone = (EditText) activity.findViewById(R.id.edt_phone);
        phone.setText("380671112233");
        // With the quantity empty, Done must send nothing, and run(500) gives a wrongly sent
        // request time to arrive. With the quantity set to 2, Done orders.
        quantity.setText("");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(500);
        quantity.setText("2");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The activity finishes once its order is sent. The sleep and run afterwards let a
        // duplicate arrive before the count is checked, and the quantity must be the 2 from the
        // second try.
        waitUntil("the order", () -> activity.isFinishing());
        Thread.sleep(500);
        run(500);
        assertEquals(before + 1, ReplacementServer.orders().size());
        assertEquals(2f, ReplacementServer.orders().get(before).lines.get(0).quant, 0f);
    }
}
