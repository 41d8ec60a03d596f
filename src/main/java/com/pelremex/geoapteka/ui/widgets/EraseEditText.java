/*
 * Composite search field: an autocomplete text box, a left icon that a progress loader can
 * replace, and a right icon. The right icon becomes an erase button while the box has focus and
 * text. Text changes, focus changes and updateRightImage all go through changeImageByFocusState,
 * which picks the right icon and its click listener. Enter notifies an optional close listener and
 * hides the keyboard, Back clears focus from every inner view, and touching the left icon forwards
 * a synthetic tap to the box.
 */
package com.pelremex.geoapteka.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.adapters.MedicineAdapter;
import com.pelremex.geoapteka.ui.interfaces.ProgressAnimator;
import com.pelremex.geoapteka.ui.widgets.listeners.SimpleTextWatcher;
import com.pelremex.geoapteka.utils.SystemUtils;

public class EraseEditText extends LinearLayout implements
        View.OnFocusChangeListener, View.OnTouchListener, ProgressAnimator {

    /**
     * Notified when Enter is pressed in the text box, before the keyboard is hidden.
     */
    public interface OnKeyClosePressedListener {
        void onKeyClosePressed();
    }

    private KeyPrimeAutoCompleteTextView editText;
    private ImageView leftImage;
    private LoaderView loader;
    private ImageView rightImage;
    /**
     * Right icon resource used outside erase mode; 0 means none, and the icon is then hidden.
     */
    private int rightImageRes = 0;
    /**
     * Caller's right-icon listener, restored whenever erase mode ends.
     */
    private View.OnClickListener mOnClickListener;
    private MedicineAdapter adapter;
    private OnKeyClosePressedListener onKeyClosePressedListener;
    /**
     * Erase-mode click handler; emptying the text fires the text watcher, which switches the icon
     * back.
     */
    private View.OnClickListener EraseClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            editText.setText("");
        }
    };

    public EraseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The views must exist before initAttrs sets the hint and icons on them.
        initViews();
        initAttrs(attrs);
    }

    public EraseEditText(Context context) {
        // Inflates nothing and reads no attributes, so the inner view fields stay null with this
        // constructor.
        super(context);
    }

    private void initViews() {

        inflate(getContext(), R.layout.widget_keyboard_detector_edit_text, this);
        loader = (LoaderView) findViewById(R.id.loadIndicator);
        leftImage = (ImageView) findViewById(R.id.leftImage);
        rightImage = (ImageView) findViewById(R.id.rightImage);
        editText = (KeyPrimeAutoCompleteTextView)
                findViewById(R.id.editText);

        editText.setDropDownBackgroundDrawable((getResources()
                .getDrawable(R.drawable.input_search)));
        editText.setDropDownVerticalOffset(getResources()
                .getDimensionPixelSize(R.dimen.default_padding));

        // Re-evaluates the right icon on every edit; e.g. the erase button appears once the first
        // character is typed and goes when the text is emptied.
        editText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                changeImageByFocusState(s);
            }

        });
        editText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed; every other key and action returns
                // false, so the text box handles it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (getOnKeyClosePressedListener() != null) {
                        getOnKeyClosePressedListener().onKeyClosePressed();
                    }
                    // The keyboard is hidden 50 ms later, and the cast needs this view to live in
                    // an Activity context.
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SystemUtils.hideKeyBoard((Activity)getContext());
                        }
                    }, 50);

                    return true;
                } else {
                    return false;
                }
            }
        });

        // The left icon shares this focus listener and touch handler, so tapping it can focus the
        // text box.
        leftImage.setOnFocusChangeListener(this);
        leftImage.setOnTouchListener(this);
        editText.setOnFocusChangeListener(this);

    }

    public void changeImageByFocusState(Editable s) {
        // Erase mode needs both focus and at least one character.
        if (editText.hasFocus() && s.length() > 0) {
            rightImage.setImageResource(R.drawable.selector_erase_icon);
            rightImage.setOnClickListener(EraseClickListener);
            rightImage.setVisibility(VISIBLE);
        } else {
            // Outside erase mode the configured icon comes back if there is one; with none the
            // icon is hidden.
            if (rightImageRes != 0) {
                rightImage.setImageResource(rightImageRes);
            } else {
                rightImage.setVisibility(INVISIBLE);
            }

            // On tablets the divider is visible only when a right icon is configured.
            if (GeoApplication.isTablet()) {
                if (rightImageRes != 0) {
                    findViewById(R.id.divider).setVisibility(VISIBLE);
                } else {
                    findViewById(R.id.divider).setVisibility(INVISIBLE);
                }
            }
            // Restores the caller's listener, possibly null, in place of EraseClickListener.
            rightImage.setOnClickListener(mOnClickListener);
        }
    }

    public int getRightImageRes() {
        return rightImageRes;
    }

    /**
     * Only stores the resource; updateRightImage also refreshes the icon.
     */
    public void setRightImageRes(int rightImageRes) {
        this.rightImageRes = rightImageRes;
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typeArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.edittext_attrs);
        try {
            // Resource id 0 means the attribute is absent.
            int hintText = typeArray.getResourceId(R.styleable.edittext_attrs_hintText, 0);
            if (hintText != 0) {
                editText.setHint(hintText);
            }
            leftImage
                    .setImageResource(typeArray.getResourceId(R.styleable.edittext_attrs_leftIcon, 0));
            rightImageRes = typeArray.getResourceId(R.styleable.edittext_attrs_rightIcon, 0);
            if (rightImageRes == 0) {
                rightImage.setVisibility(INVISIBLE);
            } else {
                rightImage.setImageResource(rightImageRes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typeArray.recycle();
        }
    }

    public ImageView getImageIcon() {
        return leftImage;
    }

    public void setImageIcon(ImageView mImageIcon) {
        leftImage = mImageIcon;
    }

    public ImageView getOptionImage() {
        return rightImage;
    }

    public void setOptionImage(ImageView mOptionImage) {
        rightImage = mOptionImage;
    }

    public View.OnClickListener getOnClickListner() {
        return mOnClickListener;
    }

    /**
     * Attached at once and kept so changeImageByFocusState can restore it after erase mode.
     */
    public void setRightOnClickListner(View.OnClickListener onClickListner) {
        mOnClickListener = onClickListner;
        rightImage.setOnClickListener(mOnClickListener);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back clears focus from all inner views, and the event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        editText.clearFocus();
        leftImage.clearFocus();
        rightImage.clearFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Passes the change on to any listener set on this container, with the inner view that
        // changed as the source.
        if (getOnFocusChangeListener() != null) {
            getOnFocusChangeListener().onFocusChange(v, hasFocus);
        }
        // Any focus change re-picks the right icon, e.g. leaving a filled box swaps the erase
        // button for the configured icon.
        changeImageByFocusState(editText.getEditableText());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the box lacks focus, a touch on the left icon is consumed and, 100 ms later,
        // replayed as a down/up pair at (0, 0) on the text box. Once the box is focused, touches
        // pass through.
        if (!editText.hasFocus()) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    editText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                    editText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 100);

            return true;
        }
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting with text shows the right icon; deselecting does not hide it.
        if (editText.getText().length() > 0 && selected) {
            rightImage.setVisibility(View.VISIBLE);
        }
        // On phones, selection adds side padding: p on all four sides when selected, top and
        // bottom only when not.
        if (!GeoApplication.isTablet()) {
            int p = getResources().getDimensionPixelSize(R.dimen.minus_search_padding);
            if (!selected) {
                findViewById(R.id.rootContainer).setPadding(0, p, 0, p);
            } else {
                findViewById(R.id.rootContainer).setPadding(p, p, p, p);
            }

            findViewById(R.id.rootContainer).requestLayout();
        }
    }

    public KeyPrimeAutoCompleteTextView getEditText() {
        return editText;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public void updateRightImage(int resId) {
        setRightImageRes(resId);
        changeImageByFocusState(editText.getEditableText());
    }

    @Override
    public void requestLayout() {
        // The null checks let this run before initViews has assigned the fields, and with the
        // one-argument constructor.
        super.requestLayout();

        if (editText != null) {
            editText.requestLayout();
        }

        if (rightImage != null) {
            rightImage.requestLayout();
        }

        if (leftImage != null) {
            leftImage.requestLayout();
        }
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public void showProgress() {
        // The loader takes the left icon's place until hideProgress swaps them back.
        loader.setVisibility(View.VISIBLE);
        leftImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideProgress() {
        loader.setVisibility(View.INVISIBLE);
        leftImage.setVisibility(View.VISIBLE);
    }

    public OnKeyClosePressedListener getOnKeyClosePressedListener() {
        return onKeyClosePressedListener;
    }

    public void setOnKeyClosePressedListener(OnKeyClosePressedListener onKeyClosePressedListener) {
        this.onKeyClosePressedListener = onKeyClosePressedListener;
    }

}
