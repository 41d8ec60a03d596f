/*
 * Turns a raw Retrofit body into an instance of the requested class using one shared Gson
 * instance. On a ConversionException it prints the stack trace and returns null, so every caller
 * must check for null.
 */
package com.pelremex.geoapteka.data.network.utils;

import com.google.gson.Gson;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class NetworkUtils {
    private static Gson mGson = new Gson();

    public static Object fromTypedInput(TypedInput body, Class classToConvert) {
        Object response = null;
        try {
            GsonConverter converter = new GsonConverter(mGson);
            response = converter.fromBody(body, classToConvert);
        } catch (ConversionException e) {
            e.printStackTrace();
        }
        return response;
    }

}
