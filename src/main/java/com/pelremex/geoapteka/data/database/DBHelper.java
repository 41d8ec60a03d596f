/*
 * Manages the app's SQLite file through ORMLite. It keeps one shared helper instance and creates
 * tables for social contact items, contacts, pharmacy info and drug stores. On a version change it
 * drops and recreates all four tables, and it hands out one lazily built Dao per table. initHelper
 * must run before getHelper returns anything but null, and releaseHelper clears the instance so a
 * later initHelper fetches a new one.
 */
package com.pelremex.geoapteka.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelremex.geoapteka.data.database.dao.ContactItemDao;
import com.pelremex.geoapteka.data.database.dao.ContactsDao;
import com.pelremex.geoapteka.data.database.dao.PharmacyInfoDao;
import com.pelremex.geoapteka.data.database.dao.StoresDao;
import com.pelremex.geoapteka.data.model.DrugStore;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.model.SocialContactItem;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	private SQLiteDatabase mDataBase = null;

	private static final String DATABASE_NAME = "database.sqlite";

	/**
	 * Raising this version makes SQLite call onUpgrade, which drops the tables and makes them again.
	 */
	private static final int DEFAULT_VERSION = 1;

	/**
	 * Shared instance; null until initHelper runs and again after releaseHelper.
	 */
	private static DBHelper databaseHelper;

	// Dao's, created lazily
	private StoresDao mStoresDao;
	private ContactsDao mContactsDao;
	private PharmacyInfoDao mPharmacyInfoDao;
	private ContactItemDao mContactItemDao;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DEFAULT_VERSION);
	}

	public synchronized static DBHelper getHelper() {
		return databaseHelper;
	}

	public synchronized static void initHelper(Context context) {
		// Only the first call fetches a helper; later calls with another Context keep the existing
		// one.
		if (databaseHelper == null)
			databaseHelper = OpenHelperManager.getHelper(context, DBHelper.class);

	}

	public static void releaseHelper() {
		OpenHelperManager.releaseHelper();
		// Cleared so the next initHelper obtains a fresh helper instead of returning the released
		// one.
		databaseHelper = null;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			// Tables are made in this order; an SQLException stops the rest and is only printed,
			// so later tables may be missing.
			TableUtils.createTable(connectionSource, SocialContactItem.class);

			TableUtils.createTable(connectionSource, ContactsResponse.class);

			TableUtils.createTable(connectionSource, PharmacyInfoResponse.class);

			TableUtils.createTable(connectionSource, DrugStore.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Passing true ignores drop errors, such as a missing table, so all four drops are
			// tried before onCreate rebuilds them; stored rows are lost.
			TableUtils.dropTable(connectionSource, SocialContactItem.class, true);

			TableUtils.dropTable(connectionSource, ContactsResponse.class, true);

			TableUtils.dropTable(connectionSource, PharmacyInfoResponse.class, true);

			TableUtils.dropTable(connectionSource, DrugStore.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(sqLiteDatabase, connectionSource);
	}

	public StoresDao getStoresDao() throws SQLException {
		// Each Dao is built once on first request over the helper's connection source and then
		// reused.
		if (mStoresDao == null) {
			mStoresDao = new StoresDao(getConnectionSource(), DrugStore.class);
		}
		return mStoresDao;
	}

	public ContactsDao getContactsDao() throws SQLException {
		if (mContactsDao == null) {
			mContactsDao = new ContactsDao(getConnectionSource(), ContactsResponse.class);
		}
		return mContactsDao;
	}

	public PharmacyInfoDao getPharmacyInfoDao() throws SQLException {
		if (mPharmacyInfoDao == null) {
			mPharmacyInfoDao = new PharmacyInfoDao(getConnectionSource(), PharmacyInfoResponse.class);
		}
		return mPharmacyInfoDao;
	}

	public ContactItemDao getContactItemDao() throws SQLException {
		if (mContactItemDao == null){
			mContactItemDao = new ContactItemDao(getConnectionSource(), SocialContactItem.class);
		}
		return mContactItemDao;
	}
}
