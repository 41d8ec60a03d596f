/*
 * Declares a controller that looks up a banner url by id and reports it, or an inherited failure
 * code, through a listener.
 */
package com.pelremex.geoapteka.controllers.interfaces;

/**
 * Controller that provides advertisement banner urls
 */
public interface IAdvertisementController extends IBaseController{


    public interface BannerUrlListener extends BaseControllerListener{

        public void onSuccess(String url);

    }


    public void getBannerUrl(String id, BannerUrlListener listener);

    public void addListener(BannerUrlListener listener);

}
