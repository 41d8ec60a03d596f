/*
 * Builds each grid cell in code rather than from a layout: a vertical LinearLayout with a square
 * ImageView above a centred TextView. Both views are kept in a ViewHolder stored as the cell's
 * tag. getView creates a cell only when the grid offers no recycled view, then fills the holder
 * from the item at that position. Icons are loaded through the main controller's image controller,
 * and items with no icon get their image cleared.
 */
package com.pelremex.geoapteka.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.data.model.SocialContactItem;

import java.util.List;

/**
 * Grid cells of the contacts page: each social network's icon, loaded by name from the picture
 * server, above its name.
 */
public class SocialGridAdapter extends ArrayAdapter<SocialContactItem> {

    /**
     * Icon edge in density-independent pixels; createCell converts it, so at a density of 2.0 the
     * 48 dp become 96 px.
     */
    private static final int ICON_SIZE_DP = 48;

    public SocialGridAdapter(Context context, List<SocialContactItem> items) {
        // Resource id 0 because no layout is ever inflated; getView builds its cells itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createCell(holder);
            convertView.setTag(holder);
        } else {
            // A recycled cell always carries the holder set when it was created, so the cast
            // holds.
            holder = (ViewHolder) convertView.getTag();
        }

        SocialContactItem item = getItem(position);
        holder.name.setText(item.getName());
        // Clearing matters for a recycled cell, which would otherwise keep the icon of the item it
        // showed before.
        if (TextUtils.isEmpty(item.getIcon())) {
            holder.icon.setImageDrawable(null);
        } else {
            GeoApplication.getMainController().getImageController()
                    .loadImageForDrugStore(holder.icon, item.getIcon(), false, null);
        }
        return convertView;
    }

    private View createCell(ViewHolder holder) {
        Context context = getContext();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
        // applyDimension returns a float, and the cast drops any fraction.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_SIZE_DP,
                context.getResources().getDisplayMetrics());

        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(padding, padding, padding, padding);

        holder.icon = new ImageView(context);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(holder.icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        holder.name = new TextView(context);
        holder.name.setGravity(Gravity.CENTER);
        holder.name.setTextColor(context.getResources().getColor(R.color.social_text_color));
        cell.addView(holder.name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
