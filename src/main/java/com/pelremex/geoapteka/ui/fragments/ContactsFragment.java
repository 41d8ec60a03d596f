/*
 * Shows the contact details loaded by the contacts controller: address, phone, email and a grid of
 * social links, each of which opens an outside app by intent. onResume starts a load until a
 * success with data sets dataHasLoaded; after that, later resumes keep the views already filled.
 * Results go to updateView. It either fills and shows the rows, or, on null data, shows the shared
 * no-connection dialog, whose retry item calls sendRequest again. Callbacks check getActivity
 * first, since they may arrive after the fragment is detached.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IContactsController;
import com.pelremex.geoapteka.data.network.responses.ContactsResponse;
import com.pelremex.geoapteka.ui.adapters.SocialGridAdapter;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;
import com.pelremex.geoapteka.utils.IntentUtils;

import java.util.ArrayList;

import uk.me.lewisdeane.ldialogs.CustomListDialog;

/**
 * @package com.pelremex.geoapteka.ui.fragments;
 */

public class ContactsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set only when onSuccess receives data. A failure, even one that brings data, leaves it
     * false, so the next resume loads again.
     */
    private boolean dataHasLoaded = false;
    /**
     * Set true when an outside app is started from a row or a link; reset on each resume.
     */
    boolean isPressed = false;

    private RelativeLayout address;
    private TextView addressText;

    private RelativeLayout phone;
    private TextView phoneText;

    private RelativeLayout mail;
    private TextView mailText;

    private GridView grid;
    private SocialGridAdapter adapter;
    private View loader;
    private View mainContainer;
    private NoInternetView noInternetView;
    private View socialContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        assignViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        isPressed = false;

        if (!dataHasLoaded)
            sendRequest();
    }

    private void sendRequest() {
        // The loader is shown and the no-connection view hidden before every request, including
        // retries from the dialog.
        loader.setVisibility(View.VISIBLE);
        noInternetView.setVisibility(View.GONE);
        GeoApplication.getMainController().getContactsController().getContacts(new IContactsController.OnContactLoadListener() {
            @Override
            public void onSuccess(ContactsResponse info) {
                if (getActivity() != null) {
                    // Both branches go to updateView, but only the non-null one marks the data as
                    // loaded; the null one opens the no-connection dialog there.
                    if (info != null) {
                        dataHasLoaded = true;
                        updateView(info);
                    } else {
                        updateView(info);
                    }
                }
            }

            @Override
            public void onFail(ContactsResponse info) {
                if (getActivity() != null) {
                    loader.setVisibility(View.GONE);
                    // A failure that still carries data is shown as usual, plus a toast about the
                    // missing connection.
                    if (info != null) {
                        updateView(info);
                        Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        // ErrorDialogGenerator keeps the dialog per activity, so the list listener
                        // is set again before each show to tie it to this fragment.
                        final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                        cld.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int index, String[] items, String item) {
                                switch (index) {
                                    // The wait item (0) only closes the dialog; the retry item (1)
                                    // also sends a new request.
                                    case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                        sendRequest();
                                        break;
                                }
                                cld.dismiss();
                            }
                        });
                        cld.show();

                    }
                }
            }
        });
    }

    private void updateView(ContactsResponse info) {
        if (getActivity() != null) {
            // Null data opens the same dialog as onFail and returns before any row changes.
            if (info == null) {
                loader.setVisibility(View.GONE);
                final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                cld.setListClickListener(new CustomListDialog.ListClickListener() {
                    @Override
                    public void onListItemSelected(int index, String[] items, String item) {
                        switch (index) {
                            case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                sendRequest();
                                break;
                        }
                        cld.dismiss();
                    }
                });
                cld.show();
                return;
            } else
                noInternetView.setVisibility(View.GONE);

            // An empty field hides its row. The rows are shown first, so a row hidden by an
            // earlier update comes back when its field is filled.
            address.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);
            mail.setVisibility(View.VISIBLE);
            socialContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(info.getAddr()))
                addressText.setText(info.getAddr());
            else
                address.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(info.getPhone()))
                phoneText.setText(info.getPhone());
            else
                phone.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(info.getEmail()))
                mailText.setText(info.getEmail());
            else
                mail.setVisibility(View.GONE);

            // getSocial must give a non-null list here; an empty list hides the whole social
            // block.
            if (!info.getSocial().isEmpty()) {
                // The adapter is kept in a field because onItemClick reads the clicked link from
                // it.
                adapter = new SocialGridAdapter(getActivity(), new ArrayList<>(info.getSocial()));
                grid.setAdapter(adapter);
            } else
                socialContainer.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("WrongViewCast")
    private void assignViews(View v) {
        initNavBar((Toolbar) v.findViewById(R.id.navBar));

        address = (RelativeLayout) v.findViewById(R.id.address);
        address.setOnClickListener(this);
        addressText = (TextView) v.findViewById(R.id.addressText);
        phone = (RelativeLayout) v.findViewById(R.id.phone);
        phone.setOnClickListener(this);
        phoneText = (TextView) v.findViewById(R.id.phoneText);
        mail = (RelativeLayout) v.findViewById(R.id.mail);
        mail.setOnClickListener(this);
        mailText = (TextView) v.findViewById(R.id.mailText);
        grid = (GridView) v.findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        mainContainer = v.findViewById(R.id.mainContainer);
        loader = v.findViewById(R.id.loaderView);
        // As in the about screen, the tablet and phone layouts give the no-connection view
        // different ids.
        noInternetView = (NoInternetView) v.findViewById(GeoApplication.isTablet() ? R.id.noInternetViewTablet : R.id.noInternetView);
        socialContainer = v.findViewById(R.id.socialContainer);
    }

    @Override
    public void onClick(View v) {
        // The email intent gets an empty subject and body; a click on any other view leaves the
        // intent null, and it is passed on as is.
        Intent intent = null;
        if (v == phone)
            intent = IntentUtils.call(getActivity(), phoneText.getText().toString());
        else if (v == mail)
            intent = IntentUtils.sendEmail(mailText.getText().toString(), "", "");
        else if (v == address)
            intent = IntentUtils.findLocation(addressText.getText().toString());

        // The activity is started only when isIntentAvailable accepts the intent; otherwise the
        // tap does nothing.
        if (IntentUtils.isIntentAvailable(getActivity(), intent)) {
            startActivity(intent);
            isPressed = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter built in updateView, whose items carry the links.
        Intent intent = IntentUtils.openLink(adapter.getItem(position).getLink());
        if (IntentUtils.isIntentAvailable(getActivity(), intent)) {
            startActivity(intent);
            isPressed = true;
        }
    }

    /**
     * Only passes the change on; the views are not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
