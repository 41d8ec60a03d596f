package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener when a loaded bitmap is set on it. The image loader sets the
 * downloaded picture as a bitmap and its placeholders as drawables, so only the real picture
 * counts.
 */
public class MorionImageView extends ImageView {

    public interface ImageLoadedListener {
        void imageWasLoaded();
    }

    private ImageLoadedListener imageLoadedListener;

    public MorionImageView(Context context) {
        super(context);
    }

    public MorionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoadedListener(ImageLoadedListener listener) {
        this.imageLoadedListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null && imageLoadedListener != null) {
            imageLoadedListener.imageWasLoaded();
        }
    }
}
