package com.pelremex.geoapteka.controllers.interfaces;

import com.pelremex.geoapteka.data.network.ApiService;

/**
 * Its Controller, that provides network state and access to the {@link ApiService}
 */
public interface INetworkController extends IBaseController {

	public static final String API_VERSION = "1";
	/**
	 * The root is built from API_VERSION, unless the geoapteka.api.url property gives another. With
	 * version "1" it ends in "/m/1", and COOPERATION_URL and ABOUT_URL append their paths to it.
	 */
	public static final String API_ROOT_URL = System.getProperty("geoapteka.api.url", "http://api.pharmacy-map.example:80/m/" + API_VERSION);

	public static final String COOPERATION_URL = API_ROOT_URL + "/info/cooperation";
	public static final String ABOUT_URL = API_ROOT_URL + "/info/about";
    public static final String HEADER_KEY_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_KEY_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_VALUE_GZIP = "gzip";

	/**
	 * Type of the current Internet connection: none, GSM or Wi-fi.
	 *
	 */
	public enum NetworkType {
		/**
		 * isNetworkAvailable returns one of these rather than a boolean. NO means there is no
		 * connection.
		 */
		NO, MOBILE, WIFI;
	}

	/**
	 * Check whether app is connected to Internet network through Wi-fi or GSM.
	 *
	 * @return the current NetWwork connection type
	 */
	public NetworkType isNetworkAvailable();

	public boolean isOnline();

	public ApiService getApiService();

}
