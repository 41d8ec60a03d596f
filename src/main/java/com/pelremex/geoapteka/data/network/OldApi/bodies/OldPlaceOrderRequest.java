package com.pelremex.geoapteka.data.network.OldApi.bodies;

import com.google.gson.annotations.SerializedName;
import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequestData;

import java.util.List;

/**
 * Body of an order for the old ordering server: the meta part and the ordered products.
 */
public class OldPlaceOrderRequest {
    @SerializedName("meta")
    Meta meta;
    @SerializedName("data")
    List<PlaceOrderRequestData> data;

    public OldPlaceOrderRequest(Meta meta, List<PlaceOrderRequestData> data) {
        this.meta = meta;
        this.data = data;
    }
}
