/*
 * Keeps typed values in one private preferences file, which the constructor opens once. Reads
 * return the caller's default when the key is absent, and each put goes through its own editor and
 * apply.
 */
package com.pelremex.geoapteka.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences file with typed getters and setters. Doubles are kept as the bits of a
 * long, so no precision is lost.
 */
public class Settings {

    private final SharedPreferences preferences;

    public Settings(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory copy at once and saves to disk in the background, so a get
        // right after a put already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public double getDouble(String key, double defValue) {
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defValue)));
    }

    public void putDouble(String key, double value) {
        preferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
}
