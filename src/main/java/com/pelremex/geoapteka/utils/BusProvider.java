package com.pelremex.geoapteka.utils;

import de.greenrobot.event.EventBus;

/**
 * Holds the one event bus the app posts its settings events on.
 */
public final class BusProvider {

    private static final EventBus BUS = new EventBus();

    private BusProvider() {
    }

    public static EventBus getInstance() {
        return BUS;
    }
}
