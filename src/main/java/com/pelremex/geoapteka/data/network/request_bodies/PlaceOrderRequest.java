/*
 * Top-level order body. Gson serializes it under the keys agent, phone and shops, where shops
 * holds one entry per shop with its items. The constructor sets the fields, and the class itself
 * only reads them after that.
 */
package com.pelremex.geoapteka.data.network.request_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaceOrderRequest {
    @SerializedName("agent")
    String agent;
    @SerializedName("phone")
    String phone;
    @SerializedName("shops")
    List<PlaceOrderRequestShop> shops;

    public PlaceOrderRequest(String agent, String phone, List<PlaceOrderRequestShop> shops) {
        this.agent = agent;
        this.phone = phone;
        this.shops = shops;
    }

    public String getAgent() {
        return agent;
    }

    public String getPhone() {
        return phone;
    }

    public List<PlaceOrderRequestShop> getShops() {
        return shops;
    }
}
