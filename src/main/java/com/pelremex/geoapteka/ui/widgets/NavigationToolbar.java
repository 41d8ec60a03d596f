/*
 * Toolbar with a menu icon and a title, both read from standard_attrs and applied to views
 * inflated into this RelativeLayout. The attributes are read before inflation so initViews can
 * apply them. A click listener set on the toolbar goes to the menu icon only.
 */
package com.pelremex.geoapteka.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelremex.geoapteka.R;

public class NavigationToolbar extends RelativeLayout {

    private Drawable imageSrc;
    /**
     * Title string resource; 0 means no title is set.
     */
    private int text;
    private OnClickListener onClickListener;
    private ImageView menu;
    private TextView title;

    public NavigationToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
        initViews();
    }

    public NavigationToolbar(Context context) {
        super(context);
        // Without attributes, imageSrc is null and text is 0, so the icon has no drawable and no
        // title is set.
        initViews();
    }

    private void initViews() {

        inflate(getContext(), R.layout.widget_actionbar_title_item, this);
        menu = (ImageView) findViewById(R.id.menu);
        menu.setImageDrawable(imageSrc);
        menu.setOnClickListener(onClickListener);
        title = (TextView) findViewById(R.id.title);
        updateText();
    }

    public NavigationToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(attrs);
        initViews();
    }

    private void initAttr(AttributeSet attrs) {
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.standard_attrs);
        imageSrc = a.getDrawable(R.styleable.standard_attrs_menuIcon);
        text = a.getResourceId(R.styleable.standard_attrs_titleText, 0);
        a.recycle();
    }

    public void updateText() {
        // A zero resource leaves the title as inflated.
        if (text != 0) {
            title.setText(text);
        }
    }

    public void setText(int resId) {
        this.text = resId;
        // Also stored, so a later updateText re-applies this resource.
        title.setText(resId);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // An android:onClick in the layout arrives here from the super constructor, before the
        // menu icon exists; initViews attaches the stored listener then. Later calls attach it
        // directly.
        this.onClickListener = l;
        if (menu != null) {
            menu.setOnClickListener(l);
        }
    }
}
