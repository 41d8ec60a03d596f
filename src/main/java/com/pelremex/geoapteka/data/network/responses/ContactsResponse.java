package com.pelremex.geoapteka.data.network.responses;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelremex.geoapteka.data.model.SocialContactItem;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contacts of the service: Gson model of the contacts reply and the single ORMLite row kept for
 * offline use. The social links are read back from their own table.
 */
@DatabaseTable(tableName = "contacts")
public class ContactsResponse extends BaseResponse {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    @SerializedName("addr")
    private String addr;
    @DatabaseField
    @SerializedName("phone")
    private String phone;
    @DatabaseField
    @SerializedName("email")
    private String email;
    @ForeignCollectionField(eager = true)
    @SerializedName("social")
    private Collection<SocialContactItem> social;

    public ContactsResponse() {
    }

    public String getAddr() {
        return addr;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public Collection<SocialContactItem> getSocial() {
        if (social == null) {
            social = new ArrayList<>();
        }
        return social;
    }
}
