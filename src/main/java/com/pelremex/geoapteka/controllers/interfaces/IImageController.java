/*
 * Declares loading a drug store logo into an ImageView, synchronously or not, and expanding a
 * relative image url to a full one.
 */
package com.pelremex.geoapteka.controllers.interfaces;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public interface IImageController extends IBaseController {
    public void loadImageForDrugStore(ImageView imageView, String shopLogoUrl, boolean synchronous, DisplayImageOptions options);
    public String getFullImageURl(String relURL);
}
