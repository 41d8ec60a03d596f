/*
 * Android Address subclass created from a Locale like its parent; it changes only toString, and
 * all fields and accessors come from Address.
 */
package com.pelremex.geoapteka.data.model;

import android.location.Address;

import java.util.Locale;

public class AddressesWithName extends Address {
    public AddressesWithName(Locale locale) {
        super(locale);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getCountryName() == null ? "" : getCountryName());
        b.append(getAdminArea() == null ? "" : getAdminArea());
        int indx = getMaxAddressLineIndex();
        if (indx != 0)
            b.append(getAddressLine(0) == null ? "" : getAddressLine(0));

        return "33333333333";
    }
}
