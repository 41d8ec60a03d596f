/*
 * Drives an order for one drug at one pharmacy through a four-page pager, where a single Next
 * button both moves between pages and starts network calls. Intent extras read in onCreate fill
 * the finish page's arguments and the order request. The fragments report input back through
 * setQuantity, setPhone and setCodeNextEnabled, which store count and phone and switch the button
 * on or off. On the phone page, Next checks whether the number is known: a known number goes
 * straight to placeOrder, and an unknown one requests an SMS code and moves to the code page,
 * whose Next verifies the code and then places the order. A placed order moves to the finish page
 * and sends purchase analytics.
 */
package com.pelremex.geoapteka.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.GeoPharmacyClient;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.data.network.request_bodies.BasePhoneRequest;
import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequest;
import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequestData;
import com.pelremex.geoapteka.data.network.request_bodies.PlaceOrderRequestShop;
import com.pelremex.geoapteka.data.network.request_bodies.SmsCheckCodeRequest;
import com.pelremex.geoapteka.data.network.responses.OrderResponse;
import com.pelremex.geoapteka.ui.adapters.AdapterPagerOrdering;
import com.pelremex.geoapteka.ui.fragments.FinishOrderingFragment;
import com.pelremex.geoapteka.ui.fragments.FragmentCheckerInterface;
import com.pelremex.geoapteka.ui.fragments.OrderingCountFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneCodeFragment;
import com.pelremex.geoapteka.ui.fragments.PhoneNumberFragment;
import com.pelremex.geoapteka.utils.AnalyticsHelper;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Four-step ordering flow in a pager: quantity (0), phone number (1), SMS code (2), finish (3).
 * The methods below name these tab indexes by AdapterPagerOrdering's page constants, so changing
 * the fragment order means updating those constants.
 */
