package com.pelremex.geoapteka.data.network.request_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the SMS code check: the phone number and the code the user got by SMS.
 */
public class SmsCheckCodeRequest extends BasePhoneRequest {
    @SerializedName("code")
    String code;

    public SmsCheckCodeRequest(String phone, String code) {
        super(phone);
        this.code = code;
    }
}
