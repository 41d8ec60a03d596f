/*
 * Gson target for the cooperation reply, with the same shape as AboutUsResponse. The text comes
 * from data.cooperation, and data stays null when absent.
 */
package com.pelremex.geoapteka.data.network.responses;

public class CooperationResponse extends BaseResponse {
    protected CooperationData data;

    public CooperationResponse() {
    }

    public CooperationData getData() {
        return data;
    }

    public class CooperationData {
        private String cooperation;

        public String getCooperation() {
            return cooperation;
        }
    }
}
