/*
 * Shared map behaviour for fragments that show pharmacies: choosing a location source, centring
 * the camera on the current location, revealing three control buttons in turn, and opening a
 * pharmacy screen. The fragment registers itself as a location listener once the map is ready and
 * removes itself in onDestroy. When no current location is known, it shows a dialog offering the
 * location settings or, if a geocoder exists, a manual address search. An address picked in that
 * search goes to the location controller. Subclasses also get a drive or walk moving type that
 * changeMovingType toggles.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.ui.activities.SinglePharmacyActivity;
import com.pelremex.geoapteka.ui.dialogs.SearchDialog;
import com.pelremex.geoapteka.ui.interfaces.ISearchSubfragment;
import com.pelremex.geoapteka.utils.SimpleAnimateListener;

import java.util.List;

import uk.me.lewisdeane.ldialogs.BaseDialog;
import uk.me.lewisdeane.ldialogs.CustomListDialog;

public abstract class MapBaseFragment extends BaseFragment implements SearchDialog.ListClickListener, ISearchSubfragment, OnMapReadyCallback {

    /**
     * These match the item positions in the location dialog when a geocoder is present. Without
     * one, position 1 is the cancel item.
     */
    public static final int OPEN_LOCATION_SETTINGS_ID = 0;
    public static final int OPEN_MANUAL_SEARCH_DIALOG_ID = 1;
    public static final int CANCEL_LOCATION = 2;

    /**
     * Kept so that a call made while the dialog is already showing does nothing, instead of
     * stacking a second dialog.
     */
    private CustomListDialog customListDialog;

    /**
     * Camera zoom used when centring on the current location. Subclasses may change it.
     */
    protected float ZOOM_LEVEL = 14.5F;

    /**
     * Starts as DRIVE and flips between DRIVE and WALK on each changeMovingType call.
     */
    private ILocationController.MovingType mMovingType = ILocationController.MovingType.DRIVE;

    /**
     * isAnimatedToMyLocationIsCalled is true while the camera moves to the current location.
     * onFinish clears it and sets isAnimatedToMyLocationEnded, while onCancel only clears the
     * ended flag.
     */
    public boolean isAnimatedToMyLocationIsCalled = false;
    public boolean isAnimatedToMyLocationEnded = false;

    protected void showLocationDialog() {
        if (customListDialog == null || !customListDialog.isShowing()) {
            String positiveText1 = getString(R.string.dialog_text1);
            String positiveText2 = getString(R.string.dialog_text2);
            // The cancel text carries HTML font markup to grey it.
            String negativeText = "<font color=#757575>" + getString(R.string.dialog_cancel) + "</font>";

            // The list has two or three items: the manual search entry appears only when
            // Geocoder.isPresent() is true.
            String[] dialogItems;
            if (Geocoder.isPresent()) {
                dialogItems = new String[]{positiveText1, positiveText2, negativeText};
            } else {
                dialogItems = new String[]{positiveText1, negativeText};
            }

            CustomListDialog.Builder builder = new CustomListDialog.Builder(getActivity(), getString(R.string.dialog_location_title), dialogItems);

            builder.darkTheme(false) // Light theme
                    .titleColorRes(R.color.dialog_title_color)
                    .titleTextSize(16)
                    .itemColorRes(R.color.dialog_text_color)
                    .itemTextSize(14)
                    .itemAlignment(BaseDialog.Alignment.CENTER)
                    .listItemLayoutId(R.layout.dialog_adapter_list_item);

            customListDialog = builder.build();

            customListDialog.setListClickListener(new CustomListDialog.ListClickListener() {
                @Override
                public void onListItemSelected(int position, String[] list, String selectedItem) {
                    switch (position) {
                        case OPEN_LOCATION_SETTINGS_ID: {
                            openGeolocationSettings();
                            break;
                        }
                        case OPEN_MANUAL_SEARCH_DIALOG_ID: {
                            // without a geocoder this position is the cancel item
                            if (Geocoder.isPresent()) {
                                showSearchAddressDialog();
                            }
                            break;
                        }
                    }
                    // Every choice, cancel included, dismisses the dialog once its action has
                    // started.
                    customListDialog.dismiss();
                }
            });

            customListDialog.show();
        }
    }

    protected void showSearchAddressDialog() {
        SearchDialog searchDialog = new SearchDialog(getActivity());
        searchDialog.setListClickListener(this);
        searchDialog.show();
    }

    protected void openGeolocationSettings() {
        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(myIntent);
    }

    @Override
    public void onListItemSelected(int position, List<Address> addresses, Address selectedItem) {
        GeoApplication.getMainController().getLocationController().addSelectedLocation(selectedItem);
    }

    /**
     * Posting to the view's queue runs the lookup on the UI thread after pending view work.
     * Nothing happens if the view is already gone. When no location is known, the dialog is shown
     * and the controller is told to use its default location.
     */
    protected void animateToMyLocation(final GoogleMap map) {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    ILocationController locationController = GeoApplication.getMainController().getLocationController();
                    Location currentLocation = locationController.getActualLocation();

                    if (currentLocation != null) {

                        isAnimatedToMyLocationIsCalled = true;

                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                currentLocation.getLatitude(), currentLocation.getLongitude()), ZOOM_LEVEL), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                isAnimatedToMyLocationIsCalled = false;
                                isAnimatedToMyLocationEnded = true;
                            }

                            @Override
                            public void onCancel() {
                                isAnimatedToMyLocationEnded = false;
                            }
                        }
                        );
                    } else {
                        showLocationDialog();
                        GeoApplication.getMainController().getLocationController().setDefaultLocation();
                    }
                }
            });

        }
    }

    /**
     * Reveals three views one after another: each becomes visible and slides in, and the next one
     * starts only when the previous animation ends. The caller's listener is attached to the third
     * animation only, so it fires when the whole set has finished. Nothing runs without an
     * attached activity.
     */
    protected void startAnimationSet(final Animation.AnimationListener animListener, final View currentLocationBtn, final View pinBtn, final View walkOrCar) {

        if (getActivity() != null) {
            // Three separate Animation instances are needed because each one carries its own end
            // listener.
            final Animation animFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_and_fade);

            final Animation animSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_and_fade);

            final Animation animThird = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_and_fade);

            currentLocationBtn.setVisibility(View.VISIBLE);
            animFirst.setAnimationListener(new SimpleAnimateListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    pinBtn.setVisibility(View.VISIBLE);
                    animSecond.setAnimationListener(new SimpleAnimateListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            walkOrCar.setVisibility(View.VISIBLE);
                            if (animListener != null)
                                animThird.setAnimationListener(animListener);
                            walkOrCar.startAnimation(animThird);
                        }
                    });
                    pinBtn.startAnimation(animSecond);
                }
            });
            currentLocationBtn.startAnimation(animFirst);
        }
    }

    /**
     * Opens SinglePharmacyActivity for the given shop.
     */
    protected void openPharmacyInfo(DrugStoreMarker shop, String fullName) {
        Intent intent = prepareBasicIntent(shop, fullName);
        startActivity(intent);
    }

    /**
     * Same as the two-argument form, with the drug id added under DRUG_ID.
     */
    protected void openPharmacyInfo(DrugStoreMarker shop, String fullName, String drugId) {
        Intent intent = prepareBasicIntent(shop, fullName);
        intent.putExtra("DRUG_ID", drugId);
        startActivity(intent);
    }

    /**
     * The keys SHOP_ID, MEDICINE_COST and FULL_NAME, together with the DRUG_ID added above, match
     * the keys FinishOrderingFragment reads from its arguments.
     */
    private Intent prepareBasicIntent(DrugStoreMarker shop, String fullName) {
        Intent intent = new Intent(getActivity(), SinglePharmacyActivity.class);

        intent.putExtra("SHOP_ID", shop.getmId());
        intent.putExtra("SHOP_LATITUDE", shop.getmLat());
        intent.putExtra("SHOP_LONGITUDE", shop.getmLon());
        intent.putExtra("MEDICINE_COST", shop.getmPrice());
        intent.putExtra("MEDICINE_COUNT", shop.getmQuantity());
        intent.putExtra("FULL_NAME", fullName);

        return intent;
    }


    protected void changeMovingType() {
        if (mMovingType.equals(ILocationController.MovingType.DRIVE)) {
            mMovingType = ILocationController.MovingType.WALK;
        } else {
            mMovingType = ILocationController.MovingType.DRIVE;
        }
    }

    public ILocationController.MovingType getmMovingType() {
        return mMovingType;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onMapReady.
        GeoApplication.getMainController().getLocationController().removeLocationListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Registers this fragment for location updates only once the map is ready.
        GeoApplication.getMainController().getLocationController().addLocationListener(this);
    }
}
