/*
 * Static facade over two Retrofit REST interfaces, one for SMS phone verification and one for
 * placing orders. Each uses basic logging and an ApacheClient wrapped in GzippedClient. Every
 * method forwards its request asynchronously and reports through the given Callback. Nothing is
 * stored between calls.
 */
package com.pelremex.geoapteka.controllers;

import com.pelremex.geoapteka.Constants;
import com.pelremex.geoapteka.data.network.OrderingApi;
import com.pelremex.geoapteka.data.network.SmsApi;
import com.pelremex.geoapteka.data.network.request_bodies.BasePhoneRequest;
import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequest;
import com.pelremex.geoapteka.data.network.request_bodies.SmsCheckCodeRequest;
import com.pelremex.geoapteka.data.network.responses.OrderResponse;
import com.pelremex.geoapteka.data.network.responses.UserIdResponse;
import com.pelremex.geoapteka.utils.Base64EncodeDecodeHelper;
import com.pelremex.geoapteka.utils.GzippedClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.ApacheClient;

public class GeoPharmacyClient {
    /**
     * Built once when the class loads, using the URLs in Constants. Any system property override
     * therefore has to be set before this class is first used.
     */
    private static final SmsApi smsService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.BASIC).setEndpoint(Constants.SMS_SENDING).setClient(new GzippedClient(new ApacheClient())).build().create(SmsApi.class);
    private static final OrderingApi orderingService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.BASIC).setEndpoint(Constants.ORDERING).setClient(new GzippedClient(new ApacheClient())).build().create(OrderingApi.class);

    public static void requestSmsCode(BasePhoneRequest phone, Callback<Void> callback) {
        smsService.requestSmsCode(phone, callback);
    }

    public static void checkUserExisting(BasePhoneRequest phone, Callback<Void> callback) {
        smsService.checkUserExisting(phone, callback);
    }

    public static void checkSmsCode(SmsCheckCodeRequest value, Callback<Void> callback) {
        smsService.checkSmsCode(value, callback);
    }

    public static void getUserIdByPhone(BasePhoneRequest request, Callback<UserIdResponse> callback) {
        smsService.getUserIdByPhone(request, callback);
    }

    public static void placeOrder(PlaceOrderRequest placeOrderRequest, Callback<OrderResponse> callback) {
        // HTTP Basic authentication: "Basic " followed by the base64 of the user:password pair,
        // rebuilt on every call.
        String auth = "Basic " + Base64EncodeDecodeHelper.encode(Constants.LOGIN_PASS);
        orderingService.placeOrder(auth, placeOrderRequest, callback);
    }
}
