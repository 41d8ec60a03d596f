package com.pelremex.geoapteka.data.network.OldApi.bodies;

import com.google.gson.annotations.SerializedName;

/**
 * Header part of an old-style order: who places it (agent and user id) and at which shop.
 */
public class Meta {
    @SerializedName("agent")
    String agent;
    @SerializedName("id_user")
    String userId;
    @SerializedName("id_shop")
    String shopId;

    public Meta(String agent, String userId, String shopId) {
        this.agent = agent;
        this.userId = userId;
        this.shopId = shopId;
    }
}
