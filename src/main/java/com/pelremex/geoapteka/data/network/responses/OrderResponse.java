package com.pelremex.geoapteka.data.network.responses;

/**
 * Gson model of the ordering servers' reply to a placed order; the app reads nothing of it.
 */
public class OrderResponse extends BaseResponse {
}
