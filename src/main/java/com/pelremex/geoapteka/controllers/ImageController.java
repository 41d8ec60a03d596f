/*
 * Builds density-specific image URLs for drug store pictures and loads them into ImageViews
 * through the shared Universal Image Loader instance. init must run first, because it stores the
 * context that getFullImageURl reads for screen density. init also builds the default options,
 * which cache in memory and on disk, decode as RGB_565, and show one placeholder drawable while
 * loading, on failure and for an empty URI.
 */
package com.pelremex.geoapteka.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IImageController;
import com.pelremex.geoapteka.controllers.interfaces.IMainController;
import com.pelremex.geoapteka.controllers.interfaces.INetworkController;
import com.pelremex.geoapteka.utils.SystemUtils;

class ImageController implements IImageController {
    private Context mContext;

    private DisplayImageOptions optionsForDrugStore;

    @Override
    public void init(Context context, IMainController mc) {
        mContext = context;
        optionsForDrugStore = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.ic_apteka_dd)
                .showImageOnFail(R.drawable.ic_apteka_dd)
                .showImageOnLoading(R.drawable.ic_apteka_dd)
                .build();
    }

    @Override
    public void loadImageForDrugStore(ImageView img, String imageUrl, boolean synchronous, DisplayImageOptions options) {
        String fullURl = getFullImageURl(imageUrl);

        Log.d("LogImageLoader", fullURl);

        // The synchronous branch blocks the calling thread in loadImageSync and uses the default
        // options, whatever options argument is passed. The asynchronous branch uses the options
        // argument when it is not null and the defaults otherwise.
        if (synchronous) {
            Bitmap bm = ImageLoader.getInstance().loadImageSync(fullURl, optionsForDrugStore);
            img.setImageBitmap(bm);
        } else {
            ImageLoader.getInstance().displayImage(fullURl, img, options == null ? optionsForDrugStore : options);
        }
    }

    @Override
    public String getFullImageURl(String imageUrl) {
        int screen_type = SystemUtils.getScreenDensity(mContext);
        String folder = "";
        // TV density shares the hdpi/ folder with high density. Low density and any unlisted
        // density fall back to mdpi/.
        switch (screen_type) {
            case DisplayMetrics.DENSITY_LOW:
                folder = "mdpi/";
                break;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                folder = "hdpi/";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                folder = "xhdpi/";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                folder = "xxhdpi/";
                break;
            default:
                folder = "mdpi/";
                break;
        }
        // The whole name is lowercased, and every .jpg, .jpeg or .gif occurrence becomes .png, not
        // only a trailing one. For example, "Shop.JPG" on an xhdpi screen becomes API_ROOT_URL +
        // "/pict/xhdpi/shop.png".
        return INetworkController.API_ROOT_URL + "/pict/" + folder + imageUrl.toLowerCase().replace(".jpg", ".png").replace(".jpeg", ".png").replace(".gif", ".png");
    }
}
