/*
 * Shows autocomplete medicine variants in a dropdown list, highlighting the part at the start of
 * each name that matches the current search text, ignoring case. getCount and getItem read the
 * list given to the constructor directly. The highlight comes from setSearchText; while it is null
 * or empty, names are shown without markup. Every name still passes through Html.fromHtml, so any
 * markup in the name itself is also interpreted.
 */
package com.pelremex.geoapteka.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.data.model.AutoCompleteVariant;

import java.util.List;

/**
 * Адаптер для списка автоматически подобранных медикаментов.
 */
public class MedicineAdapter extends ArrayAdapter<AutoCompleteVariant> {

    private final List<AutoCompleteVariant> list;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Null until setSearchText is called; null or empty turns highlighting off.
     */
    private String searchText;

    public MedicineAdapter(Context context, List<AutoCompleteVariant> data) {
        super(context, R.layout.adapter_medicine_item, data);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        list = data;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public AutoCompleteVariant getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is supplied, and its TextView is cached in
        // a ViewHolder tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_medicine_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        }

        // Rows past the end of the list are returned as they are, without being filled.
        if (position < getCount()) {
            AutoCompleteVariant autoCompleteItem = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            initializeViews(autoCompleteItem, viewHolder);
        }

        return convertView;
    }

    private void initializeViews(AutoCompleteVariant item, ViewHolder holder) {
        String text = item.getName();
        if (!TextUtils.isEmpty(searchText)) {
            int i = 0;
            int index = -1;
            // Compares characters from the start and stops at the first mismatch or at the end of
            // either string, leaving index at the last matching position.
            while(i < text.length() && searchText.length() > i && ("" + searchText.charAt(i)).equalsIgnoreCase(("" + text.charAt(i)))) {
                index = i;
                i++;
            }

            // For example, search "asp" and name "Aspirin" give index 2, so the text becomes bold,
            // coloured "Asp" followed by "irin"; if the first character differs, index stays -1
            // and the name is left plain.
            if (index != -1) {
                String newText = text.substring(0, index + 1);
                text =  "<b>"  +  "<font color=#4C4C4C>" + newText + "</font>"  + "</b>" + text.substring(index + 1, text.length());
            }
        }
        holder.text.setText(Html.fromHtml(text));
    }

    /**
     * This only affects rows drawn afterwards, so the caller has to refresh the list for the
     * change to show.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    protected class ViewHolder {
        private TextView text;
    }
}
