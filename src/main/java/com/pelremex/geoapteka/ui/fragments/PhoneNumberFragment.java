/*
 * Collects the customer's phone number during ordering, in the form 380 followed by nine digits. A
 * filter built from that pattern limits input. On every change a text watcher sends the space-free
 * value to OrderActivityNew, inserts display spaces after the second and sixth characters, and
 * colours the text by a full-pattern match. The field is prefilled with the device's line number
 * if one is available, and with "38 0" otherwise.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;
import com.pelremex.geoapteka.ui.utils.PartialRegexInputFilter;
import com.pelremex.geoapteka.utils.AnalyticsHelper;

public class PhoneNumberFragment extends OrderingCountBaseFragment{

    /**
     * Holds the last character of the text before the current edit, captured in beforeTextChanged,
     * so deleting a space does not put it straight back.
     */
    private String lastChar = "";

    @Override
    protected String getTitle() {
        return getString(R.string.title_phone);
    }

    @Override
    protected String getTip() {
        return "";
    }

    @Override
    protected void setEditText() {
        editText.setFilters(new InputFilter[]{
                new PartialRegexInputFilter("^380\\d{9}$")
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() > 0)
                    lastChar = Character.toString(s.charAt(s.length() - 1));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                ((OrderActivityNew) getActivity()).setPhone(value.replace(" ", ""));

                // Insert a separating space after the country and operator parts while typing
                if ((value.length() == 2 || value.length() == 6) && !lastChar.equals(" ")) {
                    // setText re-enters this watcher with text of length 3 or 7. That call takes
                    // the else branch, sets the colour and stops there.
                    editText.setText(value + " ");
                    editText.setSelection(editText.getText().length());
                } else {
                    if (s.length() > 6) {
                        // Handles pasted or edited text whose index 6 is not a space. A space is
                        // inserted before index 6, so "38 0501234567" becomes "38 050 1234567".
                        if (s.charAt(6) != ' ') {
                            String string = "";
                            for (int i = 0; i < s.length(); i++) {
                                if (i == 6) {
                                    string += " ";
                                }
                                string += s.charAt(i);
                            }
                            editText.setText(string);
                            editText.setSelection(editText.getText().length());
                        }
                    }
                    if (value.replace(" ", "").matches("^380\\d{9}$")) {
                        editText.setTextColor(Color.BLACK);
                    } else {
                        editText.setTextColor(Color.RED);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TelephonyManager tMgr = (TelephonyManager)GeoApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();

        // When the telephony service gives no number, the field gets "38 0" and the cursor goes to
        // its end. Since the watcher is already attached, it also reports the value to the
        // activity.
        if(!TextUtils.isEmpty(phoneNumber)){
            editText.setText(phoneNumber);
        }else {
            editText.setText("38 0");
            editText.setSelection(editText.getText().length());
        }

    }

    @Override
    protected void sendAnalyticsInfo() {
        AnalyticsHelper.sendAnalytics("phone_entered", new Bundle());
    }

    @Override
    public boolean isNextEnabled() {
        // Spaces are stripped first, so "38 050 1234567" becomes "380501234567", which is 380 plus
        // nine digits and passes.
        return editText.getText().toString().replace(" ", "").matches("^380\\d{9}$");
    }

    @Override
    public void updateFragment() {

    }
}
