package com.pelremex.geoapteka.controllers.interfaces;

import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

/**
 * This interface provides method access to different tipes of {@link Dao's}
 * provided by {@link DBHelper}
 */
public interface IDatabaseController extends IBaseController{

    /**
     * Add {@link ContactsResponse} to DB
     * @param contacts - contacts
     */
    public void addContacts(ContactsResponse contacts);

    /**
     * Represents pharmacy critical fields for any UI impl.
     */
    public void addPharmacyInfo(PharmacyInfoResponse pharmacyInfo);

    /**
     * Provides method work by call @ContactsDao getContacts() method
     * @return @ContactsResponse or null if DB has no Contacts
     */
    public ContactsResponse getContacts();

    /**
     * Provides method that represents pharmacy critical fields for any UI impl.
     * @return @PharmacyInfoResponse or null if DB has no PharmacyInfoResponse
     */
    public PharmacyInfoResponse getPharmacyInformation(String storeId);

}
