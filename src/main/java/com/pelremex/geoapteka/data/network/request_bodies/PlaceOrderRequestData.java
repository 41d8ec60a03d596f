/*
 * One ordered line: a product id with a quantity and a price, both floats. It is serialized as id,
 * quant and price inside a shop's data list.
 */
package com.pelremex.geoapteka.data.network.request_bodies;

import com.google.gson.annotations.SerializedName;

public class PlaceOrderRequestData {
    @SerializedName("id")
    String id;
    @SerializedName("quant")
    float quant;
    @SerializedName("price")
    float price;

    public PlaceOrderRequestData(String id, float quant, float price) {
        this.id = id;
        this.quant = quant;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public float getQuant() {
        return quant;
    }

    public float getPrice() {
        return price;
    }
}