public class OrderActivityNew extends BaseActivity implements View.OnClickListener, IStoreController.OnPharmacyInfoLoadedListener {
    private static final String TAG = OrderActivityNew.class.getCanonicalName();
    private String shopId;
    private String drugId;
    private String fullName;
    private String phone;
    private String pharmacyName;
    /**
     * Read from the float MEDICINE_COUNT extra and truncated to int. Only the finish page
     * arguments use it; the order request uses count instead.
     */
    private int medicineCount;
    private float medicineCost;
    /**
     * Indexed by the AdapterPagerOrdering page constants. The code and finish entries are cast to
     * concrete fragment types, so the add order in setViews must match those constants.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private TextView btnNext;
    private ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;
    /**
     * Quantity typed on the count page, set by setQuantity. It stays 0 until non-empty text
     * arrives, and placeOrder both sends it and multiplies it by medicineCost to get the reported
     * price.
     */
    private int count = 0;
    /**
     * Shown together by enableLoader and hidden together by disableLoader.
     */
    private View loader;
    private View loaderView;
    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordering_new);
        // Must run before setViews, because the finish fragment's arguments copy the fields that
        // getData fills.
        getData();
        initViews();
        setViews();
        AnalyticsHelper.sendAnalytics("start_ordering", new Bundle());
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on entry; moveToTab hides it again on reaching the finish
        // page.
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void getData() {
        if (getIntent() != null) {
            shopId = getIntent().getExtras().getString("SHOP_ID");
            drugId = getIntent().getExtras().getString("DRUG_ID");
            // The extra arrives as a float and is truncated, so 2.9 becomes 2.
            medicineCount = (int) getIntent().getExtras().getFloat("MEDICINE_COUNT");
            medicineCost = getIntent().getExtras().getFloat("MEDICINE_COST");
            fullName = getIntent().getExtras().getString("FULL_NAME");
            // Loads pharmacy info asynchronously. onSuccess stores its mark as pharmacyName, which
            // stays null if the answer fails or arrives after an order has been logged.
            GeoApplication.getMainController().getStoreController().getPharmacyInfo(shopId, this);
        }
    }

    private void initViews() {
        initActionBar();
        btnNext = (TextView) findViewById(R.id.btn_next);
        pager = (ViewPager) findViewById(R.id.pager);
        loader = findViewById(R.id.loader);
        loaderView = findViewById(R.id.loaderView);
    }

    private void setViews() {
        btnNext.setOnClickListener(this);

        // Added in page order (count, phone, code, finish), so each list index equals its pager
        // position.
        fragments.add(new OrderingCountFragment());
        fragments.add(new PhoneNumberFragment());
        fragments.add(new PhoneCodeFragment());
        Bundle args = new Bundle();
        args.putString("SHOP_ID", shopId);
        args.putString("DRUG_ID", drugId);
        args.putInt("MEDICINE_COUNT", medicineCount);
        args.putFloat("MEDICINE_COST", medicineCost);
        args.putString("FULL_NAME", fullName);
        // Only the finish page receives arguments, copied from the intent extras at creation.
        Fragment f = new FinishOrderingFragment();
        f.setArguments(args);
        fragments.add(f);

        // There are four pages, so a limit of 4 keeps every page alive. The fragments in the list
        // therefore stay the live instances, and their getters keep the user's input.
        pager.setOffscreenPageLimit(4);
        pagerAdapter = new AdapterPagerOrdering(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
    }

    private void initActionBar() {
        SystemUtils.initToolbar((Toolbar) findViewById(R.id.navBar));
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // Index 0 is the count page title. moveToTab picks later titles by page index, so the
        // array needs one entry per page.
        toolbarTitle.setText(getResources().getStringArray(R.array.titles_ordering)[0]);
        findViewById(R.id.closBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderActivityNew.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back, except on the count page, which has nothing before it, and on
        // the finish page, where the order is already placed. On those two pages it closes the
        // activity.
        if (pager.getCurrentItem() != AdapterPagerOrdering.COUNT_PAGE && pager.getCurrentItem() != AdapterPagerOrdering.ORDER_PAGE) {
            moveToTab(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                // On the finish page the button reads OK and only closes the activity.
                if (pager.getCurrentItem() == AdapterPagerOrdering.ORDER_PAGE) {
                    finish();
                } else {
                    doNextButton();
                }
                break;
            default:
                break;
        }
    }

    public void doNextButton() {
        switch (pager.getCurrentItem()) {
            case AdapterPagerOrdering.PHONE_PAGE:
                // The button is disabled while the check is answered, so a second tap sends nothing.
                if (btnNext.isEnabled()) {
                    checkUserExisting();
                }
                break;
            case AdapterPagerOrdering.CODE_PAGE:
                // Reads the code straight from the code page fragment; checkSmsCode disables the
                // button itself while the request runs.
                checkSmsCode(((PhoneCodeFragment) fragments.get(AdapterPagerOrdering.CODE_PAGE)).getSmsCode());
                break;
            default:
                // The count page advances only after setQuantity has enabled the button, and the
                // bound keeps the next position inside the fragment list.
                if (btnNext.isEnabled() && pager.getCurrentItem() < fragments.size() - 1) {
                    moveToTab(pager.getCurrentItem() + 1);
                }
                break;
        }
    }

    private void moveToTab(int position) {
        // The keyboard is hidden only on the finish page, where no input is left.
        if (position == AdapterPagerOrdering.ORDER_PAGE) {
            hideKeyboard();
        }
        toolbarTitle.setText(getResources().getStringArray(R.array.titles_ordering)[position]);
        pager.setCurrentItem(position);
        // The last page shows OK and skips the checker. Every other page must implement
        // FragmentCheckerInterface, or the cast below throws.
        if (position == fragments.size() - 1) {
            btnNext.setText(getString(R.string.title_button_ok));
        } else {
            btnNext.setText(getString(R.string.title_btn_next));
            FragmentCheckerInterface checker = ((FragmentCheckerInterface) fragments.get(position));
            checker.updateFragment();
            // The button state comes from the target page's isNextEnabled, replacing whatever
            // state the previous page left.
            setNextButtonState(checker.isNextEnabled());
        }
    }

    /**
     * Status 200 means a known user, and the order is placed with no SMS step. Status 404 starts
     * SMS registration and is handled in both callbacks, because Retrofit 1 reports non-2xx
     * statuses through failure. The button stays disabled until an answer arrives; other statuses
     * are only logged and enable it again.
     */
    private void checkUserExisting() {
        setNextButtonState(false);
        GeoPharmacyClient.checkUserExisting(new BasePhoneRequest(phone), new retrofit.Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        placeOrder(phone);
                        break;
                    case 404:
                        registerNewUser(phone);
                        break;
                    default:
                        setNextButtonState(true);
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // registerNewUser disables the button again for a 404.
                setNextButtonState(true);
                // No response means a network or conversion error, so there is no status to branch
                // on.
                if (error.getResponse() == null) {
                    showMsg(R.string.msg_order_placing_error);
                } else {
                    switch (error.getResponse().getStatus()) {
                        case 404:
                            registerNewUser(phone);
                            break;
                        default:
                            Log.e(TAG, "Error when user existing is checking", error);
                            break;
                    }
                }
            }
        });
    }

    public void checkSmsCode(String code) {
        setNextButtonState(false);
        // The button stays disabled and the loader stays shown until one of the callbacks answers.
        enableLoader();
        GeoPharmacyClient.checkSmsCode(new SmsCheckCodeRequest(phone, code), new retrofit.Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        // The code is accepted, so the loader goes away and the order is placed
                        // with the same phone.
                        disableLoader();
                        showMsg(R.string.msg_code_right);
                        AnalyticsHelper.sendAnalytics("sms_code_success", new Bundle());
                        placeOrder(phone);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                setNextButtonState(true);
                disableLoader();
                if (error.getResponse() != null) {
                    // Only status 500 shows the wrong-code message; every other failure is only
                    // logged.
                    if (error.getResponse().getStatus() == 500) {
                        showMsg(R.string.msg_phone_code_error);
                    }
                }
                Log.e(TAG, "Step eleven, check sms code request", error);
            }
        });
    }

    /**
     * Asks the server to text a code to phone. On 200 the pager moves to the code page, where
     * moveToTab sets the button from that fragment's state.
     */
    private void registerNewUser(String phone) {
        setNextButtonState(false);
        enableLoader();
        GeoPharmacyClient.requestSmsCode(new BasePhoneRequest(phone), new retrofit.Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                switch (response.getStatus()) {
                    case 200:
                        moveToTab(AdapterPagerOrdering.CODE_PAGE);
                        showMsg(R.string.msg_phone_number_sent);
                        break;
                    case 500:
                        Toast.makeText(OrderActivityNew.this, R.string.msg_phone_number_error, Toast.LENGTH_LONG).show();
                        break;
                }
                // Hidden for every status, including those that neither case handles.
                disableLoader();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(OrderActivityNew.this, R.string.msg_phone_number_error, Toast.LENGTH_LONG).show();
                // Enabled again so the user can retry from the phone page.
                setNextButtonState(true);
                disableLoader();
                Log.e(TAG, "Error when checking phone number", error);
            }
        });
    }

    /**
     * Builds a request with one shop holding one drug line: drugId, the typed count and the unit
     * cost.
     */
    private void placeOrder(String phone) {
        PlaceOrderRequestData data = new PlaceOrderRequestData(drugId, count, medicineCost);
        List<PlaceOrderRequestData> datas = new ArrayList<>();
        datas.add(data);
        PlaceOrderRequestShop shop = new PlaceOrderRequestShop(shopId, datas);
        List<PlaceOrderRequestShop> shops = new ArrayList<>();
        shops.add(shop);
        PlaceOrderRequest request = new PlaceOrderRequest("GeoPharmacyAosUA", phone, shops);
        GeoPharmacyClient.placeOrder(request, new retrofit.Callback<OrderResponse>() {
            @Override
            public void success(OrderResponse orderResponse, Response response) {
                disableLoader();
                switch (response.getStatus()) {
                    case 200:
                        ((FinishOrderingFragment) fragments.get(AdapterPagerOrdering.ORDER_PAGE)).setCount(count);
                        moveToTab(AdapterPagerOrdering.ORDER_PAGE);
                        setNextButtonState(true);
                        disableLoader();
                        showMsg(R.string.msg_order_placing_success);
                        // The price is count times the unit cost as a float, then widened to
                        // double. For example, 3 × 12.5 gives 37.5 UAH.
                        Answers.getInstance().logPurchase(new PurchaseEvent().putItemPrice(BigDecimal.valueOf(count * medicineCost))
                                .putCurrency(Currency.getInstance("UAH"))
                                .putItemName(fullName)
                                .putItemType(pharmacyName)
                                .putItemId(drugId)
                                .putSuccess(true));
                        // analytics
                        Bundle analyticsInfo = new Bundle();
                        analyticsInfo.putString("item_id", drugId);
                        analyticsInfo.putString("item_name", fullName);
                        analyticsInfo.putDouble("price", count * medicineCost);
                        analyticsInfo.putInt("quantity", count);
                        analyticsInfo.putString("currency", "UAH");
                        analyticsInfo.putString("pharmacy_name", pharmacyName);
                        analyticsInfo.putString("pharmacy_id", shopId);
                        AnalyticsHelper.sendAnalytics("order_success", analyticsInfo);
                        break;
                    // A 500 only shows a message; the pager stays where it is.
                    case 500:
                        showMsg(R.string.msg_order_placing_error);
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                disableLoader();
                Log.e(TAG, "Error when order is placing", error);
                showMsg(R.string.msg_order_placing_error);
                // Any transport failure or non-2xx answer ends the whole activity after showing
                // the message.
                finish();
            }
        });
    }

    @Override
    public void onSuccess(PharmacyInfoResponse pharmacyInfo, boolean failed) {
        if (!failed) {
            // pharmacyName keeps its previous value, null at first, when failed is true, and the
            // purchase events then carry that value.
            pharmacyName = pharmacyInfo.getMark();
        }
    }

    @Override
    public void onFailure(int code) {
    }

    /**
     * The background colour follows the enabled state, so a disabled button looks inactive.
     */
    private void setNextButtonState(boolean isEnabled) {
        btnNext.setEnabled(isEnabled);
        if (isEnabled) {
            btnNext.setBackgroundResource(R.color.navbar_main_color);
        } else {
            btnNext.setBackgroundResource(R.color.dialog_title_color);
        }
    }

    private void enableLoader() {
        loaderView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
    }

    private void disableLoader() {
        loaderView.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    public void setQuantity(CharSequence quantity) {
        // Empty text disables Next and keeps the previous count. Non-empty text is parsed, so "3"
        // sets count to 3; text that is not an int makes parseInt throw NumberFormatException.
        setNextButtonState(quantity.length() > 0);
        if (quantity.length() > 0) {
            count = Integer.parseInt(quantity.toString());
        }
    }

    public void setPhone(String value) {
        // Accepts only 380 followed by exactly nine digits, twelve digits in all, such as
        // 380123456789. Any other input disables Next and keeps the last valid phone.
        setNextButtonState(value.matches("^380\\d{9}$"));
        if (value.matches("^380\\d{9}$")) {
            phone = value;
        }
    }

    public void setCodeNextEnabled(boolean isEnabled) {
        setNextButtonState(isEnabled);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the pager's window token, so the keyboard is hidden whichever view in the window
        // has focus.
        imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);
    }

    /*******************
     * UTIL METHODS
     *******************/
    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showMsg(int msg) {
        // Resolves a string resource id and shows it as a short toast.
        showMsg(getString(msg));
    }
}
