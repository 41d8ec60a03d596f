package com.pelremex.geoapteka.data.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the ordering servers' reply to a placed order: the id given to the order.
 */
public class OrderResponse extends BaseResponse {

    @SerializedName("id")
    private String id;

    public OrderResponse() {
    }

    public String getId() {
        return id;
    }
}
