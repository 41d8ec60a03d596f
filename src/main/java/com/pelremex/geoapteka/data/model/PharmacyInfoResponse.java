package com.pelremex.geoapteka.data.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Details of one pharmacy: Gson model of the shop reply and an ORMLite row cached by shop id. The
 * reply carries no shop id; the caller sets it with setShopId before saving.
 */
@DatabaseTable(tableName = "pharmacy_info")
public class PharmacyInfoResponse {

    public static final String SHOP_ID = "SHOP_ID";

    @DatabaseField(columnName = SHOP_ID, id = true)
    private String shopId;
    @DatabaseField
    @SerializedName("name")
    private String name;
    @DatabaseField
    @SerializedName("mark")
    private String mark;
    @DatabaseField
    @SerializedName("logo")
    private String logo;
    @DatabaseField
    @SerializedName("city")
    private String city;
    @DatabaseField
    @SerializedName("street")
    private String street;
    @DatabaseField
    @SerializedName("mode")
    private String mode;
    @DatabaseField
    @SerializedName("phone_cont")
    private String phoneCont;
    @DatabaseField
    @SerializedName("phone_sale")
    private String phoneSale;
    /**
     * Time of the last update in seconds.
     */
    @DatabaseField
    @SerializedName("updt")
    private long updt;

    public PharmacyInfoResponse() {
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getName() {
        return name;
    }

    public String getMark() {
        return mark;
    }

    public String getLogo() {
        return logo;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getMode() {
        return mode;
    }

    public String getPhoneCont() {
        return phoneCont;
    }

    public String getPhoneSale() {
        return phoneSale;
    }

    public long getUpdt() {
        return updt;
    }
}
