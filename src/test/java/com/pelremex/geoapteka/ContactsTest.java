/*
 * Checks the contacts page against the replacement server: loaded contacts are shown and stored
 * through the database controller. Taps on phone, mail, address and the first social link start
 * intents once a handler for each is registered. With the network off, the page either offers a
 * retry dialog, asked again after the activity is recreated, or falls back to contacts saved
 * beforehand and shows a toast.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.google.gson.Gson;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.fragments.ContactsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.ReplacementServer;

public class ContactsTest extends AppTest {


    /** Makes an app that handles the action for the scheme known to the package manager, as one installed would be. */
    private static void install(Activity activity, String action, String scheme) {
        // The component is named after the scheme, so "tel" gives other.tel/other.tel.Main,
        // keeping each registered handler distinct.
        PharmacyPageTest.installApp(shadowOf(activity.getPackageManager()),
                new ComponentName("other." + scheme, "other." + scheme + ".Main"), action, scheme);
    }

    private static Callable<Boolean> shown(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The contacts container becomes visible once data is on screen; it stays GONE
                // while offline with nothing to show.
                return activity.findViewById(R.id.mainContainer).getVisibility() == View.VISIBLE;
            }
        };
    }

    @Test
    public void contactsComeFromTheServerAreSavedAndTapsStartTheirApps() throws Exception {
        Activity activity = launch().get();
        run(500);
        assertTrue(DrawerTest.open(activity, R.id.contacts) instanceof ContactsFragment);
        waitUntil("contacts", shown(activity));

        assertEquals("г. Киев, ул. Саксаганского, 41, офис 12", text(activity, R.id.addressText));
        assertEquals("+380 44 590 12 34", text(activity, R.id.phoneText));
        assertEquals("info@pharmacy.example", text(activity, R.id.mailText));
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        assertEquals(4, grid.getAdapter().getCount());
        // Reading back from the database shows that the server's reply was stored, not only
        // displayed.
        ContactsResponse saved = GeoApplication.getMainController().getDBController().getContacts();
        assertEquals("+380 44 590 12 34", saved.getPhone());
        assertEquals(4, saved.getSocial().size());

        // Handlers are registered before the taps, so every intent below has an app to go to.
        install(activity, Intent.ACTION_DIAL, "tel");
        install(activity, Intent.ACTION_SENDTO, "mailto");
        install(activity, Intent.ACTION_VIEW, "geo");
        install(activity, Intent.ACTION_VIEW, "https");
        activity.findViewById(R.id.phone).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent, in order.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Scheme and scheme-specific part are joined so that the number is compared in decoded
        // form, spaces included.
        assertEquals("tel:+380 44 590 12 34", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.mail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@pharmacy.example", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.address).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address goes into the query of a geo:0,0 URI, so a map app searches for it as text.
        assertEquals("geo:0,0?q=г. Киев, ул. Саксаганского, 41, офис 12", map.getScheme() + ":" + map.getData().getSchemeSpecificPart());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://facebook.com/pharmacy.example", link.getDataString());
    }

    @Test
    public void offlineWithNothingSavedOffersRetry() throws Exception {
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        run(500);
        // Going offline only after start-up means the failure hits the contacts request itself.
        ReplacementServer.offline(true);
        DrawerTest.open(activity, R.id.contacts);
        waitUntil("no-internet dialog", noInternetDialog(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.mainContainer).getVisibility());

        // Made again, as after a change of settings, the screen asks again in a dialog of its new window.
        controller.recreate();
        // recreate destroys the old activity, so the dialog must now belong to the new one, which
        // the base-context check in noInternetDialog tells apart.
        activity = controller.get();
        waitUntil("no-internet dialog of the new window", noInternetDialog(activity));

        ReplacementServer.offline(false);
        // The server is back before retry is tapped, so the retried request succeeds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE);
        waitUntil("contacts", shown(activity));
        assertEquals("+380 44 590 12 34", text(activity, R.id.phoneText));
    }

    /** The latest dialog is the no-internet one, made for the activity, and it shows. */
    private static Callable<Boolean> noInternetDialog(final Activity activity) {
        final String title = activity.getString(R.string.dialog_no_internet_title);
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The dialog's context wraps the activity it was made for, so comparing the base
                // context tells a dialog of the recreated window from one left over from the old
                // window.
                return dialog != null && dialog.isShowing() && title.contentEquals(dialog.getWindow().getAttributes().getTitle())
                        && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity;
            }
        };
    }

    @Test
    public void offlineShowsTheSavedContactsWithAToast() throws Exception {
        // One social entry, so the grid below must hold exactly one cell.
        String json = "{\"addr\":\"saved address\",\"phone\":\"+380 1\",\"email\":\"saved@pharmacy.example\","
                + "\"social\":[{\"id\":7,\"name\":\"Site\",\"link\":\"https://pharmacy.example\",\"icon\":\"\"}]}";
        Activity activity = launch().get();
        run(500);
        // The contacts are written straight into the database before going offline, as an earlier
        // successful load would have left them.
        GeoApplication.getMainController().getDBController().addContacts(new Gson().fromJson(json, ContactsResponse.class));
        ReplacementServer.offline(true);
        DrawerTest.open(activity, R.id.contacts);
        waitUntil("contacts", shown(activity));

        assertEquals("saved address", text(activity, R.id.addressText));
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid)).getAdapter().getCount());
        // Besides the saved data being shown, the latest toast must carry the no-internet text.
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
