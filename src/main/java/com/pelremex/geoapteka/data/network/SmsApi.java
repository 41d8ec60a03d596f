/*
 * Retrofit interface of POST calls that send a phone or phone-and-code body. Methods with
 * Callback<Void> report only success or failure, with no parsed body.
 */
package com.pelremex.geoapteka.data.network;

import com.pelremex.geoapteka.data.network.request_bodies.BasePhoneRequest;
import com.pelremex.geoapteka.data.network.request_bodies.SmsCheckCodeRequest;
import com.pelremex.geoapteka.data.network.responses.UserIdResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface SmsApi {

    @POST("/send_code")
    void requestSmsCode(@Body BasePhoneRequest requestBody, Callback<Void> response);

    @POST("/check_code")
    void checkSmsCode(@Body SmsCheckCodeRequest requestBody, Callback<Void> response);

    @POST("/get_id_by_phone")
    void getUserIdByPhone(@Body BasePhoneRequest requestBody, Callback<UserIdResponse> response);

    /**
     * Uses the same endpoint and body as getUserIdByPhone, but its Void callback drops the
     * response body and keeps only success or failure.
     */
    @POST("/get_id_by_phone")
    void checkUserExisting(@Body BasePhoneRequest requestBody, Callback<Void> response);


}
