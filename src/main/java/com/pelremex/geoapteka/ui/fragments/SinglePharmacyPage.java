/*
 * Shows one pharmacy's details for a chosen drug, taking the shop id, coordinates, drug count,
 * cost and name from the fragment arguments. Each resume requests pharmacy info from the store
 * controller until a non-cached response arrives; onSuccess or onFailure then runs updateViews,
 * which either shows the no-internet view or fills the text fields, phone rows and drive and walk
 * times. The map and the data arrive independently, so whichever of onMapReady and updateViews
 * runs second places the shop marker. The order button opens the order screen, and its return
 * finishes the host activity.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;
import com.pelremex.geoapteka.utils.AnalyticsHelper;
import com.pelremex.geoapteka.utils.IntentUtils;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class SinglePharmacyPage extends BaseFragment implements View.OnClickListener,
        IStoreController.OnPharmacyInfoLoadedListener, NoInternetView.OnRetryBtnClickListener, OnMapReadyCallback {

    /**
     * Passed with each raw number to SystemUtils.getFormattedNumber in generatePhones.
     */
    public static final String COUNTRY_CODE = "38";

    /**
     * Called at the end of initViews(), after a response has filled the views and the loader is
     * hidden.
     */
    public interface OnPageLoaded {
        void onPageLoaded();
    }

    private String shopId, drugId;
    private double shopLatitude, shopLongitude;
    private float medicineCount;
    private float medicineCost;
    private String fullName;
    /**
     * Fixed zoom used by addMarker; it is cast to float there for CameraUpdateFactory.
     */
    public static final double MAX_MAP_ZOOM = 14.5f;
    private MapView mapView;
    private GoogleMap map;
    private ImageView image;

    private RelativeLayout mapContainer;

    private ScrollView scrollView;

    private TextView title, address, carTrip, walkTrip;
    private LinearLayout tripContainer;
    private LinearLayout phoneList;
    private TextView tableSheet, information;
    private View tableSheetContainer;
    private LinearLayout infoContainer;
    private TextView count, cost, updateTime;
    private ImageView showRoute;
    private View loader, loaderView;
    private NoInternetView noInternetView;
    private NoInternetView activityNoInternetView;
    /**
     * Null until a response arrives and reset to null by onFailure; updateViews and onMapReady
     * both branch on it.
     */
    private PharmacyInfoResponse item;
    private ILocationController locController;
    private Location userLocation;
    /**
     * Set once a call or route app is launched; onClick ignores every click while it is true, and
     * onResume clears it when the user comes back.
     */
    public boolean clicked = false;
    private OnPageLoaded onPageLoadedListener;
    private TextView btnOrder;
    /**
     * True only after a successful non-cached response; while false, each onResume starts a new
     * request.
     */
    private boolean dataHasLoaded = false;

    private ISettingsManager settings;

    /**
     * onActivityResult finishes the host activity for this code, whatever the result code.
     */
    private static final int REQUEST_CODE_FOR_ORDER_ACTIVITY = 9999;

    private DisplayImageOptions options;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(25))
                .showImageForEmptyUri(R.drawable.ic_apteka_dd)
                .showImageOnFail(R.drawable.ic_apteka_dd)
                .showImageOnLoading(R.drawable.ic_apteka_dd)
                .build();



        this.locController = GeoApplication.getMainController().getLocationController();

        // getArguments() must be non-null here. These keys match the extras onClick passes to
        // OrderActivityNew, and missing coordinates default to 0.
        this.shopId = this.getArguments().getString("SHOP_ID");
        this.drugId = this.getArguments().getString("DRUG_ID");
        this.shopLatitude = this.getArguments().getDouble("SHOP_LATITUDE", 0);
        this.shopLongitude = this.getArguments().getDouble("SHOP_LONGITUDE", 0);
        this.medicineCount = this.getArguments().getFloat("MEDICINE_COUNT");
        this.medicineCost = this.getArguments().getFloat("MEDICINE_COST");
        this.fullName = this.getArguments().getString("FULL_NAME");

        this.settings = GeoApplication.getMainController().getSettingsController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_single_pharmacy_page, container, false);
        initViews(v);
        return v;
    }

    /**
     * Passes this as the listener, so the result comes back through onSuccess or onFailure.
     */
    private void startRequest() {
        getNoInternetView().setVisibility(View.GONE);
        GeoApplication.getMainController().getStoreController().getPharmacyInfo(this.shopId, this);
    }

    /**
     * With no item, the full-page loaderView is hidden and the retry view shown; otherwise the
     * retry view is hidden and the content filled.
     */
    private void updateViews() {
        if (this.item == null) {
            loaderView.setVisibility(View.GONE);
            getNoInternetView().setVisibility(View.VISIBLE);
        } else {
            getNoInternetView().setVisibility(View.GONE);

            // The marker is placed before the text fields are filled. Before the map is ready,
            // onMapReady places it.
            if (this.map != null) {
                addMarker();
            }

            initViews();
        }
    }


    /**
     * Fills the views from item and must only run once item is non-null. Address example: city "A"
     * and street "B" give "A, B"; an empty city gives just "B"; an empty street leaves just "A".
     */
    private void initViews() {
        GeoApplication.getMainController().getImageController()
                .loadImageForDrugStore(this.image, this.item.getLogo(), false, null);
        this.title.setText(this.item.getMark());

        boolean cityIsEmpty = TextUtils.isEmpty(this.item.getCity());
        if (!cityIsEmpty) {
            this.address.setText(this.item.getCity());
        } else {
            // Cleared, so a later load does not append to the address of an earlier one.
            this.address.setText("");
        }

        if (!TextUtils.isEmpty(this.item.getStreet())) {
            if (!cityIsEmpty) {
                this.address.append(", ");
            }
            this.address.append(this.item.getStreet());
        }

        // Contact phone first, then sale phone. When both are empty generatePhones is skipped, so
        // rows from an earlier load stay in place.
        ArrayList<String> list = new ArrayList<>();
        String contactPhone = this.item.getPhoneCont();
        if (!TextUtils.isEmpty(contactPhone)) {
            list.add(contactPhone);
        }

        String salePhone = this.item.getPhoneSale();
        if (!TextUtils.isEmpty(salePhone)) {
            list.add(salePhone);
        }

        if (!list.isEmpty()) {
            generatePhones(list.toArray(new String[list.size()]));
        }

        // tableSheetContainer and tableSheet are found by the same id, so this toggles the mode
        // text view itself.
        if (TextUtils.isEmpty(this.item.getMode())) {
            this.tableSheetContainer.setVisibility(View.GONE);
        } else {
            this.tableSheet.setText(this.item.getMode());
            this.tableSheetContainer.setVisibility(View.VISIBLE);
        }

        this.information.setText(this.fullName);
        this.cost.setText(SystemUtils.generateMoney(this.getActivity(), this.medicineCost));
        this.count.setText(SystemUtils.roundCount(this.getActivity(), this.medicineCount));
        // getUpdt() is in seconds, so it is scaled to milliseconds and the elapsed time is passed;
        // an update 60 s ago gives about 60000.
        this.updateTime.setText(SystemUtils.getRefactorUpdateTime(System.currentTimeMillis() - this.item.getUpdt() * 1000L, this.getActivity().getApplicationContext()));


        // Captured once so the delayed time callbacks below format their text without calling
        // getActivity() again.
        final Context c = this.getActivity().getApplicationContext();

        // Drive and walk times are requested separately with the same shop id and position. Each
        // callback posts to its view so setText runs on the UI thread, and a view only becomes
        // visible once a non-null time arrives.
        this.locController.getTimeToMe(this.shopId, new LatLng(this.shopLatitude, this.shopLongitude), ILocationController.MovingType.DRIVE, new ILocationController.TimeListener() {
            @Override
            public void onTimeWasCalculated(String id, final Calendar time, ILocationController.MovingType type) {
                if (time != null && carTrip != null) {
                    carTrip.post(new Runnable() {
                        @Override
                        public void run() {
                            carTrip.setText(SystemUtils.getRefactorTime(time.getTimeInMillis(), c));
                            carTrip.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        this.locController.getTimeToMe(this.shopId, new LatLng(this.shopLatitude, this.shopLongitude), ILocationController.MovingType.WALK, new ILocationController.TimeListener() {
            @Override
            public void onTimeWasCalculated(String id, final Calendar time, ILocationController.MovingType type) {
                if (time != null && walkTrip != null) {
                    walkTrip.post(new Runnable() {
                        @Override
                        public void run() {
                            walkTrip.setText(SystemUtils.getRefactorTime(time.getTimeInMillis(), c));
                            walkTrip.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // Only the small loader is hidden here; loaderView is hidden only on the failure path of
        // updateViews.
        hideLoader();

        if (this.onPageLoadedListener != null) {
            this.onPageLoadedListener.onPageLoaded();
        }
    }

    /**
     * Clears the old rows and inflates one row per number. A tap dials the displayed, formatted
     * text and sets clicked only when an app can handle the call intent.
     */
    private void generatePhones(final String[] phones) {
        this.phoneList.removeAllViews();
        for (int i = 0; i < phones.length; i++) {
            TextView phone = (TextView) getActivity().getLayoutInflater().inflate(R.layout.phone_item, this.phoneList, false);
            phone.setText(SystemUtils.getFormattedNumber(phones[i], COUNTRY_CODE, " "));
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendAnalytics("do_call", new Bundle());
                    Intent intent = IntentUtils.call(SinglePharmacyPage.this.getActivity(), ((TextView) v).getText().toString());
                    if (IntentUtils.isIntentAvailable(SinglePharmacyPage.this.getActivity(), intent)) {
                        SinglePharmacyPage.this.startActivity(intent);
                        SinglePharmacyPage.this.clicked = true;
                    }
                }
            });
            this.phoneList.addView(phone);
        }
    }


    private void hideLoader() {
        this.loader.setVisibility(View.GONE);
    }


    /**
     * Builds bounds from a single point, so their center is the shop position; the camera then
     * jumps there at MAX_MAP_ZOOM. Each call adds another marker.
     */
    private void addMarker() {
        Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(shopLatitude, shopLongitude)).
                icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(marker.getPosition());
        LatLngBounds bounds = builder.build();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), (float) MAX_MAP_ZOOM));
    }

    /**
     * Binds view references and click listeners only. Content comes later from the no-argument
     * overload.
     */
    @SuppressLint("WrongViewCast")
    private void initViews(View v) {
        this.scrollView = (ScrollView) v.findViewById(R.id.scrollView);

        this.mapContainer = (RelativeLayout) v.findViewById(R.id.mapContainer);
        this.mapView = (MapView) v.findViewById(R.id.map);
        this.image = (ImageView) v.findViewById(R.id.image);
        this.title = (TextView) v.findViewById(R.id.title);
        this.address = (TextView) v.findViewById(R.id.address);
        this.tripContainer = (LinearLayout) v.findViewById(R.id.tripContainer);
        this.carTrip = (TextView) v.findViewById(R.id.carTrip);
        this.walkTrip = (TextView) v.findViewById(R.id.walkTrip);
        this.phoneList = (LinearLayout) v.findViewById(R.id.phoneList);
        this.tableSheetContainer = v.findViewById(R.id.tableSheet);
        this.tableSheet = (TextView) v.findViewById(R.id.tableSheet);
        this.information = (TextView) v.findViewById(R.id.information);
        this.infoContainer = (LinearLayout) v.findViewById(R.id.infoContainer);
        this.count = (TextView) v.findViewById(R.id.count);
        this.cost = (TextView) v.findViewById(R.id.cost);
        this.updateTime = (TextView) v.findViewById(R.id.updateTime);
        this.showRoute = (ImageView) v.findViewById(R.id.showRoute);
        this.showRoute.setOnClickListener(this);
        this.loader = v.findViewById(R.id.loader);
        this.loaderView = v.findViewById(R.id.loaderView);
        this.noInternetView = (NoInternetView) v.findViewById(R.id.noInternetView);
        this.noInternetView.setOnRetryBtnClickListener(this);

        // On tablets the bottom divider is hidden.
        if (GeoApplication.isTablet()) {
            v.findViewById(R.id.bottomDivider).setVisibility(View.GONE);
        }

        this.btnOrder = (TextView) v.findViewById(R.id.btn_order);
        this.btnOrder.setOnClickListener(this);
    }


    /**
     * A failure of MapsInitializer is only printed. The MapView receives onCreate before
     * getMapAsync, which later delivers the map to onMapReady.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mapView.onCreate(savedInstanceState);
        this.mapView.getMapAsync(this);
        mapView.setClickable(false);
    }

    /**
     * All clicks are dropped while clicked is set. The route needs the location read in onResume;
     * without it nothing opens, but guide step 4 is still marked as seen.
     */
    @Override
    public void onClick(View v) {
        if (!this.clicked) {
            if (v == this.showRoute) {
                AnalyticsHelper.sendAnalytics("show_route", new Bundle());
                if (this.userLocation != null) {
                    Intent intent = IntentUtils.makeRouteOnMap(this.shopLatitude, this.shopLongitude, this.userLocation.getLatitude(), this.userLocation.getLongitude());
                    if (IntentUtils.isIntentAvailable(this.getActivity(), intent)) {
                        startActivity(intent);
                        this.clicked = true;
                    }
                }

                this.settings.userSawByStepGuide(ISettingsManager.STEP_4, true);
            }


            // This switch also runs for showRoute, but only btn_order has a case.
            switch (v.getId()) {
                case R.id.btn_order: {
                    // Counts below one, such as 0.5, show a toast instead of opening the order
                    // screen.
                    if (medicineCount < 1) {
                        Toast.makeText(getActivity(), getString(R.string.msg_low_medicine_count), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(this.getActivity(), OrderActivityNew.class);

                        intent.putExtra("SHOP_ID", this.shopId);
                        intent.putExtra("DRUG_ID", this.drugId);
                        intent.putExtra("SHOP_LATITUDE", this.shopLatitude);
                        intent.putExtra("SHOP_LONGITUDE", this.shopLongitude);
                        intent.putExtra("MEDICINE_COUNT", this.medicineCount);
                        intent.putExtra("MEDICINE_COST", this.medicineCost);
                        intent.putExtra("FULL_NAME", this.fullName);

                        startActivityForResult(intent, SinglePharmacyPage.REQUEST_CODE_FOR_ORDER_ACTIVITY);
                    }
                    break;
                }
            }
        }
    }


    /**
     * Finishing the activity returns the user past this page once the order screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SinglePharmacyPage.REQUEST_CODE_FOR_ORDER_ACTIVITY){
            getActivity().finish();
        }
    }


    /**
     * The remaining lifecycle callbacks forward to mapView, which is null until onCreateView has
     * run.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    /**
     * The location is refreshed first so a route opened after returning uses the newest fix. The
     * request starts only if no live data has loaded yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.getLastUpdateLocation();
        if (!this.dataHasLoaded) {
            this.loader.setVisibility(View.VISIBLE);
            this.startRequest();
        }
        if (this.mapView != null) {
            this.mapView.onResume();
        }
        this.clicked = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mapView != null) {
            this.mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Ignored when the fragment is detached. A cached item is still displayed, but it triggers the
     * no-connection toast, and only a live item sets dataHasLoaded and sends the open event.
     */
    @Override
    public void onSuccess(PharmacyInfoResponse item, boolean cached) {
        if (this.getActivity() != null) {
            this.item = item;
            updateViews();


            //analytics
            if (this.item != null && !cached) {
                this.dataHasLoaded = true;

                Bundle analyticsInfo = new Bundle();
                analyticsInfo.putString("item_id", this.shopId);
                analyticsInfo.putString("item_name", item.getMark());
                AnalyticsHelper.sendAnalytics("shop_info_opened", analyticsInfo);
            }

            // For a cached copy, dataHasLoaded stays false, so the next resume requests again.
            if (cached) {
                Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The error code is not used; any failure clears the item and shows the retry view.
     */
    @Override
    public void onFailure(int code) {
        if (this.getActivity() != null) {
            this.item = null;
            updateViews();

            this.dataHasLoaded = false;
        }
    }

    public void getLastUpdateLocation() {
        this.userLocation = this.locController.getActualLocation();
    }

    /**
     * Starts the same request as onResume, showing the loader again and hiding the retry view.
     */
    @Override
    public void onRetry(View v) {
        this.loader.setVisibility(View.VISIBLE);
        this.getNoInternetView().setVisibility(View.GONE);
        this.startRequest();
    }

    /**
     * Resets the background image of the current no-internet view before the base class handles
     * the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ((ImageView) this.getNoInternetView().findViewById(R.id.empty_bg)).setImageDrawable(this.getResources().getDrawable(R.drawable.bg_alert));
        super.onConfigurationChanged(newConfig);
    }

    public OnPageLoaded getOnPageLoadedListener() {
        return this.onPageLoadedListener;
    }

    public void setOnPageLoadedListener(OnPageLoaded onPageLoadedListener) {
        this.onPageLoadedListener = onPageLoadedListener;
    }

    /**
     * On tablets the view comes from the activity, so setActivityNoInternetView must run before
     * the first request, because startRequest uses the result without a null check.
     */
    public NoInternetView getNoInternetView() {
        return GeoApplication.isTablet() ? getActivityNoInternetView() : this.noInternetView;
    }

    public NoInternetView getActivityNoInternetView() {
        return activityNoInternetView;
    }

    /**
     * Registers this fragment for retry clicks before storing the view, so a retry there calls
     * onRetry.
     */
    public void setActivityNoInternetView(NoInternetView activityNoInternetView) {
        activityNoInternetView.setOnRetryBtnClickListener(this);
        this.activityNoInternetView = activityNoInternetView;
    }


    public void scrollScreenToTop() {
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }


    /**
     * The map is display-only: the location layer, its button, the zoom controls and all gestures
     * are off. The map type comes from settings, and the marker is added here if the data arrived
     * first.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.setMyLocationEnabled(false);
        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setAllGesturesEnabled(false);
        this.map.setMapType(GeoApplication.getMainController().getSettingsController().getMapType());
        if (this.item != null) {
            addMarker();
        }
    }
}
