/*
 * Collects a quantity and a phone number for one drug at one pharmacy and places the order over
 * the network. onCreate binds views, reads the drug and shop extras, asks the store controller for
 * pharmacy details (delivered back through onSuccess), then fills the form and wires its
 * listeners. Ordering is a callback chain: doOrder validates the phone, requestUserInfo checks
 * whether the user exists, and then either prepareUserForOrder fetches a user id and placeOldOrder
 * submits the order, or registerNewUser requests an SMS code and opens the code dialog. The
 * activity finishes after an order attempt gets a response, and also when the user-id lookup
 * fails.
 */
package com.pelremex.geoapteka.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.pelremex.geoapteka.Constants;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.GeoPharmacyClient;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.OldApi.ApiClientOrderingOld;
import com.pelremex.geoapteka.data.network.OldApi.bodies.Meta;
import com.pelremex.geoapteka.data.network.OldApi.bodies.OldPlaceOrderRequest;
import com.pelremex.geoapteka.data.network.request_bodies.BasePhoneRequest;
import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequestData;
import com.pelremex.geoapteka.data.network.responses.OrderResponse;
import com.pelremex.geoapteka.data.network.responses.UserIdResponse;
import com.pelremex.geoapteka.ui.dialogs.EnterSmsCodeDialog;
import com.pelremex.geoapteka.utils.AnalyticsHelper;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.regex.Matcher;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for the order button and as the listener that receives the pharmacy
 * info requested in getData.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener,
        IStoreController.OnPharmacyInfoLoadedListener {
    private static final String TAG = OrderActivity.class.getCanonicalName();

    /**
     * View references bound once in initViews; setViews, the listeners and the network callbacks
     * all read them afterwards.
     */
    private TextView drugInfoTxt;
    private TextView quantityTxt;
    private TextView priceTxt;
    private TextView totalPriceTxt;
    private EditText quantityEdt;
    private EditText phoneEdt;
    private TextView orderBtn;
    private ImageView pharmacyLogoImg;
    private TextView pharmacyTitleTxt;
    private TextView pharmacyAddressTxt;

    /**
     * Values copied from the launching intent in getData; shopId and drugId go into the order
     * request, and medicineCost drives every price shown and sent.
     */
    private String shopId;
    private String drugId;
    /**
     * Read as a float extra and truncated toward zero, so 2.9 becomes 2.
     */
    private int medicineCount;
    private float medicineCost;
    private String fullName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        // initViews must run first because getData starts a request whose onSuccess writes into
        // the pharmacy views, and setViews uses every bound view; getData must precede setViews
        // because setViews shows fullName and medicineCost.
        initViews();
        getData();
        setViews();

        AnalyticsHelper.sendAnalytics("start_ordering", new Bundle());
    }

    private void initViews() {
        initActionBar();

        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.marker_order_title));

        drugInfoTxt = (TextView) findViewById(R.id.txt_title_info);
        quantityTxt = (TextView) findViewById(R.id.txt_title_quantity);
        priceTxt = (TextView) findViewById(R.id.txt_drug_price);
        totalPriceTxt = (TextView) findViewById(R.id.txt_drug_total_price);
        quantityEdt = (EditText) findViewById(R.id.edt_drug_quantity);
        phoneEdt = (EditText) findViewById(R.id.edt_phone);
        orderBtn = (TextView) findViewById(R.id.btn_order);

        pharmacyLogoImg = (ImageView) findViewById(R.id.img_pharmacy_logo);
        pharmacyTitleTxt = (TextView) findViewById(R.id.txt_pharmacy_title);
        pharmacyAddressTxt = (TextView) findViewById(R.id.txt_pharmacy_address);
    }

    private void initActionBar() {
        SystemUtils.initToolbar(((Toolbar) findViewById(R.id.navBar)));

        // The close button behaves like the system back action.
        findViewById(R.id.closBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void getData() {
        if (getIntent() != null) {
            shopId = getIntent().getExtras().getString("SHOP_ID");
            drugId = getIntent().getExtras().getString("DRUG_ID");
            medicineCount = (int) getIntent().getExtras().getFloat("MEDICINE_COUNT");
            medicineCost = getIntent().getExtras().getFloat("MEDICINE_COST");
            fullName = getIntent().getExtras().getString("FULL_NAME");

            // Passes this activity as the listener, so the result arrives in onSuccess or
            // onFailure.
            GeoApplication.getMainController().getStoreController().getPharmacyInfo(
                    shopId, this);
        }
    }

    private void setViews() {
        drugInfoTxt.setText(fullName);
        quantityTxt.setText(getString(R.string.title_order_max_quantity));

        // Seeding "1" means the order button starts enabled and the initial total at the end of
        // setViews has a number to parse.
        quantityEdt.setText("1");

        quantityEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field leaves quantity at 0, so with a cost of 12.5 the total reads "0.0
                // грн." and the button is greyed and disabled; typing "3" gives "37.5 грн." and
                // re-enables it.
                int quantity = 0;
                if (s.length() == 0) {
                    orderBtn.setEnabled(false);
                    orderBtn.setBackgroundResource(R.color.dialog_title_color);
                } else {
                    orderBtn.setEnabled(true);
                    orderBtn.setBackgroundResource(R.color.navbar_main_color);

                    quantity = Integer.parseInt(s.toString());
                }

                totalPriceTxt.setText(quantity * medicineCost + " грн.");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        quantityEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AnalyticsHelper.sendAnalytics("count_entered", new Bundle());
                }

                // Returning false lets the keyboard still perform its normal next action after the
                // event is logged.
                return false;
            }
        });
        phoneEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done orders only when the order button would, that is with a quantity entered.
                if (actionId == EditorInfo.IME_ACTION_DONE && orderBtn.isEnabled()) {
                    AnalyticsHelper.sendAnalytics("phone_entered", new Bundle());

                    doOrder();

                    // Consuming the action stops the default done handling once the order has been
                    // started.
                    return true;
                }

                return false;
            }
        });

        orderBtn.setOnClickListener(this);

        // Pre-fills the phone field with the device's own line number when the telephony service
        // reports one; otherwise the field stays as laid out.
        TelephonyManager tMgr = (TelephonyManager) GeoApplication
                .getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String telephoneNumber = tMgr.getLine1Number();
        if (!TextUtils.isEmpty(telephoneNumber))
            phoneEdt.setText(telephoneNumber);

        priceTxt.setText(medicineCost + " грн.");
        // Shows the total for the seeded quantity of 1, so it equals the unit price at start.
        totalPriceTxt.setText(Integer.parseInt(quantityEdt.getText().toString()) * medicineCost + " грн.");
    }

    @Override
    public void onClick(View v) {
        doOrder();
    }

    /**
     * Shared by the button click and the keyboard done action.
     */
    private void doOrder() {
        // Strips plus signs and spaces before matching, so "+12 34" is checked and sent as "1234".
        String phoneNumber = phoneEdt.getText().toString()
                .replace("+", "")
                .replace(" ", "");

        Matcher matcher = Constants.REGEX_PATTERN.matcher(phoneNumber);
        if (matcher.matches()) {
            requestUserInfo(phoneNumber);
        } else {
            Toast.makeText(this, getString(R.string.msg_phone_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the phone on the server: 200 means a known user and goes on to ordering, 404 means
     * unknown and starts registration by SMS code. Other success codes do nothing.
     */
    private void requestUserInfo(final String phone) {
        GeoPharmacyClient.checkUserExisting(new BasePhoneRequest(phone), new Callback<Void>() {
            @Override
            public void success(Void result, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        // placeOrder only delegates to prepareUserForOrder, which resolves the
                        // user id before the order is built.
                        placeOrder(phone);
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // network errors carry no response
                switch (error.getResponse() != null ? error.getResponse().getStatus() : 0) {
                    case 404:
                        registerNewUser(phone);
                        break;
                    // Any status other than 404, including the 0 used for missing responses, is
                    // treated as an ordering error and the activity stays open.
                    default:
                        Log.e(TAG, "Error when user existing is checking", error);
                        showMsg(R.string.msg_order_placing_error);
                        break;
                }
            }
        });
    }

    private void placeOrder(String phone) {
        prepareUserForOrder(phone);
    }

    /**
     * Asks the server to send an SMS code to the phone; on 200 the user is told and the code
     * dialog opens with the phone under "TELEPHONE_KEY". A 500 or a failed call shows the phone
     * error message; other codes do nothing.
     */
    private void registerNewUser(final String phone) {
        GeoPharmacyClient.requestSmsCode(new BasePhoneRequest(phone), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        showMsg(R.string.msg_phone_number_sent);

                        EnterSmsCodeDialog dialog = new EnterSmsCodeDialog();
                        Bundle args = new Bundle();
                        args.putString("TELEPHONE_KEY", phone);
                        dialog.setArguments(args);

                        dialog.show(getFragmentManager(), "Enter sms code dialog");
                        break;
                    case 500:
                        showMsg(R.string.msg_phone_number_error);
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Error when checking phone number", error);
                showMsg(R.string.msg_phone_number_error);
            }
        });
    }

    /**
     * Runs when the pharmacy info request from getData finishes; with isError set, the pharmacy
     * header keeps its layout defaults.
     */
    @Override
    public void onSuccess(PharmacyInfoResponse pharmacyInfo, boolean isError) {
        if (!isError) {
            GeoApplication.getMainController().getImageController().loadImageForDrugStore(
                    pharmacyLogoImg, pharmacyInfo.getLogo(), false, null);

            pharmacyTitleTxt.setText(pharmacyInfo.getMark());

            // Builds the address from whichever parts are present: city "A" and street "B" give
            // "A, B", only a street gives "B", and with neither the text is left unchanged.
            boolean isCityIsEmpty = TextUtils.isEmpty(pharmacyInfo.getCity());
            if (!isCityIsEmpty) {
                pharmacyAddressTxt.setText(pharmacyInfo.getCity());
            }
            if (!TextUtils.isEmpty(pharmacyInfo.getStreet())) {
                if (!isCityIsEmpty) {
                    pharmacyAddressTxt.append(", ");
                }
                pharmacyAddressTxt.append(pharmacyInfo.getStreet());
            }
        }
    }

    /**
     * Fetches the user's id for the phone and hands it to placeOldOrder on 200; a 500 shows an
     * error without closing, while a failed call closes the activity.
     */
    private void prepareUserForOrder(final String phone) {
        GeoPharmacyClient.getUserIdByPhone(new BasePhoneRequest(phone),
                new Callback<UserIdResponse>() {
                    @Override
                    public void success(UserIdResponse userIdResponse, Response response) {
                        switch (response.getStatus()) {
                            case 200:
                                placeOldOrder(userIdResponse.getId());
                                break;
                            case 500:
                                showMsg(R.string.msg_order_placing_error);
                                break;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "Error when order is placing", error);
                        showMsg(R.string.msg_order_placing_error);

                        finish();
                    }
                });
    }

    /**
     * Builds a one-item order from the current quantity field and the unit cost, wrapped with
     * metadata holding a fixed source label, the user id and shopId. The quantity is read again
     * here, so edits made while the earlier requests were running are what gets ordered.
     */
    private void placeOldOrder(String userId) {
        PlaceOrderRequestData prod = new PlaceOrderRequestData(drugId,
                Integer.parseInt(quantityEdt.getText().toString()), medicineCost);
        List<PlaceOrderRequestData> prods = new ArrayList<>();
        prods.add(prod);

        Meta meta = new Meta("GeoPharmacyAosUA", userId, shopId);
        OldPlaceOrderRequest order = new OldPlaceOrderRequest(meta, prods);

        ApiClientOrderingOld.placeOrder(order, new Callback<OrderResponse>() {
            @Override
            public void success(OrderResponse orderResponse, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        showMsg(R.string.msg_order_placing_success);

                        // Purchase event price is quantity times unit cost, for example 2 × 12.5
                        // gives 25.0 in UAH; the item type field carries the pharmacy title shown
                        // on screen.
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(BigDecimal.valueOf(Integer.parseInt(quantityEdt.getText().toString()) *
                                        medicineCost))
                                .putCurrency(Currency.getInstance("UAH"))
                                .putItemName(drugInfoTxt.getText().toString())
                                .putItemType(pharmacyTitleTxt.getText().toString())
                                .putItemId(drugId)
                                .putSuccess(true));

                        // The same order is also reported through AnalyticsHelper, with quantity
                        // sent as text and price as a double.
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", drugId);
                        bundle.putString("item_name", fullName);
                        bundle.putDouble("price", Integer.parseInt(quantityEdt.getText().toString()) *
                                medicineCost);
                        bundle.putString("quantity", quantityEdt.getText().toString());
                        bundle.putString("currency", "UAH");
                        bundle.putString("pharmacy_name", pharmacyTitleTxt.getText().toString());
                        bundle.putString("pharmacy_id", shopId);

                        AnalyticsHelper.sendAnalytics("order_success", bundle);
                        break;
                    case 500:
                        showMsg(R.string.msg_order_placing_error);
                        break;
                }

                // The activity closes after any response, whether success, server error or an
                // unhandled status.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Error when order is placing", error);
                showMsg(R.string.msg_order_placing_error);

                finish();
            }
        });
    }

    /**
     * Pharmacy info load failures leave the pharmacy header as laid out.
     */
    @Override
    public void onFailure(int code) {

    }

    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves a string resource and shows it as a short toast through the String overload.
     */
    private void showMsg(int msgRes) {
        showMsg(getString(msgRes));
    }
}
