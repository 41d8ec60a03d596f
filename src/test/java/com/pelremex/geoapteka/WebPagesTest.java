/*
 * Checks the About and Partnership web pages opened from the drawer. It covers which URL each
 * loads, that the Accept-Language header follows the app language, and how a load error hides the
 * page behind a dialog. The header map objects are compared by identity: the same instance means
 * no new load happened, and a different one means the page was loaded again.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.fragments.AboutFragment;
import com.pelremex.geoapteka.ui.fragments.PartnershipFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class WebPagesTest extends AppTest {


    @Test
    public void aboutAndPartnershipLoadTheirPagesInTheAppLanguage() throws Exception {
        Activity activity = launch().get();
        run(500);
        WebView web = ((AboutFragment) DrawerTest.open(activity, R.id.about)).getWebView();
        ShadowWebView page = shadowOf(web);
        assertEquals(INetworkController.ABOUT_URL, page.getLastLoadedUrl());
        // With the default language, the header is "ru".
        assertEquals("ru", page.getLastAdditionalHttpHeaders().get("Accept-Language"));

        // Kept so that a new map instance later proves the retry reloaded the page.
        Map<String, String> firstLoad = page.getLastAdditionalHttpHeaders();
        // Reports a host lookup error to the page's own client, which shows the dialog and hides
        // the WebView.
        page.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", INetworkController.ABOUT_URL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Retry closes the dialog, loads again with a fresh header map and makes the WebView
        // visible.
        shadowOf(dialog).clickOnItem(ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE);
        assertFalse(dialog.isShowing());
        assertNotSame(firstLoad, page.getLastAdditionalHttpHeaders());
        assertEquals(View.VISIBLE, web.getVisibility());

        WebView partnership = ((PartnershipFragment) DrawerTest.open(activity, R.id.partnership)).getWebView();
        assertEquals(INetworkController.COOPERATION_URL, shadowOf(partnership).getLastLoadedUrl());

        DrawerTest.open(activity, R.id.settings);
        // Switching to Ukrainian in settings makes the next About load send "ua" and clear the
        // cache, disk files included.
        activity.findViewById(R.id.langUkr).performClick();
        page = shadowOf(((AboutFragment) DrawerTest.open(activity, R.id.about)).getWebView());
        assertEquals(INetworkController.ABOUT_URL, page.getLastLoadedUrl());
        assertEquals("ua", page.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertTrue(page.didClearCacheIncludeDiskFiles());
    }

    @Test
    public void resumingReloadsOnlyAPageThatFailedOrWhoseLanguageChanged() throws Exception {
        ActivityController<Activity> controller = launch();
        run(500);
        WebView web = ((AboutFragment) DrawerTest.open(controller.get(), R.id.about)).getWebView();
        ShadowWebView page = shadowOf(web);
        WebViewClient client = page.getWebViewClient();
        // Marks the page as finished without error, so the plain pause and resume that follow must
        // not reload it.
        client.onPageFinished(web, INetworkController.ABOUT_URL);
        Map<String, String> loaded = page.getLastAdditionalHttpHeaders();
        controller.pause().resume();
        assertSame(loaded, page.getLastAdditionalHttpHeaders());

        controller.pause();
        // The language changes through the settings controller while paused, so only the resume
        // can pick it up.
        GeoApplication.getMainController().getSettingsController().setLangId("ua");
        controller.resume();
        assertEquals("ua", page.getLastAdditionalHttpHeaders().get("Accept-Language"));

        // A WebView reports the end of the page after an error too.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", INetworkController.ABOUT_URL);
        client.onPageFinished(web, INetworkController.ABOUT_URL);
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The headers are read after choosing wait, so only the resume that follows can account
        // for a new load.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ErrorDialogGenerator.NO_INTERNET_WAIT_BUTTON_CODE);
        Map<String, String> failed = page.getLastAdditionalHttpHeaders();
        controller.pause().resume();
        assertNotSame(failed, page.getLastAdditionalHttpHeaders());
    }
}
