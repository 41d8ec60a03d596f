/* Stand-in for the Google Maps SDK's BitmapDescriptor: holds the marker image's source, either a
   drawable resource id or a bitmap. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /**
     * The drawable resource id, or 0 for a descriptor made from a bitmap.
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * The bitmap, or null for a descriptor made from a resource.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
