/*
 * An abstract base for screens that load a URL into a WebView; the subclass supplies the WebView,
 * loader, no-internet view and URL. On resume it reloads when the language stored for the URL
 * differs from the current one, clearing the cache first, or when no page has loaded yet. A shared
 * WebViewClient shows the loader during loading and, on an error, hides the page and offers a
 * retry dialog. Each load records the current language for its URL.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import uk.me.lewisdeane.ldialogs.CustomListDialog;

public abstract class WebViewFragment extends BaseFragment {
    /**
     * 8 * 1024 * 1024 bytes, passed to setAppCacheMaxSize.
     */
    public static final int APP_CACHE_MAX_SIZE = 8388608;

    /**
     * Evaluates to 20 px, subtracted from the tablet width in onConfigurationChanged.
     */
    public static final int HARDCODED_APPEND_MARGIN = 40/2;

    private ISettingsManager settings;
    private boolean pageLoaded = false;
    private WebChromeClient chromeClient = new WebChromeClient();
    /**
     * onPageFinished still fires after an error. This flag keeps the page hidden and pageLoaded
     * false until onResume or the retry of the error dialog resets it.
     */
    private boolean receivedError = false;
    /**
     * Shared by every load that initWebView starts, so pageLoaded and receivedError persist across
     * reloads.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            getLoader().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            getLoader().setVisibility(View.GONE);
            if (!receivedError) {
                pageLoaded = true;
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pageLoaded = false;
            receivedError = true;
            getLoader().setVisibility(View.GONE);
            view.setVisibility(View.INVISIBLE);
            // The dialog is rebuilt for each error, and every choice dismisses it.
            final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
            cld.setListClickListener(new CustomListDialog.ListClickListener() {
                @Override
                public void onListItemSelected(int i, String[] strings, String s) {
                    // Only retry reloads. Any other choice just dismisses the dialog.
                    switch (i) {
                        case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                            receivedError = false;
                            initWebView();
                            break;
                    }
                    cld.dismiss();
                }

            });
            cld.show();
        }

        // Returning true with no other action means tapped links load nothing, and the page stays
        // on the URL from getURL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = GeoApplication.getMainController().getSettingsController();
    }

    /**
     * A language change forces a cleared cache and a fresh load. Otherwise only a screen whose
     * page never finished loads again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (localWasChanged()) {
            pageLoaded = false;
            receivedError = false;
            clearCache();
            initWebView();
        } else if (!pageLoaded) {
            receivedError = false;
            initWebView();
        }
    }

    /**
     * The Accept-Language header carries the current language id. The id is then stored under this
     * URL, so localWasChanged stays false until the setting changes.
     */
    protected void initWebView() {
        getNoInternetView().setVisibility(View.GONE);

        WebView web = getWebView();


        web.setWebViewClient(this.webViewClient);
        web.setWebChromeClient(this.chromeClient);
        web.setVisibility(View.VISIBLE);

        WebSettings settings = web.getSettings();
        settings.setDefaultFontSize(14);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setAppCacheMaxSize(APP_CACHE_MAX_SIZE);
        settings.setAppCacheEnabled(true);
        // This mode serves a cached copy even when it is stale, which is why a language change
        // must call clearCache before reloading.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", GeoApplication.getMainController().getSettingsController().getLangId());
        headers.put("Accept-Encoding", "gzip");
        String url = getURL();
        web.loadUrl(url, headers);

        this.settings.setLangIdByKey(url);
    }

    private void clearCache() {
        // With true, disk-cached files are removed as well.
        getWebView().clearCache(true);
        getWebView().clearHistory();
    }

    /**
     * Compares case-insensitively, so "EN" and "en" count as the same language.
     */
    private boolean localWasChanged() {
        String currentLangId = this.settings.getLangId();
        return !currentLangId.equalsIgnoreCase(this.settings.getLangIdByKey(getURL()));
    }

    public abstract WebView getWebView();
    public abstract NoInternetView getNoInternetView();
    public abstract String getURL();
    public abstract View getLoader();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (GeoApplication.isTablet()) {
            // On tablets, with a full width of 1200 and a margin of 40, the width becomes 1200 -
            // 80 - 20 = 1100.
            getWebView().getLayoutParams().width = SystemUtils.getFullWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.popup_default_margin) * 2 - HARDCODED_APPEND_MARGIN;
            getWebView().requestLayout();
        }
    }

}
