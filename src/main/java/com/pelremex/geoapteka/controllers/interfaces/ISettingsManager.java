package com.pelremex.geoapteka.controllers.interfaces;

import android.location.Location;

public interface ISettingsManager extends IBaseController {

    // Language id's
    public static final String UK_UA = "uk";
    /**
     * The app key for Ukrainian is "uk", while the server id is "ua". Russian uses "ru" on both
     * sides, so getLangIdByKey has to map keys instead of passing them through.
     */
    public static final String RU_RU = "ru";

    // Server side lang id's
    public static final String LANG_ID_UA = "ua";
    public static final String LANG_ID_RU = "ru";

    // Default locale country codes
    public static final String LANG_ID_UA_COUNTRY = "UA";
    public static final String LANG_ID_RU_COUNTRY = "RU";

    /**
     * Step of tutorial guide
     */
    public static final int STEP_1 = 0;
    public static final int STEP_2 = 1;
    /**
     * The step values skip 2: STEP_3 is 3, not 2. Steps are not contiguous and cannot be used as
     * indexes counted from STEP_1.
     */
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;

	/**
	 * Initialize the current language of application
	 */
	public void initCurrentLanguageForApplication();

	/**
	 * Returns language id from application cache
	 */
	public String getLangId();

	/**
	 * Set lang id to application cache
	 *
	 * @param langId - lang id for set to application cache
	 */
	public void setLangId(String langId);

	/**
	 * The method get server language Id from generic language key
	 */
	public String getLangIdByKey(String key);

	/**
	 * The method set server language Id to application cache using generic language key
	 */
	public void setLangIdByKey(String key);

	/**
	 * Get user's selected location. The location returns in decimal degrees (E. g. 51.154182, 33.154182)
	 */
	public Location getSelectedLocation();

	/**
	 * Set user's selected location using latitude and longitude of the location
	 */
	public void setSelectedLocation(double latitude, double lng);

    /**
     *
     * @param step that user sow. Mark it as saw in prefs
     */
    public void userSawByStepGuide(final int step, boolean isFirstSeen);

    /**
     *
     * @param step that we are looking that visited by user.
     * @return whether the user saw the step.
     */
    public boolean isUserSawGuide(final int step);

    /**
     *
     * @return saved map type, to save user's selection of map type
     */
    public int getMapType();

    /**
     *
     * @param mapType to save in shared prefs
     */
    public void setMapType(final int mapType);

}
