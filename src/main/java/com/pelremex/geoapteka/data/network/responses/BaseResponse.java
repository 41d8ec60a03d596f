/*
 * Empty common supertype that AboutUsResponse and CooperationResponse extend.
 */
package com.pelremex.geoapteka.data.network.responses;

public abstract class BaseResponse {

    public BaseResponse() {
    }

}
