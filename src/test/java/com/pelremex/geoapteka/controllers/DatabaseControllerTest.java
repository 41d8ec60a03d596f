/*
 * Exercises the database controller and the ORMLite helper behind it. Contacts parsed with Gson
 * are saved twice to show that the second save replaces the first, social links included. Stores,
 * contacts and pharmacy info are then written around a simulated upgrade from version 1 to 2 and a
 * clear of the three tables. Stores are read back through the DAO's closeable iterator as "id
 * name" strings in the order returned.
 */
package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.IDatabaseController;
import com.pelremex.geoapteka.data.database.DBHelper;
import com.pelremex.geoapteka.data.database.dao.StoresDao;
import com.pelremex.geoapteka.data.model.DrugStore;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.model.SocialContactItem;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

import com.j256.ormlite.dao.CloseableIterator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseControllerTest extends AppTest {


    /**
     * Maps the JSON fields addr, phone, email and social onto a ContactsResponse with Gson.
     */
    private static ContactsResponse contacts(String json) {
        return new Gson().fromJson(json, ContactsResponse.class);
    }

    @Test
    public void savedContactsReplaceTheEarlierOnesWithTheirSocialLinks() {
        IDatabaseController db = GeoApplication.getMainController().getDBController();
        // A fresh database has no contacts, so getContacts returns null.
        assertNull(db.getContacts());

        db.addContacts(contacts("{\"addr\":\"old street\",\"phone\":\"1\",\"email\":\"old@x\",\"social\":["
                + "{\"id\":1,\"name\":\"Facebook\",\"link\":\"https://f/old\",\"icon\":\"f.png\"},"
                + "{\"id\":2,\"name\":\"Twitter\",\"link\":\"https://t\",\"icon\":\"t.png\"}]}"));
        // The second save shares social id 1 with a new link, adds id 3 and leaves out id 2. The
        // expected result keeps only the second set, in its order.
        db.addContacts(contacts("{\"addr\":\"new street\",\"phone\":\"2\",\"email\":\"new@x\",\"social\":["
                + "{\"id\":1,\"name\":\"Facebook\",\"link\":\"https://f/new\",\"icon\":\"f.png\"},"
                + "{\"id\":3,\"name\":\"YouTube\",\"link\":\"https://y\",\"icon\":\"y.png\"}]}"));

        ContactsResponse saved = db.getContacts();
        assertEquals("new street", saved.getAddr());
        assertEquals("2", saved.getPhone());
        assertEquals("new@x", saved.getEmail());
        // Each social item is flattened to "name link icon" so the whole list compares as one
        // string.
        List<String> social = new ArrayList<String>();
        for (SocialContactItem item : saved.getSocial()) {
            social.add(item.getName() + " " + item.getLink() + " " + item.getIcon());
        }
        assertEquals("[Facebook https://f/new f.png, YouTube https://y y.png]", social.toString());
    }

    @Test
    public void storesAreKeptAndEveryTableOutlivesAnUpgradeAndClears() throws Exception {
        DBHelper helper = DBHelper.getHelper();
        IDatabaseController db = GeoApplication.getMainController().getDBController();
        StoresDao stores = helper.getStoresDao();
        stores.addStores(Arrays.asList(store("1011", "Аптека Здоровье"), store("1012", "Фарм-Плюс")));
        assertEquals("[1011 Аптека Здоровье, 1012 Фарм-Плюс]", names(stores));

        // A newer version of the app drops the tables and makes them again, empty.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
        // After the upgrade, the stores table is empty but still usable through the same DAO.
        assertEquals("[]", names(stores));
        // Writes into all three tables after the upgrade, showing each one can be written and read
        // again.
        stores.addStores(Arrays.asList(store("1013", "Аптека 3")));
        db.addContacts(contacts("{\"addr\":\"street\",\"phone\":\"1\",\"email\":\"a@x\",\"social\":[]}"));
        PharmacyInfoResponse info = new PharmacyInfoResponse();
        info.setShopId("1013");
        db.addPharmacyInfo(info);
        assertEquals("[1013 Аптека 3]", names(stores));
        assertEquals("street", db.getContacts().getAddr());
        assertEquals("1013", db.getPharmacyInformation("1013").getShopId());

        // Clears each table through its DAO directly; afterwards the controller's lookups return
        // null and the store count is zero.
        stores.clearTable();
        helper.getContactsDao().clearTable();
        helper.getPharmacyInfoDao().clearTable();
        assertEquals(0, stores.countOf());
        assertNull(db.getContacts());
        assertNull(db.getPharmacyInformation("1013"));
    }

    /**
     * Only id and name are set; the other DrugStore fields keep their defaults.
     */
    private static DrugStore store(String id, String name) {
        DrugStore store = new DrugStore();
        store.setmId(id);
        store.setmName(name);
        return store;
    }

    private static String names(StoresDao stores) throws Exception {
        List<String> names = new ArrayList<String>();
        // try-with-resources closes the iterator, and with it its database cursor, even if reading
        // fails.
        try (CloseableIterator<DrugStore> all = stores.getAll()) {
            while (all.hasNext()) {
                DrugStore store = all.next();
                names.add(store.getmId() + " " + store.getmName());
            }
        }
        return names.toString();
    }
}
