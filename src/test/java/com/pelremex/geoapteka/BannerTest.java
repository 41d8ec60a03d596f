/*
 * Drives the app through its ad banner against the replacement server: a drug is chosen, the
 * banner's loaded address is checked, and the banner page's own link is fetched and fed to the
 * WebView client as a tap would be. The tests cover both the main screen and the filter screen,
 * whose result is handed back to the search screen by hand. They also cover a reply that carries
 * no banner, and links that the app sends to another app.
 */
package com.pelremex.geoapteka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController;
import com.pelremex.geoapteka.ui.activities.FilterActivity;
import com.pelremex.geoapteka.ui.widgets.EraseEditText;
import com.pelremex.geoapteka.ui.widgets.KeyPrimeAutoCompleteTextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/** The ad banner: loaded for the chosen drug, and its links start in-app searches. */
public class BannerTest extends AppTest {

    /** The banner page the ad server answers for the given drug page number (1-based), as AdController builds its address. */
    private static String bannerPage(int page) {
        // The page number is zero-padded to seven digits, so page 4 gives
        // .../0000004/0/index.html?html_params=; callers match with startsWith because parameters
        // follow.
        return ReplacementServer.root() + String.format("/ad/images/0000001/%07d/0/index.html?html_params=", page);
    }

    /** The link the banner page shows, as a user would tap it. */
    private static String linkIn(String bannerUrl) throws Exception {
        try (InputStream in = new URL(bannerUrl).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page as one token.
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            // Only the first href is taken; the assertion fails with the page itself as its
            // message when there is none.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
            assertTrue(html, m.find());
            return m.group(1);
        }
    }

    private static Activity searchFor(String text) throws Exception {
        Activity activity = launch().get();
        // Half a second of looper time lets the launched screen finish its start-up work before
        // the drug is chosen.
        run(500);
        MapSelectionTest.chooseDrug(activity, text);
        return activity;
    }

    @Test
    public void chosenDrugShowsItsBannerAndTappedLinksSearchTheAdvertisedDrug() throws Exception {
        final Activity home = searchFor("Аспир");
        final WebView banner = (WebView) home.findViewById(R.id.banner);
        final TextView name = (TextView) home.findViewById(R.id.text_name);
        final KeyPrimeAutoCompleteTextView field = ((EraseEditText) home.findViewById(R.id.text_input)).getEditText();
        // Aspirin's page advertises the next page, Drotaverine (page 4).
        waitUntil("the banner", () -> shadowOf(banner).getLastLoadedUrl() != null);
        String shown = shadowOf(banner).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith(bannerPage(4)));
        // The query is checked only up to its fixed leading parameters; what follows them is not
        // compared.
        String params = Uri.parse(shown).getQueryParameter("html_params");
        assertTrue(params, params.startsWith("bid=4&sid=YOUR_SITE_ID&rnd=7677838&ad=1004&bn=1&bt=52&"));

        // A tap on the banner link searches the advertised drug and loads that drug's banner.
        String link = linkIn(shown);
        // true means the app handles the address itself instead of letting the WebView load it.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link));
        waitUntil("the advertised drug's stores", () -> name.getText().toString().startsWith("Дротаверин, "));
        assertEquals("Дротаверин", field.getText().toString());
        waitUntil("the next banner", () -> shadowOf(banner).getLastLoadedUrl().startsWith(bannerPage(5)));

        // The filter screen shows the same banner; its link goes back to the search with that drug.
        home.findViewById(R.id.button_filter).performClick();
        // Robolectric records the started activity without running it, so the filter screen is
        // built from that intent here.
        Intent filterIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        final Activity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
        // The filter fragment's own R.id.banner label comes first in the tree; the banner is the contentFrame's sibling.
        ViewGroup column = (ViewGroup) filter.findViewById(R.id.contentFrame).getParent();
        final WebView filterBanner = (WebView) column.getChildAt(column.indexOfChild(filter.findViewById(R.id.contentFrame)) + 1);
        waitUntil("the filter's banner", () -> shadowOf(filterBanner).getLastLoadedUrl() != null);
        assertEquals(shadowOf(banner).getLastLoadedUrl(), shadowOf(filterBanner).getLastLoadedUrl());
        shadowOf(filterBanner).getWebViewClient().shouldOverrideUrlLoading(filterBanner, linkIn(shadowOf(filterBanner).getLastLoadedUrl()));
        waitUntil("the filter to close", () -> filter.isFinishing());
        assertEquals(FilterActivity.RESULT_AD, shadowOf(filter).getResultCode());
        // The result is delivered to the search screen by hand, as the system would deliver it to
        // onActivityResult.
        shadowOf(home).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitUntil("the filter's advertised drug", () -> name.getText().toString().startsWith("Цитрамон, "));
        assertEquals("Цитрамон", field.getText().toString());
    }

    @Test
    public void aReplyWithoutABannerGivesNoneAndNoCrash() throws Exception {
        // The default handler is swapped so that exceptions thrown on the app's threads are
        // collected instead of ending the run; it is put back in finally so later tests get the
        // usual one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Copy-on-write lists, because the callbacks and the handler may add from threads other
        // than the test's.
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        final List<String> banners = new CopyOnWriteArrayList<String>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            GeoApplication.getMainController().getAdController().getBannerUrl("/drug/unknown", new IAdvertisementController.BannerUrlListener() {
                @Override
                public void onSuccess(String url) {
                    banners.add(url);
                }

                @Override
                public void onFailure(int code) {
                }
            });
            // A second and a half of looper time lets the request and its reply handling run.
            run(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the printed list makes a failure show the exceptions caught.
        assertEquals("[]", crashes.toString());
        assertTrue(banners.isEmpty());
    }

    @Test
    public void unknownLinkOpensOutsideTheAppAndClickTrackersStayInTheBanner() throws Exception {
        Activity home = launch().get();
        WebView banner = (WebView) home.findViewById(R.id.banner);
        String unknown = "http://pharmacy.example/drug/unknown";
        // An address the app does not know is also taken over by the app, which hands it to
        // another app as a view intent.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, unknown));
        waitUntil("the outside viewer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(unknown), outside.getData());

        // A click-tracker address returns false, so the WebView loads it itself inside the banner.
        assertFalse(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://ad.adriver.ru/cgi-bin/click.cgi?bid=4"));
    }
}
