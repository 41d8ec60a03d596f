package com.pelremex.geoapteka.data.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the SMS server's reply with the user id of a confirmed phone number.
 */
public class UserIdResponse extends BaseResponse {

    @SerializedName("id")
    private String id;

    public UserIdResponse() {
    }

    public String getId() {
        return id;
    }
}
