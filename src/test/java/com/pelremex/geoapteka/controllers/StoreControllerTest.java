package com.pelremex.geoapteka.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelremex.geoapteka.AppTest;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.controllers.interfaces.IDatabaseController;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import stubserver.ReplacementServer;

/**
 * Where the pharmacy info comes from: the network, the database, or a failure code.
 */
public class StoreControllerTest extends AppTest {

    @After
    public void online() {
        ReplacementServer.offline(false);
    }

    @Test
    public void cachedLookupAsksTheNetworkOnlyForShopsNotSavedYet() throws Exception {
        Result fresh = load(true, "1011");
        assertFalse(fresh.cached);
        assertEquals("1011", fresh.info.getShopId());
        assertEquals("Аптека Здоровье", fresh.info.getMark());
        assertEquals("Аптека Здоровье", db().getPharmacyInformation("1011").getMark());

        ReplacementServer.offline(true);
        Result saved = load(true, "1011");
        assertTrue(saved.cached);
        assertEquals("Аптека Здоровье", saved.info.getMark());
        assertEquals("Киев", saved.info.getCity());
    }

    @Test
    public void pharmacyInfoFallsBackToTheSavedInfoWhenTheRequestFails() throws Exception {
        ReplacementServer.offline(true);
        assertEquals(Integer.valueOf(IStoreController.NO_INTERNET), load(false, "1012").failure);

        ReplacementServer.offline(false);
        assertFalse(load(false, "1012").cached);
        assertEquals(Integer.valueOf(0), load(false, "999").failure);

        ReplacementServer.offline(true);
        Result saved = load(false, "1012");
        assertTrue(saved.cached);
        assertEquals("1012", saved.info.getShopId());
        assertEquals("Фарм-Плюс", saved.info.getMark());
    }

    @Test
    public void aNewerLoadReplacesTheSavedInfo() throws Exception {
        load(false, "1013");
        GeoApplication.getMainController().getSettingsController().setLangId("ua");
        load(false, "1013");

        assertEquals("Київ", db().getPharmacyInformation("1013").getCity());
    }

    private Result load(boolean cached, String shopId) throws Exception {
        final Result result = new Result();
        if (cached) {
            GeoApplication.getMainController().getStoreController().getPharmacyInfoCached(shopId, result);
        } else {
            GeoApplication.getMainController().getStoreController().getPharmacyInfo(shopId, result);
        }
        waitUntil("pharmacy info of " + shopId, new Callable<Boolean>() {
            public Boolean call() {
                return result.cached != null || result.failure != null;
            }
        });
        return result;
    }

    private static IDatabaseController db() {
        return GeoApplication.getMainController().getDBController();
    }

    /** Keeps the first answer a lookup gives. */
    private static class Result implements IStoreController.OnPharmacyInfoLoadedListener {
        volatile PharmacyInfoResponse info;
        volatile Boolean cached;
        volatile Integer failure;

        @Override
        public synchronized void onSuccess(PharmacyInfoResponse pharmacyInfo, boolean cached) {
            if (this.cached == null) {
                this.info = pharmacyInfo;
                this.cached = cached;
            }
        }

        @Override
        public synchronized void onFailure(int errorCode) {
            failure = errorCode;
        }
    }
}
