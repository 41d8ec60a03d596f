/*
 * Stores one link's id, name, URL and icon, which Gson fills, plus the owning response, which
 * setResponse sets and ORMLite writes as the response_id column.
 */
package com.pelremex.geoapteka.data.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

/**
 * One social network link of the contacts page: Gson model and an ORMLite row that points at its
 * ContactsResponse.
 */
@DatabaseTable(tableName = "social_contact_item")
public class SocialContactItem {

    /**
     * The server id is the table's primary key, so two links with the same id cannot be stored as
     * separate rows.
     */
    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;
    @DatabaseField
    @SerializedName("name")
    private String name;
    @DatabaseField
    @SerializedName("link")
    private String link;
    @DatabaseField
    @SerializedName("icon")
    private String icon;
    /**
     * Absent from the JSON, so it must be set before saving; otherwise the row's response_id stays
     * empty.
     */
    @DatabaseField(foreign = true, columnName = "response_id")
    private ContactsResponse response;

    public SocialContactItem() {
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }

    public void setResponse(ContactsResponse response) {
        this.response = response;
    }
}
