/*
 * Robolectric test of the four-step order flow in OrderActivityNew's ViewPager: count, phone
 * number, SMS code and finish. The activity is opened from SinglePharmacyActivity with the extras
 * the map sends, and each step is filled through its fragment's edit_text. The code step waits on
 * the ReplacementServer stub, and a synthetic SMS_RECEIVED broadcast built by sms and pack7
 * supplies the code. The test then checks the finish page, the order the stub received, and the
 * device log.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelremex.geoapteka.ui.activities.OrderActivityNew;
import com.pelremex.geoapteka.ui.activities.SinglePharmacyActivity;
import com.pelremex.geoapteka.ui.fragments.FinishOrderingFragment;
import com.pelremex.geoapteka.ui.fragments.OrderingCountFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneCodeFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneNumberFragment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

public class OrderNewTest extends AppTest {

    @Test
    public void newPhoneOrdersThroughTheSmsCode() throws Exception {
        final OrderActivityNew activity = openFromPharmacyPage();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView next = (TextView) activity.findViewById(R.id.btn_next);

        // Three units at the 12.5 price from extras; Next becomes usable as soon as a count is
        // typed.
        type(input(activity, OrderingCountFragment.class), "3");
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());

        EditText phone = input(activity, PhoneNumberFragment.class);
        type(phone, "501234567");
        // The field formats while typing: nine digits show as "38 050 1234567", while the server
        // later gets the bare "380501234567".
        assertEquals("38 050 1234567", phone.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        // The step change comes after the phone goes to the server, so it is polled rather than
        // checked at once.
        waitUntil("the code step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 2;
            }
        });
        // On the code step Next stays disabled until a code is filled in.
        assertFalse(next.isEnabled());

        String code = ReplacementServer.lastCode("380501234567");
        // The code reaches the app only through this broadcast, as a real SMS from
        // Constants.SMS_FROM would; the stub's code for this phone sits inside the text.
        RuntimeEnvironment.getApplication().sendBroadcast(sms(Constants.SMS_FROM, "Код подтверждения: " + code));
        waitUntil("the finish step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 3;
            }
        });
        // The field holds exactly the code, so it was pulled out of the surrounding words.
        assertEquals(code, input(activity, PhoneCodeFragment.class).getText().toString());

        View finish = fragment(activity, FinishOrderingFragment.class).getView();
        assertEquals("Парацетамол 500 мг №10", ((TextView) finish.findViewById(R.id.txt_title_info)).getText().toString());
        assertEquals("3", ((TextView) finish.findViewById(R.id.txt_drug_count)).getText().toString());
        assertEquals("12.5 грн.", ((TextView) finish.findViewById(R.id.txt_drug_price)).getText().toString());
        // 3 × 12.5 = 37.50; the pattern accepts a dot or a comma as the decimal separator.
        assertTrue(((TextView) finish.findViewById(R.id.txt_drug_total_price)).getText().toString().matches("37[.,]50 грн\\."));
        assertEquals(activity.getString(R.string.msg_order_placing_success), ShadowToast.getTextOfLatestToast());

        List<ReplacementServer.ReceivedOrder> orders = ReplacementServer.orders();
        // The most recent order the stub received is the one this test placed.
        ReplacementServer.ReceivedOrder order = orders.get(orders.size() - 1);
        assertEquals("cli", order.api);
        assertEquals("380501234567", order.phone);
        // shopId and itemId trace back to SHOP_ID "1001" and DRUG_ID "i101" in extras, quantity to
        // the typed 3 and price to MEDICINE_COST.
        assertEquals("1001", order.lines.get(0).shopId);
        assertEquals("i101", order.lines.get(0).itemId);
        assertEquals(3f, order.lines.get(0).quant, 0f);
        assertEquals(12.5f, order.lines.get(0).price, 0f);
        // The device log keeps no phone number, SMS code or credentials.
        assertNotLogged("380501234567", code, "Authorization");

        // Back on the finish step closes the activity instead of paging back.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Opens the pharmacy page as the map does and presses its order button. */
    private static OrderActivityNew openFromPharmacyPage() throws Exception {
        // Built with the map's extras, so the order page receives them only through what the
        // pharmacy page forwards.
        Activity pharmacy = Robolectric.buildActivity(SinglePharmacyActivity.class,
                extras(new Intent(RuntimeEnvironment.getApplication(), SinglePharmacyActivity.class))).setup().get();
        run(300);
        pharmacy.findViewById(R.id.btn_order).performClick();
        // The intent the order button started is launched unchanged.
        return start(shadowOf(pharmacy).getNextStartedActivity());
    }

    /** OrderActivityNew with the extras the pharmacy page hands on. */
    public static OrderActivityNew open() throws Exception {
        return start(extras(new Intent(RuntimeEnvironment.getApplication(), OrderActivityNew.class)));
    }

    private static OrderActivityNew start(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume; run then gives posted work
        // 300 ms.
        OrderActivityNew activity = Robolectric.buildActivity(OrderActivityNew.class, intent).setup().get();
        run(300);
        return activity;
    }

    /** The extras the map puts for the pharmacy page, which its order button hands on. */
    public static Intent extras(Intent intent) {
        return intent.putExtra("SHOP_ID", "1001")
                .putExtra("SHOP_LATITUDE", 50.45)
                .putExtra("SHOP_LONGITUDE", 30.52)
                .putExtra("MEDICINE_COST", 12.5f)
                .putExtra("MEDICINE_COUNT", 10f)
                .putExtra("FULL_NAME", "Парацетамол 500 мг №10")
                .putExtra("DRUG_ID", "i101");
    }

    public static <T extends Fragment> T fragment(OrderActivityNew activity, Class<T> type) {
        // Returns the first fragment of the type; an AssertionError names the missing type instead
        // of a later NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static EditText input(OrderActivityNew activity, Class<? extends Fragment> step) {
        // Searches only the step's own view, since every step uses the same edit_text id.
        return (EditText) fragment(activity, step).getView().findViewById(R.id.edit_text);
    }

    /** Types the characters one by one at the end of the field, as a keyboard does. */
    public static void type(EditText field, String chars) {
        for (char c : chars.toCharArray()) {
            // The caret is moved to the end before each character, because a formatting watcher
            // may rewrite the text between inserts.
            field.setSelection(field.getText().length());
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }

    /** The SMS_RECEIVED broadcast of one SMS-DELIVER PDU from an alphanumeric sender, text in UCS-2. */
    public static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Fields go in SMS-DELIVER order: SMSC part, first octet, sender length and type, packed
        // sender, protocol identifier, coding scheme, timestamp, then user data length and data.
        pdu.write(0x00);
        pdu.write(0x04);
        byte[] address = pack7(from);
        // Sender length counts semi-octets of packed data, ceil(7·n/4): a 6-character sender gives
        // 42/4 = 10 remainder 2, so 11.
        pdu.write(from.length() * 7 / 4 + (from.length() * 7 % 4 == 0 ? 0 : 1));
        pdu.write(0xD0);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] time = {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        // UTF-16BE gives the UCS-2 byte order; the length byte is an octet count, so the text must
        // stay within 127 UTF-16 units to fit it.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // pdus carries one PDU, and format names the 3GPP encoding built above.
        intent.putExtra("pdus", new byte[][]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private static byte[] pack7(String text) {
        // (n·7 + 7)/8 rounds bits up to whole bytes: 6 characters need 42 bits, so 6 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Only the low 7 bits of each char are kept.
            int c = text.charAt(i) & 0x7F;
            out[bit / 8] |= (byte) (c << (bit % 8));
            // A value starting at bit offset 0 or 1 fits in its byte; from offset 2 its top bits
            // spill into the next. E.g. i = 1 starts at bit 7: one bit goes into out[0], the other
            // six (c >> 1) into out[1].
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }
}
