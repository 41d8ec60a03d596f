/*
 * Sends orders to the older ordering service through one Retrofit proxy that is built once, when
 * the class loads. The endpoint comes from a system property and falls back to a built-in default.
 * An ApacheClient is wrapped in a GzippedClient. placeOrder hands the body and callback straight
 * to that shared proxy.
 */
package com.pelremex.geoapteka.data.network.OldApi;

import com.pelremex.geoapteka.data.network.OldApi.bodies.OldPlaceOrderRequest;
import com.pelremex.geoapteka.data.network.responses.OrderResponse;
import com.pelremex.geoapteka.utils.GzippedClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.ApacheClient;
import retrofit.client.Client;

public class ApiClientOrderingOld {
    static final private String URL = System.getProperty("geoapteka.ordering.old.url", "http://203.0.113.10:8085/nsq");
    private final static OldOrderingApi apiRestOrderingOld;

    static {
        Client httpClient = new GzippedClient(new ApacheClient());
        RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(URL).setClient(httpClient)
                .build();
        apiRestOrderingOld = adapter.create(OldOrderingApi.class);
    }

    public static void placeOrder(OldPlaceOrderRequest requestBody, Callback<OrderResponse> callback) {
        apiRestOrderingOld.placeOrder(requestBody, callback);
    }
}
