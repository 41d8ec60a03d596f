/*
 * Collects a four-digit SMS code during ordering, either typed by hand or filled in from an
 * incoming SMS. The receiver is created once in onCreate. It is registered, with this fragment as
 * its static listener, only between onResume and onPause. Input filters limit typing, and a text
 * watcher colours the text and tells OrderActivityNew whether its next step may be enabled. A
 * received message is put into the field and passed to the activity's checkSmsCode.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.data.receivers.OnSmsReceivedListener;
import com.pelremex.geoapteka.data.receivers.SmsBroadcastReceiver;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;
import com.pelremex.geoapteka.ui.utils.PartialRegexInputFilter;
import com.pelremex.geoapteka.utils.AnalyticsHelper;
import com.pelremex.geoapteka.utils.InputFilterMinMax;

public class PhoneCodeFragment extends OrderingCountBaseFragment implements OnSmsReceivedListener {

    private SmsBroadcastReceiver smsBroadcastReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and reused on every resume, because registerReceiver and unregisterReceiver
        // must get the same instance.
        smsBroadcastReceiver = new SmsBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        SmsBroadcastReceiver.setListener(this);
        getActivity().registerReceiver(smsBroadcastReceiver, new IntentFilter("android.permission.RECEIVE_SMS"));
    }

    @Override
    public void onPause() {
        super.onPause();
        SmsBroadcastReceiver.removeListener();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // call must stay paired with the registration in onResume.
        getActivity().unregisterReceiver(smsBroadcastReceiver);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_sms_code_new);
    }

    @Override
    protected String getTip() {
        return getString(R.string.title_sms_code_tip);
    }

    @Override
    protected void setEditText() {
        // Combines a partial-match filter for the four-digit pattern with a 0 to 9999 range limit.
        editText.setFilters(new InputFilter[]{
                new PartialRegexInputFilter("^\\d{4}$"),
                new InputFilterMinMax(0, 9999)
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                ((OrderActivityNew) getActivity()).setCodeNextEnabled(value.matches("^\\d{4}$"));
                if (value.matches("^\\d{4}$")) {
                    editText.setTextColor(Color.BLACK);
                } else {
                    editText.setTextColor(Color.RED);
                }
            }
        });
    }

    @Override
    protected void initActionListener() {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the keyboard's next action. Any other action returns
                // false and gets its default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void sendAnalyticsInfo() {
        AnalyticsHelper.sendAnalytics("sms_code_success", new Bundle());
    }

    @Override
    public void onSmsReceived(String message) {
        // setText runs the watcher above, which updates the colour and the next state. The cursor
        // is then moved to the end, and the activity checks the code.
        editText.setText(message);
        editText.setSelection(editText.getText().length());
        ((OrderActivityNew)getActivity()).checkSmsCode(message);
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public void updateFragment() {
        // Clearing the field runs the watcher, which turns the text red and disables the
        // activity's next step.
        editText.setText("");
    }

    public String getSmsCode(){
        // Returns the raw field text; it is not checked against the four-digit pattern here.
        return editText.getText().toString();
    }

}
