package com.pelremex.geoapteka.data.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a drug's info reply: the link to the drug's web page.
 */
public class DrugInfoResponse extends BaseResponse {

    @SerializedName("link")
    private String link;

    public DrugInfoResponse() {
    }

    public String getLink() {
        return link;
    }
}
