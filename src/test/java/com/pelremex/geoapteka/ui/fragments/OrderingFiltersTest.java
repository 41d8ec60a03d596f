/*
 * Checks the input rules on two OrderActivityNew pages and how the next button follows them. The
 * quantity page takes whole numbers from 1 up. The phone page keeps digits only, shows a full
 * number as 380 plus nine digits in groups, and refuses anything longer.
 */
package com.pelremex.geoapteka.ui.fragments;

import static com.pelremex.geoapteka.OrderNewTest.input;
import static com.pelremex.geoapteka.OrderNewTest.open;
import static com.pelremex.geoapteka.OrderNewTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;

import org.junit.Test;

public class OrderingFiltersTest extends AppTest {

    @Test
    public void quantityTakesWholeNumbersFromOne() throws Exception {
        OrderActivityNew activity = open();
        TextView next = (TextView) activity.findViewById(R.id.btn_next);
        EditText quantity = input(activity, OrderingCountFragment.class);
        // A leading "0" is refused outright, leaving the field empty and next disabled.
        type(quantity, "0");
        assertEquals("", quantity.getText().toString());
        assertFalse(next.isEnabled());
        type(quantity, "12");
        assertEquals("12", quantity.getText().toString());
        assertTrue(next.isEnabled());
        // Clearing the text directly, rather than through type, must still disable next.
        quantity.getText().clear();
        assertFalse(next.isEnabled());
    }

    @Test
    public void phoneTakes380AndNineDigits() throws Exception {
        OrderActivityNew activity = open();
        TextView next = (TextView) activity.findViewById(R.id.btn_next);
        type(input(activity, OrderingCountFragment.class), "1");
        next.performClick();
        EditText phone = input(activity, PhoneNumberFragment.class);
        // The phone field is cleared first so the test types the whole number, prefix included.
        phone.getText().clear();
        // A non-digit is refused: of "3x9" only "3" remains.
        type(phone, "3x9");
        assertEquals("3", phone.getText().toString());
        // Together with the "3", this makes the twelve digits 380501234567, which are shown
        // grouped as "38 050 1234567" and enable next.
        type(phone, "80501234567");
        assertEquals("38 050 1234567", phone.getText().toString());
        assertTrue(next.isEnabled());
        // A thirteenth digit is refused, and the text stays as it was.
        type(phone, "8");
        assertEquals("38 050 1234567", phone.getText().toString());
        // Removing the last digit leaves eleven digits, too few, so next turns off.
        phone.getText().delete(phone.length() - 1, phone.length());
        assertFalse(next.isEnabled());
    }
}
