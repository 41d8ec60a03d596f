/*
 * Drives OrderActivityNew's paged order flow (quantity, phone, SMS code, final page) in
 * Robolectric against the server at ReplacementServer.root(), which records orders and issues SMS
 * codes. The first test confirms a phone over HTTP beforehand, then checks that a single order
 * arrives with the typed quantity and the full number. The second test reaches the code page and
 * checks that an SMS from another sender is ignored, that a wrong code is refused, and that the
 * back button moves back one page at a time. The activity helpers come from OrderNewTest, and
 * confirm is shared with OrderActivityTest.
 */
package com.pelremex.geoapteka.ui.activities;

import static com.pelremex.geoapteka.OrderNewTest.input;
import static com.pelremex.geoapteka.OrderNewTest.open;
import static com.pelremex.geoapteka.OrderNewTest.sms;
import static com.pelremex.geoapteka.OrderNewTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.fragments.OrderingCountFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneCodeFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneNumberFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

public class OrderActivityNewTest extends AppTest {

    /**
     * A phone the server already knows should be ordered straight from the phone page. The test
     * expects the pager to land on page 3 and never wait on page 2, the code page.
     */
    @Test
    public void knownPhoneOrdersWithoutTheCodeStep() throws Exception {
        confirm("380631112233");
        // The server keeps orders from earlier tests, so every count here is taken relative to
        // this snapshot.
        final int before = ReplacementServer.orders().size();
        OrderActivityNew activity = open();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView next = (TextView) activity.findViewById(R.id.btn_next);
        type(input(activity, OrderingCountFragment.class), "2");
        next.performClick();
        // Only the nine local digits are typed. The order is expected to carry them with 380 in
        // front.
        type(input(activity, PhoneNumberFragment.class), "631112233");
        next.performClick();
        // The order count growing shows that the request went out without any code being entered.
        waitUntil("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReplacementServer.orders().size() > before;
            }
        });
        // Tapped again before the app has shown the answer: still one order.
        next.performClick();
        waitUntil("the last step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 3;
            }
        });
        // The real-time sleep and then run(500) give any second request time to reach the server
        // and its callbacks time to run. A duplicate order would therefore show up in the count
        // below.
        Thread.sleep(500);
        run(500);
        List<ReplacementServer.ReceivedOrder> orders = ReplacementServer.orders();
        assertEquals(before + 1, orders.size());
        assertEquals("380631112233", orders.get(before).phone);
        // The quantity typed on the first page becomes the quant of the order's first line. A
        // delta of 0 demands an exact match.
        assertEquals(2f, orders.get(before).lines.get(0).quant, 0f);
    }

    @Test
    public void codeStepRefusesOtherSendersAndWrongCodesAndBackStepsBack() throws Exception {
        final OrderActivityNew activity = open();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        final TextView next = (TextView) activity.findViewById(R.id.btn_next);
        type(input(activity, OrderingCountFragment.class), "1");
        next.performClick();
        type(input(activity, PhoneNumberFragment.class), "931234567");
        next.performClick();
        waitUntil("the code step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 2;
            }
        });
        // The code the server issued for this phone. It is used both to build the SMS and to
        // choose a code that is sure to be wrong.
        String code = ReplacementServer.lastCode("380931234567");
        EditText field = input(activity, PhoneCodeFragment.class);
        // This SMS carries the correct code but comes from a sender other than the one expected,
        // so the field must stay empty. run(300) lets the broadcast be delivered first.
        RuntimeEnvironment.getApplication().sendBroadcast(sms("+380441234567", "Код подтверждения: " + code));
        run(300);
        assertEquals("", field.getText().toString());

        // If the real code is "0000", "1111" is used instead, so the wrong code never equals the
        // real one.
        String wrong = code.equals("0000") ? "1111" : "0000";
        // Three digits are not enough to go on. When the fourth digit is typed with an extra "5",
        // the field keeps just four, for example "000" then "05" gives "0000".
        type(field, wrong.substring(0, 3));
        assertFalse(next.isEnabled());
        type(field, wrong.substring(3) + "5");
        assertEquals(wrong, field.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        // The next button is disabled while the check is pending. Its return to enabled marks the
        // answer as handled.
        waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.isEnabled();
            }
        });
        assertEquals(activity.getString(R.string.msg_phone_code_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager.getCurrentItem());

        // Each back press moves one page back. Only on page 0 does back finish the activity.
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(next.isEnabled());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Makes the phone one the SMS server knows: its code sent and confirmed. */
    static void confirm(String phone) throws Exception {
        // The first post makes the server issue a code, and the second returns that code from
        // lastCode. After that the phone counts as confirmed.
        post("/sms/send_code", "{\"phone\":\"" + phone + "\"}");
        post("/sms/check_code", "{\"phone\":\"" + phone + "\",\"code\":\"" + ReplacementServer.lastCode(phone) + "\"}");
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ReplacementServer.root() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        // getResponseCode sends the request and reads the status. Any status other than 200 fails
        // the calling test.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
