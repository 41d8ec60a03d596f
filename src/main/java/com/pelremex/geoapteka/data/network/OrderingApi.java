/*
 * Retrofit interface that POSTs a PlaceOrderRequest, serialized by the converter, with an
 * Authorization header value the caller passes whole. The OrderResponse arrives later in the
 * callback.
 */
package com.pelremex.geoapteka.data.network;

import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequest;
import com.pelremex.geoapteka.data.network.responses.OrderResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface OrderingApi {

    @POST("/order")
    void placeOrder( @Header("Authorization") String basicAuth,
                     @Body PlaceOrderRequest order,
                     Callback<OrderResponse> responseCallback);
}
