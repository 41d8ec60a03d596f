/*
 * ORMLite DAO for the stores table of DrugStore rows. addStores upserts a list one row at a time,
 * clearTable deletes all rows, and getAll streams the table through a closeable iterator. Each
 * method catches SQLException and prints it instead of throwing.
 */
package com.pelremex.geoapteka.data.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.pelremex.geoapteka.data.model.DrugStore;

import java.sql.SQLException;
import java.util.List;

public class StoresDao extends BaseDaoImpl<DrugStore, Integer> {
    public StoresDao(ConnectionSource connectionSource, Class<DrugStore> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Each store is upserted on its own, with no surrounding transaction. A failing row is printed
     * and skipped, so the rest of the list is still written and earlier rows stay.
     */
    public void addStores(List<DrugStore> drugStoresList) {
        for (DrugStore store : drugStoresList) {
            try {
                createOrUpdate(store);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearTable() {
        try {
            deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if preparing or running the query fails. Otherwise the caller owns the iterator
     * and must close it to free the database cursor it holds.
     */
    public CloseableIterator<DrugStore> getAll() {
        CloseableIterator<DrugStore> res = null;
        QueryBuilder<DrugStore, Integer> queryBuilder = queryBuilder();

        try {
            PreparedQuery<DrugStore> preparedQuery = queryBuilder.prepare();
            res = iterator(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return res;
    }
}
