/*
 * ORMLite DAO for PharmacyInfoResponse rows, the type ApiService.getPharmacyInfo returns. add
 * upserts one record and clearTable empties the table, and both catch SQLException instead of
 * throwing it.
 */
package com.pelremex.geoapteka.data.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;

import java.sql.SQLException;

public class PharmacyInfoDao extends BaseDaoImpl<PharmacyInfoResponse, Integer> {

    public PharmacyInfoDao(ConnectionSource connectionSource, Class<PharmacyInfoResponse> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * createOrUpdate matches the row by its id. If it fails, the error is printed and a status
     * with no create, no update and 0 lines changed comes back.
     */
    public CreateOrUpdateStatus add(PharmacyInfoResponse pharmacyInfo) {
        CreateOrUpdateStatus res = null;
        try {
            res = createOrUpdate(pharmacyInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            res = new CreateOrUpdateStatus(false, false, 0);
        }
        return res;
    }

    public void clearTable() {
        try {
            // With no where clause, this deletes all rows.
            deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
