/*
 * Shows a drug's filter tree as stacked radio groups, one level per group, so the user can narrow
 * down a variant step by step. onCreate loads the tree and the drug name from the drug info
 * controller, and onCreateView binds the views and builds the levels from the root. Building
 * follows filterId down the tree: at each level the matching item is checked and its subitems
 * become the next level. Tapping an item removes the deeper levels, rebuilds them from that item's
 * subitems and notifies the listener. The accept button reports the last tapped id through the
 * activity result and the listener.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IMedicineInfoController;
import com.pelremex.geoapteka.data.model.FilterItem;
import com.pelremex.geoapteka.utils.AnalyticsHelper;

import java.util.LinkedList;
import java.util.List;

public class FilterFragment extends Fragment implements View.OnClickListener {

    private LinearLayout listView;
    private LinearLayout bottomContainer;
    private TextView accept;
    private TextView actionBar;
    private TextView title;
    private TextView banner;
    /**
     * Root of the filter tree for the current drug. It is kept so a full filter name can be built
     * from whichever id is chosen.
     */
    private LinkedList<FilterItem> filter;
    /**
     * Decides which item is checked at each level. It starts as the DRUG_ID argument and becomes
     * each tapped item's sale drug id.
     */
    private String filterId;
    /**
     * Set only by a tap on a filter item, so it stays null until the user picks something. Accept
     * passes it on as is.
     */
    private String selectedFilterId;
    private OnFilteredListener onFilteredListener;
    private IMedicineInfoController controller;
    public static final String TITLE = "TITLE";
    public static final String DRUG_ID = "drug_id";
    private LayoutInflater inflater;

    public static final String MAKER_SEPARATOR = " ";
    /**
     * Sale drug id of the deepest item that matched filterId during the last build. Each matching
     * level overwrites it.
     */
    public String lastFilterId = null;
    /**
     * Becomes true only when accept is pressed with a non-empty selection and a result has been
     * set.
     */
    public boolean accepted = false;
    private String drugName;
    public static final String MEDICINE_NAME = "MEDICINE_NAME";

    public static final int REQUEST_CODE = 222;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry DRUG_ID. The same id looks up the drug name and decides which
        // filter items start out checked.
        filterId = getArguments().getString(DRUG_ID);

        drugName = GeoApplication.getMainController().getDrugInfoController().getDrugFromCurrentSearch(filterId).getmName();
        controller = GeoApplication.getMainController().getDrugInfoController();
        filter = controller.getFilterForCurrentDrug();
        inflater = getActivity().getLayoutInflater();

        Bundle itemInfo = new Bundle();

        // send analytics about filter opening
        AnalyticsHelper.sendAnalytics("filter_opened", itemInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        assignViews(v);
        generateFilter(filter);
        return v;
    }

    private void generateFilter(List<FilterItem> filter) {
        generateViewByRecursion(filter);
    }

    /**
     * Builds one level in this order: a header for the first non-empty item, then one radio button
     * per item in a new RadioGroup, then a recursive call on the subitems of the item matching
     * filterId. Recursion stops at the first level where no item matches.
     */
    private void generateViewByRecursion(List<FilterItem> list) {
        FilterItem selectedItem = null;
        RadioButton selectedView = null;

        RadioGroup radioGroup = addRootObject();

        boolean dividerWasAdded = false;
        boolean viewIsEmpty = false;
        boolean isPack = false;

        FilterItem.InfoType headerType;
        for (FilterItem subItem : list) {
            // Once any item has an empty value, this flag stays set for the rest of the level.
            // Later items get no header and no click listener, and the group is never attached to
            // listView.
            if (TextUtils.isEmpty(subItem.getValue())) {
                viewIsEmpty = true;
            }
            // Only the first non-empty item adds a header, so that item's type labels the whole
            // level. A MAKER header turns on the drug name prefix for every later button in the
            // level.
            if (!dividerWasAdded && !viewIsEmpty) {
                headerType = addHeader(subItem);
                if (headerType == FilterItem.InfoType.MAKER) {
                    isPack = true;
                } else {
                    isPack = false;
                }
                dividerWasAdded = true;
            }

            RadioButton v = addChild(radioGroup, subItem, isPack);

            if (subItem.hasThisId(filterId)) {
                selectedItem = subItem;
                selectedView = v;
                lastFilterId = selectedItem.getSaleDrugId();
            }
            if (!viewIsEmpty) {
                // childIndex is the listView index just past this level's group. The header is
                // already in listView, and the +1 covers the group that is added after the loop.
                // Example: on the first level the header sits at 0, so count is 1 and childIndex
                // is 2; the group lands at 1 and deeper levels start at 2.
                int listCount = listView.getChildCount();
                v.setOnClickListener(new FilterClickListener(listCount + 1, subItem));
            }
        }

        if (!viewIsEmpty) {
            listView.addView(radioGroup);
        }

        // An empty list adds an empty group and stops here, because no item can match.
        if (selectedItem != null) {
            if (selectedView != null) {
                selectedView.setChecked(true);
            }
            generateViewByRecursion(selectedItem.getSubitems());
        }
    }

    /**
     * Adds a divider labelled by the item's type and returns that type. A type not handled by the
     * switch leaves the label empty.
     */
    private FilterItem.InfoType addHeader(FilterItem item) {
        View v = inflater.inflate(R.layout.filter_divider, listView, false);
        FilterItem.InfoType type = item.getType();
        String text = "";
        switch (type) {
            case DOSE:
                text = getString(R.string.dos);
                break;
            case FORM:
                text = getString(R.string.form);
                break;
            case NUMBER:
                text = getString(R.string.count_in_pack);
                break;
            case MAKER:
                text = getString(R.string.maker);
                break;
            case PACK:
                text = getString(R.string.pack_summ);
                break;
        }
        ((TextView) v.findViewById(R.id.label)).setText(text);
        listView.addView(v);
        return type;
    }


    private RadioButton addChild(RadioGroup radioGroup, FilterItem item, boolean isPack) {
        String value = item.getValue();
        RadioButton btn = (RadioButton) inflater.inflate(R.layout.filter_radiobutton, listView, false);
        if (isPack) {
            // Example: drugName "A" and value "B" give "A B".
            value = drugName + MAKER_SEPARATOR + value;
        }
        btn.setText(value);
        radioGroup.addView(btn);
        return btn;
    }

    private RadioGroup addRootObject() {
        return new RadioGroup(getActivity());
    }

    @SuppressLint("WrongViewCast")
    private void assignViews(View v) {
        listView = (LinearLayout) v.findViewById(R.id.list);
        bottomContainer = (LinearLayout) v.findViewById(R.id.bottomContainer);
        accept = (TextView) v.findViewById(R.id.accept);
        accept.setOnClickListener(this);
        banner = (TextView) v.findViewById(R.id.banner);
    }

    /**
     * Accept sets an OK result only when something was tapped, but the listener is always told,
     * with null if nothing was picked. On phones the activity finishes; on tablets it stays open,
     * so the listener has to react there.
     */
    @Override
    public void onClick(View v) {
        if (v == accept) {
            if (!TextUtils.isEmpty(selectedFilterId)) {
                Intent intent = new Intent();
                intent.putExtra(DRUG_ID, selectedFilterId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                accepted = true;
            }
            if (getOnFilteredListener() != null) {
                getOnFilteredListener().onPressedAccept(selectedFilterId);
            }
            if (!GeoApplication.isTablet()) {
                getActivity().finish();
            }

            Bundle itemInfo = new Bundle();

            // send analytics about filter accepting
            AnalyticsHelper.sendAnalytics("filter_acepted", itemInfo);
        }
    }
    public OnFilteredListener getOnFilteredListener() {
        return onFilteredListener;
    }

    public void
    setOnFilteredListener(OnFilteredListener onFilteredListener) {
        this.onFilteredListener = onFilteredListener;
    }

    /**
     * After each tap the fragment calls onFilterNameChanged and then onWasChanged. On accept it
     * calls onPressedAccept.
     */
    public interface OnFilteredListener {
        public void onWasChanged(String id);

        public void onPressedAccept(String id);

        public void onFilterNameChanged(String filterName);

        public void onFilterNotChanged();
    }

    /**
     * Captures three things when the button is built: the item's sale drug id, its subitems, and
     * the listView index where deeper levels begin.
     */
    private class FilterClickListener implements View.OnClickListener {
        private List<FilterItem> updateList;
        private String id;
        private int childIndex;

        public FilterClickListener(int count, FilterItem subItem) {
            this.childIndex = count;
            this.updateList = subItem.getSubitems();
            this.id = subItem.getSaleDrugId();
        }

        @Override
        public void onClick(View v) {
            // Setting filterId before rebuilding lets the new levels check the items that match
            // the tapped id. Views from childIndex on are removed first so that stale deeper
            // levels do not stay below.
            filterId = id;
            selectedFilterId = id;
            listView.removeViews(childIndex, listView.getChildCount() - childIndex);
            generateFilter(updateList);
            if (getOnFilteredListener() != null) {
                // The name is built from the whole root tree, not only from the tapped branch.
                getOnFilteredListener().onFilterNameChanged(controller.generateFilterName(filter, selectedFilterId));
                getOnFilteredListener().onWasChanged(selectedFilterId);
            }
        }
    }
}
