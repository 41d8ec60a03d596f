/*
 * Retrofit contract for the older ordering service: one asynchronous POST that sends the order
 * body and reports an OrderResponse to the callback.
 */
package com.pelremex.geoapteka.data.network.OldApi;

import com.pelremex.geoapteka.data.network.OldApi.bodies.OldPlaceOrderRequest;
import com.pelremex.geoapteka.data.network.responses.OrderResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface OldOrderingApi {

    @POST("/offline_req")
    void placeOrder(@Body OldPlaceOrderRequest orderBody, Callback<OrderResponse> callback);
}
