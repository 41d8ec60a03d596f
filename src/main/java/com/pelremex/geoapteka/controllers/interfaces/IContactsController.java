package com.pelremex.geoapteka.controllers.interfaces;

import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

/**
 * this interface implements gear, that alloy to get contacts from controller layer
 */
public interface IContactsController extends IBaseController{

    /**
     * Listener for achieve information about getting contacts' information
     */
    public interface OnContactLoadListener {

        public void onSuccess(ContactsResponse contactsResponse);

        /**
         * Unlike BaseControllerListener, this failure callback receives a ContactsResponse rather
         * than an int code. This listener does not extend BaseControllerListener.
         */
        public void onFail(ContactsResponse saveContactsResponse);

    }

    /**
     * This method returns contacts information.
     *
     * @param onContactLoadListener - callback that helps the getContacts() method
     *                              inform a calling instance about getting data
     */
    public ContactsResponse getContacts(OnContactLoadListener onContactLoadListener);

}
