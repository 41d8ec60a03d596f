package com.pelremex.geoapteka.data.network.request_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the SMS server calls that need only the phone number.
 */
public class BasePhoneRequest {
    @SerializedName("phone")
    String phone;

    public BasePhoneRequest(String phone) {
        this.phone = phone;
    }
}
