/*
 * Groups the lines ordered from one shop, serialized as id_shop and data. This makes the shops
 * list in PlaceOrderRequest nest into shop objects that each carry their own item list.
 */
package com.pelremex.geoapteka.data.network.request_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaceOrderRequestShop {
    @SerializedName("id_shop")
    String shopId;
    @SerializedName("data")
    List<PlaceOrderRequestData> data;

    public PlaceOrderRequestShop(String shopId, List<PlaceOrderRequestData> data) {
        this.shopId = shopId;
        this.data = data;
    }

    public String getShopId() {
        return shopId;
    }

    public List<PlaceOrderRequestData> getData() {
        return data;
    }
}
