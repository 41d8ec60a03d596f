/*
 * Shows an order summary: drug name, unit price, quantity and total, plus the pharmacy's logo,
 * name and address. The arguments supply the shop id, cost and full name. Pharmacy details arrive
 * later through the store controller callback, and the host pushes quantity changes through
 * setCount, which recomputes the total.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;

public class FinishOrderingFragment extends Fragment implements IStoreController.OnPharmacyInfoLoadedListener {

    private String shopId;
    private String drugId;
    private String fullName;

    /**
     * Shown quantity. It stays at 0 until setCount is called.
     */
    private int count = 0;

    private ImageView pharmacyLogoImg;
    private TextView drugInfoTxt,
            countTxt,
            priceTxt,
            totalPriceTxt,
            pharmacyTitleTxt,
            pharmacyAddressTxt;


    private String pharmacyAddress, pharmacyName, phone;
    private float medicineCost;
    private int medicineCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_info, container, false);

        // The arguments are read and the pharmacy request started before the views are bound.
        // setViews must follow initViews because it writes into the bound text views.
        restoreData();

        initViews(rootView);
        setViews();

        return rootView;
    }

    protected void initViews(View rootView) {
        TextView textView = (TextView) rootView.findViewById(R.id.tip);
        String tip = getString(R.string.title_operator_call);
        // Appends a red asterisk to the tip text through HTML markup.
        textView.setText(Html.fromHtml(tip + "<font color=\"#EE0000\">*</font>"));

        drugInfoTxt = (TextView) rootView.findViewById(R.id.txt_title_info);
        countTxt = (TextView) rootView.findViewById(R.id.txt_drug_count);
        priceTxt = (TextView) rootView.findViewById(R.id.txt_drug_price);
        totalPriceTxt = (TextView) rootView.findViewById(R.id.txt_drug_total_price);
        pharmacyLogoImg = (ImageView) rootView.findViewById(R.id.img_pharmacy_logo);
        pharmacyTitleTxt = (TextView) rootView.findViewById(R.id.txt_pharmacy_title);
        pharmacyAddressTxt = (TextView) rootView.findViewById(R.id.txt_pharmacy_address);
    }

    private void restoreData() {
        Bundle args = getArguments();

        shopId = args.getString("SHOP_ID");
        drugId = args.getString("DRUG_ID");
        medicineCost = args.getFloat("MEDICINE_COST");
        fullName = args.getString("FULL_NAME");

        GeoApplication.getMainController().getStoreController().getPharmacyInfo(shopId, this);
    }

    private void setViews() {
        drugInfoTxt.setText(fullName);
        countTxt.setText(count + "");
        priceTxt.setText(medicineCost + " грн.");
    }

    /**
     * Does nothing when failed is true. City and street are joined with ", " only when both are
     * present: city "A" and street "B" give "A, B", and city alone gives "A". When the city is
     * empty, the street is appended to whatever text the view already holds.
     */
    @Override
    public void onSuccess(PharmacyInfoResponse pharmacyInfo, boolean failed) {
        if (!failed) {
            GeoApplication.getMainController().getImageController().loadImageForDrugStore(pharmacyLogoImg, pharmacyInfo.getLogo(), false, null);
            pharmacyTitleTxt.setText(pharmacyInfo.getMark());
            boolean cityIsEmpty = TextUtils.isEmpty(pharmacyInfo.getCity());
            if (!cityIsEmpty) {
                pharmacyAddressTxt.setText(pharmacyInfo.getCity());
            }
            if (!TextUtils.isEmpty(pharmacyInfo.getStreet())) {
                if (!cityIsEmpty) {
                    pharmacyAddressTxt.append(", ");
                }
                pharmacyAddressTxt.append(pharmacyInfo.getStreet());
            }
        }
    }

    @Override
    public void onFailure(int code) {

    }

    /**
     * Needs initViews to have run, since it writes to countTxt and totalPriceTxt. The total is
     * count times unit cost, formatted with two decimals in the default locale: 3 and 12.5 give
     * 37.50 followed by the currency suffix.
     */
    public void setCount(int count) {
        this.count = count;
        countTxt.setText(count + "");

        totalPriceTxt.setText(String.format("%.2f", (this.count * medicineCost)) + " грн.");
    }
}
