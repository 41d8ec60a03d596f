package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.IDatabaseController;
import com.pelremex.geoapteka.data.model.SocialContactItem;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DatabaseControllerTest extends AppTest {


    private static ContactsResponse contacts(String json) {
        return new Gson().fromJson(json, ContactsResponse.class);
    }

    @Test
    public void savedContactsReplaceTheEarlierOnesWithTheirSocialLinks() {
        IDatabaseController db = GeoApplication.getMainController().getDBController();
        assertNull(db.getContacts());

        db.addContacts(contacts("{\"addr\":\"old street\",\"phone\":\"1\",\"email\":\"old@x\",\"social\":["
                + "{\"id\":1,\"name\":\"Facebook\",\"link\":\"https://f/old\",\"icon\":\"f.png\"},"
                + "{\"id\":2,\"name\":\"Twitter\",\"link\":\"https://t\",\"icon\":\"t.png\"}]}"));
        db.addContacts(contacts("{\"addr\":\"new street\",\"phone\":\"2\",\"email\":\"new@x\",\"social\":["
                + "{\"id\":1,\"name\":\"Facebook\",\"link\":\"https://f/new\",\"icon\":\"f.png\"},"
                + "{\"id\":3,\"name\":\"YouTube\",\"link\":\"https://y\",\"icon\":\"y.png\"}]}"));

        ContactsResponse saved = db.getContacts();
        assertEquals("new street", saved.getAddr());
        assertEquals("2", saved.getPhone());
        assertEquals("new@x", saved.getEmail());
        List<String> social = new ArrayList<String>();
        for (SocialContactItem item : saved.getSocial()) {
            social.add(item.getName() + " " + item.getLink() + " " + item.getIcon());
        }
        assertEquals("[Facebook https://f/new f.png, YouTube https://y y.png]", social.toString());
    }
}
