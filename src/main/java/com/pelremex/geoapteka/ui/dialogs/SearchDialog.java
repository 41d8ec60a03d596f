/*
 * An address search dialog. Typing more than START_SEARCH_LIMIT characters starts a GetAddressTask
 * with this dialog and the text, cancelling any earlier task so only the latest query runs.
 * Shortening the text to MINIMUM_CHARS_IN_TEXT or fewer cancels the task, clears and hides the
 * list, and shows the cancel button. Picking a list item reports the index, all addresses of the
 * AddressArrayAdapter and the picked one to the ListClickListener, then closes the dialog. The
 * running task is also cancelled when the dialog leaves its window.
 */
package com.pelremex.geoapteka.ui.dialogs;

import android.content.Context;
import android.location.Address;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.data.tasks.GetAddressTask;
import com.pelremex.geoapteka.ui.adapters.AddressArrayAdapter;
import com.pelremex.geoapteka.ui.widgets.listeners.SimpleTextWatcher;

import java.util.List;

import uk.me.lewisdeane.ldialogs.BaseDialog;

/**
 * @package com.pelremex.geoapteka.ui.dialogs;
 */
public class SearchDialog extends BaseDialog {

    /**
     * A length between the two limits changes nothing. Typing "abcd" (4) searches, deleting to
     * "abc" (3) keeps the last results, and deleting to "ab" (2) clears them.
     */
    public static final int MINIMUM_CHARS_IN_TEXT = 2;
    public static final int START_SEARCH_LIMIT = 3;
    public static final int MAX_LIST_HEIGHT_IN_ELEMENTS = 3;
    public static final int MAX_SEARCH_RESULTS = 5;

    private final Context mContext;

    private View mRootView;
    private View cancelBtn;
    private EditText autoComplete;
    private ListView list;
    private ListClickListener mCallbacks;
    private GetAddressTask task;

    public SearchDialog(Context context) {
        // The dialog itself gets the Light theme wrapper, while init inflates the layout from the
        // unwrapped context kept in mContext.
        super(new ContextThemeWrapper(context, R.style.Light));
        this.mContext = context;
        // init must run before setListeners, which uses the list and cancelBtn found there.
        init();
        setListeners();
    }

    private void init() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.diialog_search, null);

        cancelBtn = mRootView.findViewById(R.id.cancelBtn);
        list = (ListView) mRootView.findViewById(R.id.list);

        autoComplete = (EditText) mRootView.findViewById(R.id.autoComplete);
        autoComplete.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                if (s.length() > START_SEARCH_LIMIT) {
                    // Each change above the limit sends a new request; sendRequest cancels the one
                    // in flight first.
                    sendRequest(autoComplete.getText().toString());
                } else if (s.length() <= MINIMUM_CHARS_IN_TEXT) {
                    if (task != null) {
                        task.cancel(true);
                    }
                    list.setAdapter(null);
                    list.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        super.setView(mRootView);
    }

    private void sendRequest(String s) {
        if (task != null) {
            task.cancel(true);
        }
        // execute returns the same task, which is kept so that a later query or a detach can
        // cancel it.
        task = (GetAddressTask) new GetAddressTask(this, getContext()).execute(s);
    }

    private void setListeners() {

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The listener is optional; without one the pick is dropped, but the dialog still
                // closes.
                if (getCallbacks() != null) {
                    // The cast needs the list's adapter to be an AddressArrayAdapter at click
                    // time.
                    AddressArrayAdapter adapter = (AddressArrayAdapter) list.getAdapter();
                    getCallbacks().onListItemSelected(position, adapter.getAll(), adapter.getItem(position));
                }
                dismiss();
            }

        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The item listener reads mCallbacks through getCallbacks at click time, so the new listener
     * applies from the next pick.
     */
    public void setListClickListener(ListClickListener callbacks) {
        mCallbacks = callbacks;
        setListeners();
    }

    public void updateView() {
        mRootView.requestLayout();
    }

    @Override
    public ListView getListView() {
        return list;
    }

    /**
     * Shows either the list or the cancel button, never both.
     */
    public void toggleViews(boolean showList) {
        list.setVisibility(showList ? View.VISIBLE : View.GONE);
        cancelBtn.setVisibility(!showList ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling the task stops a late result from being delivered once the dialog is off
        // screen.
        if (task != null) {
            task.cancel(true);
        }
        super.onDetachedFromWindow();
    }

    public ListClickListener getCallbacks() {
        return mCallbacks;
    }

    public interface ListClickListener {
        void onListItemSelected(int index, List<Address> addresses, Address selectedAddress);
    }
}
