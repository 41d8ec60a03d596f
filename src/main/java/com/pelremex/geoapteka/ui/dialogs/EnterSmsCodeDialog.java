/*
 * A dialog that takes an SMS code for the phone number passed in its arguments and sends it to the
 * server through GeoPharmacyClient. A second button asks the server to send the code again.
 * onCreateView binds both buttons to onClick and reads the number, so the number stays null when
 * no arguments were given. Replies arrive in Retrofit callbacks, which may run after the dialog
 * has left its activity. For that reason every message goes through showMsg, which shows a toast
 * only while the fragment is added.
 */
package com.pelremex.geoapteka.ui.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.GeoPharmacyClient;
import com.pelremex.geoapteka.data.network.request_bodies.BasePhoneRequest;
import com.pelremex.geoapteka.data.network.request_bodies.SmsCheckCodeRequest;
import com.pelremex.geoapteka.utils.AnalyticsHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * @package com.pelremex.geoapteka.ui.dialogs;
 */
public class EnterSmsCodeDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = EnterSmsCodeDialog.class.getCanonicalName();

    /**
     * Argument key the caller must use for the phone number; onCreateView reads it with getString.
     */
    public static final String TELEPHONE_KEY = "TELEPHONE_KEY";

    TextView okBtn;
    EditText codeEdt;
    TextView resendBtn;

    private String phoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sms_code, null);
        codeEdt = (EditText) v.findViewById(R.id.edt_code);
        okBtn = (TextView) v.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(this);
        resendBtn = (TextView) v.findViewById(R.id.btn_resend);
        resendBtn.setOnClickListener(this);

        // The title bar is turned off before the view is returned and set as the window content;
        // requestFeature must come before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The empty check keeps phoneNumber null when the bundle has no entries, the same as when
        // the bundle is missing.
        if (getArguments() != null && !getArguments().isEmpty()) {
            phoneNumber = getArguments().getString(TELEPHONE_KEY);
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener and are told apart by view id; any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.btn_resend:
                resendSms(phoneNumber);
                break;

            case R.id.btn_ok:
                // The code is sent as typed, with no length or emptiness check here.
                checkSmsCode(phoneNumber, codeEdt.getText().toString());
                break;
        }
    }

    /**
     * Only a 200 reply confirms the code, records the analytics event and closes the dialog, if it
     * is still attached; the reply may come after the activity saved its state. Any other success
     * status leaves the dialog open with no message.
     */
    private void checkSmsCode(String phone, String code) {
        GeoPharmacyClient.checkSmsCode(new SmsCheckCodeRequest(phone, code), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        showMsg(R.string.msg_code_right);
                        AnalyticsHelper.sendAnalytics("sms_code_success", new Bundle());
                        if (isAdded())
                            dismissAllowingStateLoss();
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a 500 error response gets a message; a failure with no response, or with
                // another status, is only logged.
                if (error.getResponse() != null && error.getResponse().getStatus() == 500)
                    showMsg(R.string.msg_phone_code_error);
                Log.e(TAG, "Step eleven, check sms code request", error);
            }
        });
    }

    /**
     * Asks the server to send a fresh code to the same number. A 200 shows a toast, and so does a
     * 500, whether it arrives as success or as failure; other statuses show nothing.
     */
    private void resendSms(String phone) {
        GeoPharmacyClient.requestSmsCode(new BasePhoneRequest(phone), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        showMsg(R.string.msg_phone_number_sent);
                        break;

                    case 500:
                        showMsg(R.string.msg_phone_number_error);
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null && error.getResponse().getStatus() == 500)
                    showMsg(R.string.msg_phone_number_error);
                Log.e(TAG, "Error when checking phone number", error);
            }
        });
    }

    /**
     * The toast uses the application context, so it does not depend on the fragment's activity.
     */
    private void showMsg(String msg) {
        if(isAdded())
            Toast.makeText(GeoApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * isAdded is checked before getString because resolving a resource through the fragment needs
     * an attached activity; the String overload checks again.
     */
    private void showMsg(int msg) {
        if(isAdded())
            showMsg(getString(msg));
    }
}
