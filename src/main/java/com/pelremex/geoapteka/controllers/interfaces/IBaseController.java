package com.pelremex.geoapteka.controllers.interfaces;

import android.content.Context;

/**
 * This is metainterface for every controller
 */
public interface IBaseController {

    public interface BaseControllerListener{

        /**
         * This is the shared failure callback. Every listener that extends this interface reports
         * errors as an int code.
         */
        public void onFailure(int errorCode);

    }

    /**
     * Controller initializing
     * @param context - current context
     * @param mainController - instance of IMainController
     */
    public void init(Context context, IMainController mainController);
}
