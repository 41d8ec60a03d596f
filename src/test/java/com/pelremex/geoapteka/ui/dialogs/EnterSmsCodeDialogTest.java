/*
 * Exercises the SMS code dialog of the single-screen order flow. A wrong code leaves the dialog
 * open with the error toast, and resend issues a new code with the sent toast. A correct code
 * still closes the dialog when the answer arrives after the activity was paused, had its state
 * saved, and was stopped.
 */
package com.pelremex.geoapteka.ui.dialogs;

import static com.pelremex.geoapteka.OrderOldTest.codeDialog;
import static com.pelremex.geoapteka.OrderOldTest.open;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.os.Bundle;
import android.widget.EditText;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.activities.OrderActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

public class EnterSmsCodeDialogTest extends AppTest {

    @Test
    public void wrongCodeKeepsTheDialogAndResendSendsANewCode() throws Exception {
        final OrderActivity activity = open();
        ((EditText) activity.findViewById(R.id.edt_phone)).setText("380971234567");
        // With a well-formed phone, ordering opens the code dialog, which codeDialog looks up on
        // the activity.
        activity.findViewById(R.id.btn_order).performClick();
        final DialogFragment dialog = codeDialog(activity);
        EditText code = (EditText) dialog.getDialog().findViewById(R.id.edt_code);

        // The wrong code is chosen so that it can never match the server's code, whatever that
        // code is.
        code.setText(ReplacementServer.lastCode("380971234567").equals("0000") ? "1111" : "0000");
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        toast(activity.getString(R.string.msg_phone_code_error));
        assertTrue(dialog.getDialog().isShowing());

        dialog.getDialog().findViewById(R.id.btn_resend).performClick();
        toast(activity.getString(R.string.msg_phone_number_sent));
        // Resend makes the server issue a new code, so lastCode is read again rather than reusing
        // the first one.
        code.setText(ReplacementServer.lastCode("380971234567"));
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // The answer comes after the app went to the background and its state was saved.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pause, save state and stop are called in Android's order. After onSaveInstanceState, a
        // plain FragmentTransaction.commit throws IllegalStateException, so this checks that the
        // dialog is still removed when the late answer comes.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnSaveInstanceState(activity, new Bundle());
        instrumentation.callActivityOnStop(activity);
        waitUntil("the dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isAdded turning false means the dialog fragment has left the fragment manager,
                // not just been hidden.
                return !dialog.isAdded();
            }
        });
    }

    /**
     * Waits until the most recent toast has exactly this text. Toasts shown earlier do not satisfy
     * it.
     */
    private static void toast(final String text) throws Exception {
        waitUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
