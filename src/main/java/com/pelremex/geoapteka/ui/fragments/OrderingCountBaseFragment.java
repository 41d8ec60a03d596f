/*
 * Base for an ordering step that asks for one typed value. It inflates a shared layout with a
 * title, a tip and an edit field; subclasses supply the texts, configure the field and send
 * analytics. Pressing the keyboard's Next action moves the host OrderActivityNew to the next step
 * and reports analytics.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.ui.activities.OrderActivityNew;

public abstract class OrderingCountBaseFragment extends Fragment implements FragmentCheckerInterface {

    protected EditText editText;
    protected TextView title;
    protected TextView tip;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ordering_editable, container, false);

        // initViews must run first because setEditText and initActionListener both use the bound
        // editText.
        initViews(rootView);

        setEditText();

        initActionListener();

        return rootView;
    }

    protected void initViews(View rootView) {
        editText = (EditText) rootView.findViewById(R.id.edit_text);
        // Focus goes to the field so that typing can begin at once.
        editText.requestFocus();

        title = (TextView) rootView.findViewById(R.id.title);
        title.setText(getTitle());

        tip = (TextView) rootView.findViewById(R.id.tip);
        tip.setText(getTip());
    }

    protected void initActionListener() {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false and keeps its default handling. The host
                // activity must be an OrderActivityNew, or the cast fails.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    ((OrderActivityNew) getActivity()).doNextButton();
                    sendAnalyticsInfo();
                    handled = true;
                }
                return handled;
            }
        });
    }

    protected abstract String getTitle();

    protected abstract String getTip();

    protected abstract void setEditText();

    protected abstract void sendAnalyticsInfo();

}
