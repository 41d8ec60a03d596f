/*
 * Drives the order screen through a first order from a phone number the server has not seen yet.
 * The test sets a quantity and a phone, presses order, enters the SMS code the replacement server
 * recorded, presses order again and checks what the server received. open() must come first, and
 * codeDialog() returns only once the code dialog is attached and showing.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelremex.geoapteka.ui.activities.OrderActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

public class OrderOldTest extends AppTest {

    @Test
    public void newPhoneConfirmsItsCodeAndOrders() throws Exception {
        final OrderActivity activity = open();
        EditText quantity = (EditText) activity.findViewById(R.id.edt_drug_quantity);
        quantity.setText("2");
        // Quantity 2 at a unit price of 12.5 gives the total 25.0, which the later checks on the
        // received line's quantity and price confirm.
        assertEquals("25.0 грн.", ((TextView) activity.findViewById(R.id.txt_drug_total_price)).getText().toString());
        ((EditText) activity.findViewById(R.id.edt_phone)).setText("+380 67 765 4321");
        activity.findViewById(R.id.btn_order).performClick();

        final DialogFragment dialog = codeDialog(activity);
        ((EditText) dialog.getDialog().findViewById(R.id.edt_code)).setText(ReplacementServer.lastCode("380677654321"));
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // The toast of the code check is read only after the dialog has detached.
        waitUntil("the dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isAdded();
            }
        });
        assertEquals(activity.getString(R.string.msg_code_right), ShadowToast.getTextOfLatestToast());

        // The count is taken before the second press, so the new order sits at index before,
        // whatever earlier tests left on the server.
        final int before = ReplacementServer.orders().size();
        activity.findViewById(R.id.btn_order).performClick();
        // A placed order finishes the activity, and that is the signal that ends the wait.
        waitUntil("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(activity.getString(R.string.msg_order_placing_success), ShadowToast.getTextOfLatestToast());
        List<ReplacementServer.ReceivedOrder> orders = ReplacementServer.orders();
        assertEquals(before + 1, orders.size());
        ReplacementServer.ReceivedOrder order = orders.get(before);
        assertEquals("nsq", order.api);
        assertNotNull(order.userId);
        assertEquals("1001", order.lines.get(0).shopId);
        assertEquals("i101", order.lines.get(0).itemId);
        assertEquals(2f, order.lines.get(0).quant, 0f);
        assertEquals(12.5f, order.lines.get(0).price, 0f);
        // The device log keeps neither the phone number nor the order.
        assertNotLogged("380677654321", "id_user");
    }

    /** OrderActivity with the extras the pharmacy page hands to the ordering screen. */
    public static OrderActivity open() throws Exception {
        // Builds the intent with OrderNewTest's extras, so both order screens start from the same
        // pharmacy and drug, then calls run(300) before handing the screen to the test.
        Intent intent = OrderNewTest.extras(new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class));
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        run(300);
        return activity;
    }

    /** Waits for the SMS code dialog that a new phone gets. */
    public static DialogFragment codeDialog(final OrderActivity activity) throws Exception {
        waitUntil("the SMS code dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment is looked up by its tag, and null means the dialog has not been
                // added yet. The same lookup is repeated below to return it.
                return activity.getFragmentManager().findFragmentByTag("Enter sms code dialog") != null;
            }
        });
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Enter sms code dialog");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
