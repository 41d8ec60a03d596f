/*
 * Downloads a banner script over HTTP on a new thread and pulls fields out of its text. From them
 * it assembles the URL of an HTML banner page. The result goes to the listener passed with the
 * request and to every listener queued through addListener. mCurrentURL is shared by the worker
 * and addListener: null means a request is pending or has failed. addListener answers at once when
 * a URL exists and otherwise queues the listener. The worker drains that queue under the same lock
 * after it sets the URL.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class AdController implements IAdvertisementController {
    private static final String IMAGES_MARKER = "/images/";
    private static final String INDEX_HTML = "0/index.html?html_params=";
    private static final String MIRROR_MARKER = "mirror:httplize('//";
    private static final String SCHEMA = "http://";
    private static final String BANNER_URL = System.getProperty("geoapteka.ad.url", "http://ad.adriver.ru/cgi-bin/merle.cgi?rnd=7677838&tail256=unknown&sid=YOUR_SITE_ID&bt=52&pz=3&ph=adriver_banner_1065360931");
    private Context mContext;
    private String mCurrentURL;
    private IMainController mMC;
    private Set<IAdvertisementController.BannerUrlListener> mListeners = new HashSet<>();

    @Override // com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController
    public void init(Context c, IMainController mc) {
        this.mContext = c.getApplicationContext();
        this.mMC = mc;
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController
    public void getBannerUrl(final String referer, final IAdvertisementController.BannerUrlListener listener) {
        // Cleared first, so listeners added while this request runs wait for the new URL instead
        // of receiving the previous one.
        this.mCurrentURL = null;
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                StringBuilder urlString = new StringBuilder();
                urlString.append(BANNER_URL);
                try {
                    HttpClient hc = new DefaultHttpClient();
                    HttpGet get = new HttpGet(urlString.toString());
                    // The Referer is a fixed host with the caller's path appended.
                    get.setHeader("Referer", "http://pharmacy-service.example" + referer);
                    HttpResponse rp = hc.execute(get);
                    // Any status other than 200 leaves mCurrentURL null and notifies no listener.
                    // Queued listeners stay queued.
                    if (rp.getStatusLine().getStatusCode() == 200) {
                        String res = EntityUtils.toString(rp.getEntity());
                        Log.d("Referer", res);
                        StringBuilder result = new StringBuilder();
                        String mirror = AdController.this.getSubStringFromValueToEndOfLine(res, AdController.MIRROR_MARKER);
                        int start = res.indexOf(AdController.IMAGES_MARKER);
                        // The image path runs from "/images/" up to the next single quote.
                        String image = res.substring(start, res.indexOf("'", start));
                        result.append(AdController.SCHEMA).append(mirror).append(image).append(AdController.INDEX_HTML);
                        StringBuilder params = new StringBuilder();
                        params.append("bid=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "bid:"));
                        params.append("&sid=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "sid:"));
                        params.append("&rnd=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "rnd:"));
                        params.append("&ad=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "adid:"));
                        params.append("&bn=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "bn:"));
                        params.append("&bt=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "bt:"));
                        params.append("&ar_sliceid=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "sliceid:"));
                        params.append("&ntype=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "ntype:"));
                        params.append("&nid=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "netid:"));
                        params.append("&url=").append(AdController.this.getSubStringFromValueToEndOfLine(res, "cgihref:"));
                        params.append("&CompPath=").append(mirror).append(image);
                        // The whole query string is encoded as one value, so its '&' and '='
                        // become percent escapes inside html_params.
                        result.append(Uri.encode(params.toString()));
                        Log.d("Banner path", result.toString());
                        // Set before the locked drain below, so any addListener call after this
                        // point replies directly instead of queuing.
                        AdController.this.mCurrentURL = result.toString();
                        if (listener != null) {
                            listener.onSuccess(AdController.this.mCurrentURL);
                        }
                        // Uses the same monitor as addListener, so each listener is either drained
                        // here or sees the URL that was already set.
                        synchronized (AdController.this) {
                            if (AdController.this.mListeners.size() > 0) {
                                for (IAdvertisementController.BannerUrlListener l : AdController.this.mListeners) {
                                    l.onSuccess(AdController.this.mCurrentURL);
                                }
                                AdController.this.mListeners.clear();
                            }
                        }
                    }
                    hc.getConnectionManager().shutdown();
                } catch (IOException | IndexOutOfBoundsException e) {
                }
            }
        }.start();
    }

    // Takes the value after the marker up to the next comma, stripping quotes and closing parentheses.
    private String getSubStringFromValueToEndOfLine(String source, String startMarker) {
        // A missing marker gives -1, and substring then throws IndexOutOfBoundsException, which
        // run catches, so no listener hears anything. For source "bid: '123'," with marker "bid:",
        // the result is " 123", keeping the leading space.
        int start = source.indexOf(startMarker);
        return source.substring(start, source.indexOf(",", start)).replace(startMarker, "").replace("'", "").replace(")", "");
    }

    @Override // com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController
    public synchronized void addListener(IAdvertisementController.BannerUrlListener l) {
        // A URL that is already known is delivered synchronously on the caller's thread.
        if (this.mCurrentURL != null) {
            l.onSuccess(this.mCurrentURL);
        } else {
            this.mListeners.add(l);
        }
    }
}
