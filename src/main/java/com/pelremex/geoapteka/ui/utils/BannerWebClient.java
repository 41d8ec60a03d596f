/*
 * Intercepts link navigation in a banner WebView. Ad-click tracking URLs load in place, and any
 * other URL is hashed and looked up on the server as a search. A match goes to the subclass's
 * startSearch, while no match or a failed request opens the URL in an outside viewer.
 */
package com.pelremex.geoapteka.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BannerWebClient extends WebViewClient {

	/**
	 * Application context, so both fallbacks must start their activity with
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mContext;

	protected BannerWebClient(Context context) {
		this.mContext = context.getApplicationContext();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		Log.d("WebClient", url);
		// Returning false lets the WebView load the click-tracking URL itself.
		if (url.contains(".adriver.ru/cgi-bin/click.cgi?")) {
			return false;
		} else {

			try {
				// The lookup key is the hex SHA-1 of the URL with the host prefix removed and then
				// lowercased.
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				GeoApplication.getMainController()
						.getNetworkController()
						.getApiService()
						.getSearchResultByAdHash(
								SystemUtils.byteArrayToHexString(md.digest(url
										.replace("http://pharmacy.example", "")
										.toLowerCase().getBytes())),
								new Callback<AutoCompleteVariant>() {
									@Override
									public void success(
											AutoCompleteVariant autoCompleteVariant,
											Response response) {
										if (autoCompleteVariant != null) {
											Log.d("Ad link",
													autoCompleteVariant
															.toString());
											startSearch(autoCompleteVariant);
										} else {
											// The server found no search for this link, so the URL
											// opens outside the app.
											Intent i = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(url));
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											mContext.startActivity(i);
										}
									}

									@Override
									public void failure(RetrofitError error) {
										Intent i = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(url));
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mContext.startActivity(i);
									}
								});

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		// True for every URL but the tracking ones, even when the digest could not be set up, so
		// the WebView never loads them itself.
		return true;
	}

	public abstract void startSearch(AutoCompleteVariant autoCompleteVariant);
}
