/*
 * Shared constants for the app: analytics event names, keys for passing a pharmacy between
 * screens, the SMS and ordering endpoint base URLs, the credential pair for order requests, and
 * regular expressions for checking input. The two URL constants read a system property and fall
 * back to a built-in default, and they are evaluated once when the interface is first initialized.
 */
package com.pelremex.geoapteka;

import java.util.regex.Pattern;

public interface Constants {
    public static final String ACCESS_POINT_MARKER = "GeoPharmacyAosUA";
    public static final String EVENT_COUNT_ENTERED = "count_entered";
    public static final String EVENT_DO_CALL = "do_call";
    public static final String EVENT_DRUG_CHOSEN = "drug_chosen";
    public static final String EVENT_FILTER_ACCEPTED = "filter_acepted";
    public static final String EVENT_FILTER_OPENED = "filter_opened";
    public static final String EVENT_ORDER_SUCCESS = "order_success";
    public static final String EVENT_PHONE_ENTERED = "phone_entered";
    public static final String EVENT_SHOP_INFO_OPENED = "shop_info_opened";
    public static final String EVENT_SHOW_ROUTE = "show_route";
    public static final String EVENT_SMS_CODE_SUCCESS = "sms_code_success";
    public static final String EVENT_START_ORDERING = "start_ordering";
    public static final String KEY_PHARMACY_ID = "pharmacy_id";
    public static final String KEY_PHARMACY_NAME = "pharmacy_name";
    /**
     * Colon-separated user and password pair that GeoPharmacyClient.placeOrder base64-encodes into
     * a Basic Authorization header.
     */
    public static final String LOGIN_PASS = "mobile:PASSWORD_PLACEHOLDER";
    /**
     * The property must be set before anything first touches Constants, because the value is fixed
     * once it is read.
     */
    public static final String ORDERING = System.getProperty("geoapteka.ordering.url", "https://booking.pharmacy-service.example/cli");
    public static final String SMS_BODY_KEY = "SMS_BODY_KEY";
    public static final String SMS_FROM = "PHARMACY";
    public static final String SMS_SENDING = System.getProperty("geoapteka.sms.url", "http://203.0.113.10:8383");
    /**
     * Matches "380" followed by exactly nine digits, which is twelve digits in all. For example,
     * 380501234567 passes, while +380501234567 and 0501234567 fail.
     */
    public static final String PHONE_REGEX = "^380\\d{9}$";
    public static final Pattern REGEX_PATTERN = Pattern.compile(PHONE_REGEX);
    /**
     * Exactly four digits.
     */
    public static final String CODE_REGEX = "^\\d{4}$";
    public static final String TITLE_EMPTY = "";
    /**
     * Accepts whole groups of four base64 characters, and the last group may end in one or two '='
     * signs. For example, "abcd" and "ab==" pass, while "abc" fails.
     */
    public static final String BASE_64_PATTERN = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
}
