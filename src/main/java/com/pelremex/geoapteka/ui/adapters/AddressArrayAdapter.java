/*
 * Shows geocoder Address objects as one line of text per row, built from country, locality and,
 * when the address has more than one line, street. The list passed in is kept so getAll can hand
 * back the same object the adapter displays.
 */
package com.pelremex.geoapteka.ui.adapters;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelremex.geoapteka.R;

import java.util.List;

public class AddressArrayAdapter extends ArrayAdapter<Address> {

    private final LayoutInflater inflater;
    private final List<Address> list;

    public final static String SEPARATOR = ", ";

    public AddressArrayAdapter(Context context, List<Address> data) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, data);
        list = data;
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is never reused.
        View v = inflater.inflate(R.layout.adapter_address_item, parent, false);
        Address item = getItem(position);
        String country = item.getCountryName();
        String city = item.getLocality();
        StringBuilder b = new StringBuilder();
        // Parts are joined with SEPARATOR, so country, city and street all present give "Country,
        // City, Street".
        if (!TextUtils.isEmpty(country)) {
            b.append(country + SEPARATOR);
        }
        if (!TextUtils.isEmpty(city)) {
            b.append(city);
        }
        // The street is added only when the address reports a maximum line index other than 0.
        if (item.getMaxAddressLineIndex() != 0) {
            String street = item.getThoroughfare();
            if (!TextUtils.isEmpty(street)) {
                b.append(SEPARATOR + street);
            }
        }
        ((TextView) v.findViewById(R.id.text)).setText(b.toString());
        return v;
    }

    public List<Address> getAll() {
        // Returns the list object passed to the constructor, not a copy.
        return list;
    }
}
