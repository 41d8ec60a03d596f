/*
 * Shows the cooperation web page in a screen built from the about layout, with a titled toolbar
 * and a navigation bar. onCreateView inflates the layout and stores the web view, loader and
 * no-internet view in fields. The overridden getters pass those fields and the network
 * controller's cooperation URL to the WebViewFragment superclass. The view getters return null
 * until onCreateView has run.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.ui.widgets.LoaderView;
import com.pelremex.geoapteka.ui.widgets.NavigationToolbar;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;

public class PartnershipFragment extends WebViewFragment{

    private LoaderView loader;
    private WebView web;
    private NoInternetView noInternetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The about layout is reused here; attachToRoot is false because the fragment manager
        // attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        ((NavigationToolbar) v.findViewById(R.id.toolbar)).
                setText(R.string.navigation_collaboration);

        initNavBar((Toolbar) v.findViewById(R.id.navBar));

        initView(v);

        return v;
    }

    private void initView(View v){
        web = (WebView) v.findViewById(R.id.webView);
        loader = (LoaderView) v.findViewById(R.id.loaderView);
        // The layout holds two no-internet views, and GeoApplication.isTablet picks the one this
        // fragment uses and returns from getNoInternetView.
        noInternetView = (NoInternetView) v.findViewById(GeoApplication.isTablet() ? R.id.noInternetViewTablet : R.id.noInternetView);

    }

    @Override
    public WebView getWebView() {
        return web;
    }

    @Override
    public String getURL() {
        return INetworkController.COOPERATION_URL;
    }

    @Override
    public LoaderView getLoader() {
        return loader;
    }

    @Override
    public NoInternetView getNoInternetView() {
        return noInternetView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ((ImageView) noInternetView.findViewById(R.id.empty_bg)).setImageDrawable(getResources().getDrawable(R.drawable.bg_alert));
        super.onConfigurationChanged(newConfig);
    }

}
