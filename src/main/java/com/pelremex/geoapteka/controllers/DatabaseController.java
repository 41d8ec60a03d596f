/*
 * Wraps the DAOs from DBHelper for contacts and pharmacy info. init must run before any other
 * call. Each method catches SQLException, prints it and carries on, so the getters return null
 * when a query fails.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;

import com.pelremex.geoapteka.controllers.interfaces.IDatabaseController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.data.database.DBHelper;
import com.pelremex.geoapteka.data.database.dao.ContactItemDao;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.model.SocialContactItem;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

import java.sql.SQLException;
import java.util.List;

class DatabaseController implements IDatabaseController {
    private Context mContext;
    private DBHelper mDBHelper;
    private IMainController mMC;

    @Override // com.pelremex.geoapteka.controllers.interfaces.IDatabaseController
    public void init(Context c, IMainController mc) {
        this.mContext = c.getApplicationContext();
        this.mMC = mc;
        // initHelper has to run before getHelper.
        DBHelper.initHelper(c);
        this.mDBHelper = DBHelper.getHelper();
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IDatabaseController
    public ContactsResponse getContacts() {
        try {
            List<ContactsResponse> list = this.mDBHelper.getContactsDao().queryForAll();
            if (list != null && !list.isEmpty()) {
                // Only the first stored row is used. refresh reloads it through the DAO before
                // returning it.
                ContactsResponse result = list.get(0);
                this.mDBHelper.getContactsDao().refresh(result);
                return result;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IDatabaseController
    public void addContacts(ContactsResponse response) {
        try {
            this.mDBHelper.getContactsDao().addContact(response);
            ContactItemDao dao = this.mDBHelper.getContactItemDao();
            // All social items are deleted before the new ones are written, so items from an
            // earlier response do not linger.
            dao.deleteBuilder().delete();
            for (SocialContactItem item : response.getSocial()) {
                // Each item is linked to its parent response before it is saved.
                item.setResponse(response);
                dao.createOrUpdate(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IDatabaseController
    public PharmacyInfoResponse getPharmacyInformation(String shopId) {
        List<PharmacyInfoResponse> list = null;
        try {
            // Matches on the SHOP_ID column. When several rows match, the caller gets the first
            // one.
            list = this.mDBHelper.getPharmacyInfoDao().queryForEq("SHOP_ID", shopId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IDatabaseController
    public void addPharmacyInfo(PharmacyInfoResponse info) {
        try {
            this.mDBHelper.getPharmacyInfoDao().add(info);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
