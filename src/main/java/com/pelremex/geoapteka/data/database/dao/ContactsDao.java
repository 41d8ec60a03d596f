/*
 * ORMLite DAO for the ContactsResponse table, the same type ApiService.getContacts returns. Its
 * two helpers catch SQLException themselves: addContact inserts or updates one row, and clearTable
 * empties the table.
 */
package com.pelremex.geoapteka.data.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

import java.sql.SQLException;

public class ContactsDao extends BaseDaoImpl<ContactsResponse, Integer> {
    public ContactsDao(ConnectionSource connectionSource, Class<ContactsResponse> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * On SQLException the stack trace is printed and a status with both flags false and 0 changed
     * rows is returned, so the caller gets a status instead of the exception.
     */
    public CreateOrUpdateStatus addContact(ContactsResponse contact) {
        CreateOrUpdateStatus res = null;
        try {
            res = createOrUpdate(contact);
        } catch (SQLException e) {
            e.printStackTrace();
            res = new CreateOrUpdateStatus(false, false, 0);
        }
        return res;
    }

    public void clearTable() {
        try {
            // A delete builder with no where clause deletes every row in the table.
            deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
