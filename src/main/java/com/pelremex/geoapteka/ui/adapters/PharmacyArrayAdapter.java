/*
 * Lists pharmacies with logo, title, address, price, medicine quantity, and walking and driving
 * times, and re-sorts itself as those details arrive. For each marker, the constructor creates an
 * InternalStore keyed by the marker id. That store at once asks for cached pharmacy info and for
 * walking and driving times. Each callback fills the store's text fields, then posts a re-sort and
 * notifyDataSetChanged to the UI thread. getView reads those fields through the map, so a row
 * shows placeholders or empty text until its callbacks have arrived. The order last chosen through
 * sort(StoresSort) is kept and applied again after every update.
 */
package com.pelremex.geoapteka.ui.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.ILocationController;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.data.model.PharmacyInfoResponse;
import com.pelremex.geoapteka.ui.widgets.MorionImageView;
import com.pelremex.geoapteka.utils.IntentUtils;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PharmacyArrayAdapter extends ArrayAdapter<DrugStoreMarker> {
    /**
     * Built only from the markers given to the constructor; a marker whose id repeats replaces the
     * earlier entry, so both rows share one store.
     */
    private Map<String, InternalStore> mInternal = new HashMap<>();
    private final LayoutInflater inflater;
    private IStoreController mStoreController;
    private ILocationController mLocController;
    private Context mContext;
    /**
     * TIME is the starting order, by walking time.
     */
    private StoresSort mCurrentSort = StoresSort.TIME;
    private final boolean isTablet;
    private Location currentLocation;

    public enum StoresSort {
        TIME, COUNT, PRICE
    }

    /**
     * The context must be an Activity, because the store callbacks cast it to post work with
     * runOnUiThread.
     */
    public PharmacyArrayAdapter(Context context, List<DrugStoreMarker> objects, IStoreController controller, ILocationController loccontroller) {
        super(context, 0, objects);
        mContext = context;
        inflater = LayoutInflater.from(context);
        mStoreController = controller;
        mLocController = loccontroller;
        for (DrugStoreMarker dsm : objects) {
            InternalStore is = new InternalStore(dsm);
            mInternal.put(dsm.getmId(), is);
        }
        isTablet = GeoApplication.isTablet();
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("ABC", "getView");
        DrugStoreMarker item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_pharmacy_list_item, parent, false);
            convertView.setTag(new ViewRequestHolder(convertView));
        }
        ViewRequestHolder vrh = (ViewRequestHolder) convertView.getTag();
        // The store holds the title, address and times, which may still be null or placeholders if
        // their callbacks have not arrived.
        InternalStore is = mInternal.get(item.getmId());
        vrh.image.setImageLoadedListener(is);
        GeoApplication.getMainController().getImageController().loadImageForDrugStore(vrh.image, item.getmLogo(), false, null);
        vrh.title.setText(is.mTitle);
        vrh.address.setText(is.mAddress);
        vrh.cost.setText(SystemUtils.generateMoney(mContext, item.getmPrice()));
        vrh.medicineCount.setText(SystemUtils.roundCount(getContext(), item.getmQuantity()));
        vrh.walkTrip.setText(is.mWalk);
        // mCar starts as the time_loading string and is parsed as HTML.
        vrh.carTrip.setText(Html.fromHtml(is.mCar));
        // The route button is shown only on tablets; elsewhere it is removed from the layout with
        // GONE.
        if (isTablet) {
            vrh.makeRouteBtn.setVisibility(View.VISIBLE);
            vrh.makeRouteBtn.setOnClickListener(new ShowRouteClickListenr(item));
        } else {
            vrh.makeRouteBtn.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ShowRouteClickListenr implements View.OnClickListener {
        private final DrugStoreMarker marker;

        public ShowRouteClickListenr(final DrugStoreMarker marker) {
            super();
            this.marker = marker;
        }

        @Override
        public void onClick(View v) {
            // Without a known current location, the click does nothing.
            Location l = GeoApplication.getMainController().getLocationController().getActualLocation();
            if (l != null) {
                GeoApplication.getMainController().getSettingsController().userSawByStepGuide(ISettingsManager.STEP_4, true);
                Intent intent = IntentUtils.makeRouteOnMap(marker.getmLat(), marker.getmLon(), l.getLatitude(), l.getLongitude());
                // The route intent is started only if some activity can handle it.
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    getContext().startActivity(intent);
                }
            }
        }
    }

    public void sort(StoresSort sortType) {
        mCurrentSort = sortType;
        Comparator<DrugStoreMarker> comparator;
        switch (sortType) {
            case COUNT:
                comparator = new Comparator<DrugStoreMarker>() {
                    @Override
                    public int compare(DrugStoreMarker o1, DrugStoreMarker o2) {
                        // COUNT sorts by quantity in descending order, so quantities 5, 2, 9
                        // become 9, 5, 2.
                        return o1.getmQuantity() > o2.getmQuantity() ? -1 : o1.getmQuantity() < o2.getmQuantity() ? 1 : 0;
                    }
                };
                break;
            case PRICE:
                comparator = new Comparator<DrugStoreMarker>() {
                    @Override
                    public int compare(DrugStoreMarker o1, DrugStoreMarker o2) {
                        // PRICE sorts by price in ascending order.
                        return o1.getmPrice() < o2.getmPrice() ? -1 : o1.getmPrice() > o2.getmPrice() ? 1 : 0;
                    }
                };
                break;
            default:
                comparator = new Comparator<DrugStoreMarker>() {
                    @Override
                    public int compare(DrugStoreMarker o1, DrugStoreMarker o2) {
                        // TIME compares walking times in ascending order; a store whose walking
                        // time has not arrived still has 0 and sorts first.
                        long d1 = mInternal.get(o1.getmId()).mTimeWalk;
                        long d2 = mInternal.get(o2.getmId()).mTimeWalk;
                        return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
                    }
                };
                break;
        }
        // Hands the comparator to the inherited ArrayAdapter sort, which reorders the list backing
        // the adapter.
        sort(comparator);
    }

    /**
     * Holds the display data for one marker and receives the info, time and image callbacks for
     * it.
     */
    private class InternalStore implements IStoreController.OnPharmacyInfoLoadedListener, ILocationController.TimeListener, MorionImageView.ImageLoadedListener {
        private String mTitle;
        private String mAddress;
        private String mWalk;
        /**
         * Shown as the driving time until a DRIVE result arrives.
         */
        private String mCar = mContext.getResources().getString(R.string.time_loading);
        private DrugStoreMarker mItem;
        /**
         * The walking time in milliseconds taken from the callback's Calendar, used by the TIME
         * sort; 0 until set.
         */
        private long mTimeWalk;
        private long mTimeCar;


        /**
         * Starts three requests: the cached pharmacy info, then the walking time and the driving
         * time to the marker's coordinates.
         */
        private InternalStore(DrugStoreMarker item) {
            super();
            this.mItem = item;
            mStoreController.getPharmacyInfoCached(item.getmId(), this);
            LatLng pos = new LatLng(item.getmLat(), item.getmLon());
            mLocController.getTimeToMe(item.getmId(), pos, ILocationController.MovingType.WALK, this);
            mLocController.getTimeToMe(item.getmId(), pos, ILocationController.MovingType.DRIVE, this);
        }

        @Override
        public void onSuccess(PharmacyInfoResponse store, boolean cached) {
            Log.d("ABC", "Id " + store.getShopId() + " name " + store.getName() + " address " + store.getStreet());
            // Responses for another shop id are ignored for the text fields, but the re-sort below
            // is still posted.
            if (store.getShopId().equals(mItem.getmId())) {
                mTitle = store.getMark();
                // The address joins the city and street: city "C" with street "S" gives "C, S",
                // street alone gives "S", city alone gives "C", and with neither, mAddress keeps
                // its earlier value.
                boolean cityIsEmpty = TextUtils.isEmpty(store.getCity());
                if (!cityIsEmpty) {
                    mAddress = store.getCity();
                }
                if (!TextUtils.isEmpty(store.getStreet())) {
                    if (!cityIsEmpty) {
                        mAddress += ", ";
                    } else {
                        mAddress = "";
                    }
                    mAddress += store.getStreet();
                }
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sort(mCurrentSort);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(int code) {
            Log.d("ABC", "Store detail failed");
        }

        @Override
        public void onTimeWasCalculated(String storeId, Calendar calendar, ILocationController.MovingType movingType) {
            if (storeId.equals(mItem.getmId())) {
                // A null Calendar leaves both times unchanged and posts no re-sort.
                if (calendar != null) {
                    // The same time value is stored twice: as text for the row and as milliseconds
                    // for sorting.
                    String value = SystemUtils.getRefactorTime(calendar.getTimeInMillis(), mContext);
                    switch (movingType) {
                        case WALK:
                            mWalk = value;
                            mTimeWalk = calendar.getTimeInMillis();
                            break;
                        case DRIVE:
                            mCar = value;
                            mTimeCar = calendar.getTimeInMillis();
                            break;
                    }
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sort(mCurrentSort);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void imageWasLoaded() {
            Log.d("ABC", "image loaded in " + mItem.getmId());
        }
    }

    /**
     * Caches the row's child views, which are looked up once when a row is inflated and reused
     * whenever it is recycled.
     */
    private class ViewRequestHolder {
        @SuppressLint("WrongViewCast")
        private ViewRequestHolder(View view) {
            image = (MorionImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            address = (TextView) view.findViewById(R.id.address);
            medicineCount = (TextView) view.findViewById(R.id.medicineCount);
            carTrip = (TextView) view.findViewById(R.id.carTrip);
            walkTrip = (TextView) view.findViewById(R.id.walkTrip);
            cost = (TextView) view.findViewById(R.id.cost);
            makeRouteBtn = view.findViewById(R.id.makeRouteBtn);

        }

        MorionImageView image;
        TextView title;
        TextView address;
        TextView medicineCount;
        TextView carTrip;
        TextView walkTrip;
        TextView cost;
        View makeRouteBtn;
    }
}
