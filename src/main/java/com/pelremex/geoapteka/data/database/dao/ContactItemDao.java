/*
 * ORMLite DAO for SocialContactItem rows with an Integer id; it adds nothing to BaseDaoImpl, so
 * all reads and writes come from the base class.
 */
package com.pelremex.geoapteka.data.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.pelremex.geoapteka.data.model.SocialContactItem;

import java.sql.SQLException;

public class ContactItemDao extends BaseDaoImpl<SocialContactItem, Integer> {
    public ContactItemDao(ConnectionSource connectionSource, Class<SocialContactItem> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

}
