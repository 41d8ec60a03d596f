/*
 * Geocodes a typed query on a background thread and shows the matches in the search dialog's list.
 * doInBackground prefixes the query with the country name and caps the result count at
 * SearchDialog.MAX_SEARCH_RESULTS. It returns an empty list when nothing matched and null when the
 * lookup failed. onPostExecute runs on the UI thread: on null it shows a no-connection toast;
 * otherwise it installs a new adapter and switches the dialog's views according to whether
 * anything was found.
 */
package com.pelremex.geoapteka.data.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.adapters.AddressArrayAdapter;
import com.pelremex.geoapteka.ui.dialogs.SearchDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetAddressTask extends AsyncTask<String, Void, List<Address>> {

    /**
     * The dialog supplies the list view and the context for the results. mContext provides the
     * geocoder locale and the string resources.
     */
    private SearchDialog searchDialog;
    Context mContext;

    public GetAddressTask(SearchDialog searchDialog, Context context) {
        this.searchDialog = searchDialog;
        mContext = context;

    }

    @Override
    protected List<Address> doInBackground(String... params) {
        // Uses the device's current locale, so the returned address lines come in the user's
        // language.
        Geocoder coder = new Geocoder(mContext, mContext.getResources().getConfiguration().locale);
        // Starts empty, so a non-null but empty geocoder result stays an empty list and remains
        // distinct from failure.
        List<Address> resultAddresses = new ArrayList<Address>();
        try {
            // Getting just five locations
            List<Address> result = coder.getFromLocationName("Украина " + params[0], SearchDialog.MAX_SEARCH_RESULTS);

            // NULL result means the lookup failed, e.g. no Internet connection
            if (result != null && !result.isEmpty()) {
                resultAddresses.addAll(result);
            } else if (result == null) {
                // Null is the failure signal that makes onPostExecute show the connection toast
                // instead of a list.
                resultAddresses = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            resultAddresses = null;
        } catch (IllegalArgumentException e) {
            // Geocoder throws this for a null location name, for example when no query was passed
            // in params[0]; that case is treated as a failure too.
            e.printStackTrace();
            resultAddresses = null;
        }

        return resultAddresses;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        super.onPostExecute(addresses);

        if (addresses == null) {
            Toast.makeText(searchDialog.getContext(), mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        } else {
            // Init array adapter and linking it to the list view
            ArrayAdapter adapter = new AddressArrayAdapter(searchDialog.getContext(), addresses);
            // A new adapter is set on every run, so earlier results are replaced rather than
            // appended.
            searchDialog.getListView().setAdapter(adapter);

            // An empty list reaches this point only when the lookup succeeded with no matches, so
            // it gets the empty-state views rather than the toast.
            if (addresses.isEmpty()) {
                searchDialog.toggleViews(false);
            } else {
                searchDialog.toggleViews(true);
            }

            searchDialog.updateView();
        }
    }

}
