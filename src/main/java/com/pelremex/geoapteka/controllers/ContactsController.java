/*
 * Loads contact details through the network API, stores them in the database, and answers the
 * listener with whatever the database then holds. lastSelectedContact marks that a fetch has
 * succeeded in this process. Once it is set, later calls skip the network and read the database
 * directly. The return value is always null, so results arrive only through the listener.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.IContactsController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactsController implements IContactsController {
    private Context mContext;
    private IMainController mMC;
    private ContactsResponse lastSelectedContact = null;

    @Override // com.pelremex.geoapteka.controllers.interfaces.IContactsController
    public void init(Context c, IMainController mc) {
        this.mContext = c.getApplicationContext();
        this.mMC = mc;
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IContactsController
    public ContactsResponse getContacts(final IContactsController.OnContactLoadListener listener) {
        // localeIsNotChanged returns true, so only the null check decides whether to fetch.
        if (this.lastSelectedContact == null || !localeIsNotChanged()) {
            GeoApplication.getMainController().getNetworkController().getApiService().getContacts(new Callback<ContactsResponse>() {
                @Override // retrofit.Callback
                public void success(ContactsResponse contacts, Response response) {
                    // A null body skips saving, but the listener still gets the stored copy, which
                    // may be an older save or null.
                    if (contacts != null) {
                        ContactsController.this.lastSelectedContact = contacts;
                        ContactsController.this.mMC.getDBController().addContacts(contacts);
                    }
                    listener.onSuccess(ContactsController.this.getFromDb());
                }

                @Override // retrofit.Callback
                public void failure(RetrofitError retrofitError) {
                    // On failure, the last saved contacts are passed to onFail so the caller can
                    // still show something.
                    listener.onFail(ContactsController.this.getFromDb());
                }
            });
        } else {
            listener.onSuccess(getFromDb());
        }
        return null;
    }

    public ContactsResponse getFromDb() {
        return this.mMC.getDBController().getContacts();
    }

    private boolean localeIsNotChanged() {
        return true;
    }
}
