/*
 * Runs the tablet map screen: typing in the search field fetches autocomplete variants, and
 * picking one (from the dropdown or from the banner) asks for the drugs of that variant. It then
 * takes the drug with the highest sale value and requests both its info link and its store list,
 * with a progress overlay until stores for that drug arrive. Static fields hold the selected
 * variant, its text, the drug id, the info link and the banner URL, so a recreated fragment can
 * restore the selected state. A single Handler schedules three guide overlays, and each shown step
 * is recorded in the settings manager. The filter panel hosts a FilterFragment whose callbacks
 * change drugId, and closing the panel with a new filter reloads stores and info.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;
import com.pelremex.geoapteka.GeoApplication;
import com.pelremex.geoapteka.R;
import com.pelremex.geoapteka.controllers.interfaces.IAdvertisementController;
import com.pelremex.geoapteka.controllers.interfaces.IMedicineInfoController;
import com.pelremex.geoapteka.controllers.interfaces.ISettingsManager;
import com.pelremex.geoapteka.controllers.interfaces.IStoreController;
import com.pelremex.geoapteka.data.model.AutoCompleteVariant;
import com.pelremex.geoapteka.data.model.Drug;
import com.pelremex.geoapteka.data.model.DrugStoreMarker;
import com.pelremex.geoapteka.data.network.responses.DrugInfoResponse;
import com.pelremex.geoapteka.ui.adapters.MedicineAdapter;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.utils.BannerWebClient;
import com.pelremex.geoapteka.ui.widgets.EraseEditText;
import com.pelremex.geoapteka.ui.widgets.KeyPrimeAutoCompleteTextView;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;
import com.pelremex.geoapteka.ui.widgets.listeners.SimpleTextWatcher;
import com.pelremex.geoapteka.utils.DropDownAnim;
import com.pelremex.geoapteka.utils.IntentUtils;
import com.pelremex.geoapteka.utils.SimpleAnimateListener;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import uk.me.lewisdeane.ldialogs.CustomDialog;
import uk.me.lewisdeane.ldialogs.CustomListDialog;

/**
 * Registers itself as the listener for search focus, view clicks, dropdown item clicks, filter
 * callbacks, the no-internet retry button and the keyboard close key, so all these paths meet in
 * the overrides below.
 */
public class TabletMapFragment extends MapChildFragment implements View.OnFocusChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener, FilterFragment.OnFilteredListener, NoInternetView.OnRetryBtnClickListener,
        EraseEditText.OnKeyClosePressedListener{

    /**
     * Duration shared by the list slide animations and the filter panel slide in and out.
     */
    public static final int ANIMATION_DURATION_MILLIS = 750;
    /**
     * Value returned by countToOpen().
     */
    public static final int COUNT_TO_OPEN = 5;
    /**
     * Delay before transformToSearching empties the field, counted from when the searching layout
     * is applied.
     */
    public static final int ERASE_SEARCH_FIELD_DELAY_MILLIS = 50;
    public static final String FILTER_DIVIDER = ", ";
    /**
     * Guide delays run from the time of scheduling. A guide that has to wait because the user is
     * busy re-posts itself with the full delay again, so the real wait can be a multiple of these
     * values.
     */
    public static final int GUIDE_1_RISE_DELAY_MILLIS = 10000;
    public static final int GUIDE_2_ARISE_DELAY_MILLIS = 15000;
    public static final int GUIDE_STEP_3_DELAY_MILLIS = 20000;
    /**
     * Wait after onActivityCreated before a restored drug has its map buttons animated and its
     * info link requested again.
     */
    public static final int MAP_SET_DELAY_MILLIS = 1100;
    /**
     * Compared with Location.distanceTo, which is in meters, so a jump of more than 1000 m between
     * two location callbacks reloads the stores.
     */
    public static final float THRESHOLD_DISTANCE_TO_RELOAD = 1000.0F;
    public static final int UPDATE_POPUP_DELAY_MILLIS = 50;
    /**
     * How long the progress overlay stays after the stores for the current drug arrive.
     */
    public static final int UPDATE_STORE_DELAY_MILLIS = 3000;

    /**
     * Last banner URL returned by the ad controller. It is static, so onResume in a new instance
     * can reload it into the WebView.
     */
    private static volatile String adPath;
    /**
     * Id of the drug whose stores are shown. It is static and shared across instances, and a
     * non-null value is what onCreateView, restoreStateInOnActivityCreated and
     * checkIfAnimationDone treat as "a drug is selected". It is written after a successful drug
     * lookup and when a filter is applied.
     */
    protected static String drugId;
    /**
     * Filter id reported by onWasChanged while the filter panel is open. It becomes drugId only
     * when the filter button is pressed again to close the panel.
     */
    public String temporaryFilterId;
    /**
     * True from each initProgress call until a non-empty store list for drugId arrives. While it
     * is true, store failures show a dialog.
     */
    private boolean mFirstLoad = false;
    /**
     * The store listener registered by the latest initProgress call. It is kept so the next call
     * and onDestroyView can unregister it.
     */
    private IStoreController.OnDrugStoresWereLoadedListener progressListener;
    /**
     * Info page link for the current drug. It is static and is cleared whenever drugId changes, so
     * the info button hides until a new link is fetched.
     */
    public static String link;

    /**
     * Text of the selected variant. transformToSelectedState writes it back into the field, and
     * onCreateView restores it.
     */
    private volatile static String searchText;
    /**
     * Variant chosen by the user. A non-null value makes isSelected() true, and sendRequests reads
     * its id and ad path.
     */
    private volatile static AutoCompleteVariant selectedItem;

    /**
     * Whether the camera was already sent to the user's location. doOnDrugRequestSuccess uses it
     * to move the camera only once.
     */
    public boolean alreadyAnimatedToLocation = false;
    /**
     * One handler for all guide tasks. Every scheduling method first removes all pending messages,
     * so at most one guide task waits at a time.
     */
    public Handler guideDelayHandler = new Handler();

    private EraseEditText searchView, textInput2;
    private WebView banner;
    private CheckedTextView hideShowListBtn;
    private View filter, listContainer, emptyView, pinArrow, pinText, filterArrow, filterText,
            filterBtn, infoContainer, progress, filterContainer, filterFragmentView, helpPopUpContainer,
            mainGuide2Content, pinView,  bottomSearchContainer, fullShadow, listFragmentContainer, bannerContainer;
    private RelativeLayout helpSearchContainer, mainGuide1Content, clickZone;
    private LinearLayout mainContainer, animationListContainer;
    private ImageView menuBtn, menuBtnWithAnimator, arrow;
    private View shadow;
    /**
     * Created with the fragment and placed into the list container in initViews.
     */
    private PhoneStoreListChildFragment listFragment = new PhoneStoreListChildFragment();

    private int fullHeight;
    private TextView infoName;

    private CustomDialog dialog;
    private MedicineAdapter adapter;

    private KeyPrimeAutoCompleteTextView editText;

    private Button next;
    private Location mLastKnownLocation;

    private ISettingsManager settings;

    /**
     * Backing list given to each MedicineAdapter that this class builds.
     */
    private ArrayList<AutoCompleteVariant> medicineNameList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so that the focus, resume and click handlers can read and write the guide
        // flags before any network call.
        settings = GeoApplication.getMainController().getSettingsController();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Panning instead of resizing keeps the map layout fixed when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View v = inflater.inflate(R.layout.fragment_tablet_map, container, false);

        // When the retry dialog calls onCreateView again, the fragment already has a view. That
        // existing view is then re-initialised and returned instead of the new inflation.
        if (getView() != null) {
            v = getView();
        }

        initViews(v);

        // Restores the text of a selection made by an earlier instance, because searchText is
        // static.
        if (searchText != null) {
            searchView.setText(searchText);
        }

        // restoreSelectedState reads the drug for drugId from the controller's current search and
        // dereferences it. Restoring is therefore only done when the controller still holds that
        // drug.
        if ((savedInstanceState != null || drugId!=null)
                && GeoApplication.getMainController().getDrugInfoController().getDrugFromCurrentSearch(drugId) != null) {
            restoreSelectedState();
        }

        // When offline, the map intro animation is skipped, and choosing retry in the dialog runs
        // onCreateView again with the same arguments.
        if (!GeoApplication.getMainController().getNetworkController().isOnline()) {
            alreadyAnimatedToLocation  = false;
            final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
            cld.setListClickListener(new CustomListDialog.ListClickListener() {
                @Override
                public void onListItemSelected(int position, String[] items, String item) {
                    cld.dismiss();
                    switch (position) {
                        case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                            onCreateView(inflater, container, savedInstanceState);
                            break;
                    }
                }
            });
            if (isActive()) {
                cld.show();
            }
        } else {
            // The menu icon's frame animation ends by sliding in the map buttons. Without a
            // selected drug, it then also moves the camera to the user's location.
            startAnimation();
            alreadyAnimatedToLocation  = true;
        }

        // Makes the right-hand image (the info button) deliver clicks to onClick.
        searchView.setRightOnClickListner(this);
        return v;
    }

    /**
     * Waits 10 s and shows the search guide only if it has not been seen. While the no-internet
     * view is on screen, it re-posts itself for another 10 s instead. Because it clears the
     * handler first, calling it also drops any pending guide 2 or 3 task.
     */
    private void showGuide1WithDelay() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        guideDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!settings.isUserSawGuide(ISettingsManager.STEP_1)) {
                    if (emptyView.isShown()) {
                        showGuide1WithDelay();
                    } else {
                        showOrHideGuide1(View.VISIBLE);
                        settings.userSawByStepGuide(ISettingsManager.STEP_1, true);
                    }
                }
            }
        }, GUIDE_1_RISE_DELAY_MILLIS);
    }


    /**
     * Puts the search bar into the selected layout without any network call. The info image is
     * shown only when the field has text and a link is known; otherwise the divider beside it is
     * hidden.
     */
    private void restoreSelectedState() {
        shadow.setVisibility(View.GONE);
        menuBtn.setVisibility(View.VISIBLE);
        searchView.setSelected(true);

        if (editText.getText().length() > 0 && infoButtonIsReady()) {
            searchView.getRightImage().setVisibility(View.VISIBLE);
        } else {
            searchView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        }
        menuBtnWithAnimator.setVisibility(View.INVISIBLE);
        transformToSelectedState();

        infoContainer.setVisibility(View.VISIBLE);
        // Safe to dereference here only because onCreateView checked that the drug is present
        // before calling this method.
        infoName.setText(GeoApplication.getMainController().getDrugInfoController().getDrugFromCurrentSearch(drugId).getmName());
        hideShowListBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the banner WebView with JavaScript and wide-viewport scaling. Searches started from
     * inside the banner page go through setSearchVariant, exactly like a dropdown pick.
     */
    private void initBanner(View v) {
        bannerContainer = v.findViewById(R.id.bannerContainer);
        banner = (WebView) v.findViewById(R.id.banner);
        banner.getSettings().setJavaScriptEnabled(true);
        banner.getSettings().setLoadWithOverviewMode(true);
        banner.getSettings().setUseWideViewPort(true);
        banner.setWebViewClient(new BannerWebClient(getActivity()) {
            @Override
            public void startSearch(AutoCompleteVariant acv) {
                setSearchVariant(acv);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending guide tasks from firing while the fragment is not visible. onResume
        // schedules them again based on the settings flags.
        guideDelayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Null and "" both count as no link, which hides the info button.
     */
    private boolean infoButtonIsReady() {
        return !TextUtils.isEmpty(link);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the framework's private child fragment manager via reflection
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreStateInOnActivityCreated(savedInstanceState, getView());
    }

    /**
     * Runs only on a fresh creation (no saved state) when a static drugId survives from an earlier
     * instance. After 1100 ms it animates the map buttons, wires the info button and refetches the
     * info link. The store list is not requested here.
     */
    private void restoreStateInOnActivityCreated(final Bundle savedInstanceState, View v) {
        if (savedInstanceState == null && drugId != null && v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateMapButtons(null);
                    searchView.getRightImage().setOnClickListener(TabletMapFragment.this);
                    sendDrugInfoRequest(drugId);
                }
            }, MAP_SET_DELAY_MILLIS);
        }
    }

    /**
     * Binds all views after the superclass has bound its own. The order matters: searchView must
     * be bound before editText is taken from it, and the adapter must exist before the text
     * watcher can fire.
     */
    @Override
    @SuppressLint("WrongViewCast")
    protected void initViews(View v) {
        super.initViews(v);

        infoContainer = v.findViewById(R.id.drug_name_filter_panel);
        infoName = (TextView) v.findViewById(R.id.text_name);

        menuBtn = (ImageView) v.findViewById(R.id.menu);
        menuBtnWithAnimator = (ImageView) v.findViewById(R.id.menuBtnWithAnimator);
        menuBtnWithAnimator.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        shadow = v.findViewById(R.id.shadow);
        shadow.setVisibility(View.VISIBLE);

        searchView = (EraseEditText) v.findViewById(R.id.text_input);
        searchView.setOnKeyClosePressedListener(this);

        // Both the real search field and its copy in the guide overlay start with the searching
        // padding taken from minus_search_padding.
        setSearchPaddings(searchView, getResources().getDimensionPixelSize(R.dimen.minus_search_padding));
        setSearchPaddings(v.findViewById(R.id.text_input2), getResources().getDimensionPixelSize(R.dimen.minus_search_padding));

        searchView.setOnFocusChangeListener(this);
        editText = searchView.getEditText();
        adapter = new MedicineAdapter(getActivity(), medicineNameList);
        editText.setAdapter(adapter);
        // Every edit that leaves at least threshold characters starts a new autocomplete request.
        // For example, with a threshold of 3, typing "asp" sends a request, while deleting back to
        // "as" only hides the spinner.
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= editText.getThreshold()) {
                    searchView.showProgress();
                    sendRequest(editText.getText().toString());
                } else {
                    searchView.hideProgress();
                }
            }
        });
        editText.setOnItemClickListener(this);

        bottomSearchContainer = v.findViewById(R.id.bottomSearchContainer);

        listContainer = v.findViewById(R.id.contentContainer);
        animationListContainer = (LinearLayout) v.findViewById(R.id.animContainer);
        animationListContainer.setAnimationCacheEnabled(true);
        animationListContainer.setDrawingCacheEnabled(true);
        animationListContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        listFragmentContainer = v.findViewById(R.id.listFragment);
        // Placed through getFragmentManager(), the activity's manager, under the class's simple
        // name as its tag.
        getFragmentManager().beginTransaction().replace(R.id.listFragment, listFragment, PhoneStoreListChildFragment.class.getSimpleName()).commit();

        hideShowListBtn = (CheckedTextView) v.findViewById(R.id.listCheckBox);
        hideShowListBtn.setOnClickListener(this);

        filter = v.findViewById(R.id.button_filter);
        filter.setOnClickListener(this);

        filterContainer = v.findViewById(R.id.filterContainer);
        filterFragmentView = v.findViewById(R.id.filterFragment);
        mainContainer = (LinearLayout) v.findViewById(R.id.mainContainer);

        // The retry button lives inside the NoInternetView and is routed to onRetry. emptyView is
        // a separate view id, used only for its visibility checks.
        NoInternetView emptyContainer = (NoInternetView) v.findViewById(R.id.emptyView);
        emptyContainer.setOnRetryBtnClickListener(this);
        emptyView = v.findViewById(R.id.noInternetView);

        initGuidesViews(v);
        // The progress overlay has a click listener, so taps on it go to onClick and do not reach
        // the map below. onClick has no branch for it.
        progress = v.findViewById(R.id.progress_shadow);
        progress.setOnClickListener(this);

        initBanner(v);
    }

    /**
     * Finds the overlay views of all three guides. Only clickZone and next get listeners, and both
     * lead to the same branch in onClick.
     */
    private void initGuidesViews(View v) {
        fullShadow = v.findViewById(R.id.fullShadow);
        helpSearchContainer = (RelativeLayout) v.findViewById(R.id.helpSearchContainer);
        textInput2 = (EraseEditText) v.findViewById(R.id.text_input2);
        mainGuide1Content = (RelativeLayout) v.findViewById(R.id.mainGuide1Content);
        arrow = (ImageView) v.findViewById(R.id.arrow);
        clickZone = (RelativeLayout) v.findViewById(R.id.clickZone);
        clickZone.setOnClickListener(this);
        next = (Button) v.findViewById(R.id.next);
        next.setOnClickListener(this);
        helpPopUpContainer = v.findViewById(R.id.helpPopUpContainer);
        mainGuide2Content = v.findViewById(R.id.mainGuide2Content);
        pinArrow = v.findViewById(R.id.arrow3);
        pinView = v.findViewById(R.id.helpPopUp);
        pinText = v.findViewById(R.id.pinText);
        filterArrow = v.findViewById(R.id.arrow2);
        filterText = v.findViewById(R.id.filterText);
        filterBtn = v.findViewById(R.id.filt);
    }

    /**
     * The regular shadow is switched opposite to the guide, so only fullShadow darkens the screen
     * while guide 1 is up.
     */
    private void showOrHideGuide1(int visibility) {
        if (visibility == View.VISIBLE) {
            shadow.setVisibility(View.INVISIBLE);
        } else {
            shadow.setVisibility(View.VISIBLE);
        }
        next.setVisibility(visibility);
        helpSearchContainer.setVisibility(visibility);
        mainGuide1Content.setVisibility(visibility);
        clickZone.setVisibility(visibility);
        fullShadow.setVisibility(visibility);
    }


    /**
     * Polls every timeBetweenChecks ms until the drawable shows its last frame. It then swaps the
     * animated icon for the static menu button and slides in the three map buttons. Once they have
     * finished, it moves the camera to the user's location only if no drug is selected.
     */
    protected void checkIfAnimationDone(final AnimationDrawable drawable, final long timeBetweenChecks) {
        menuBtnWithAnimator.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (drawable.getCurrent() != drawable.getFrame(drawable.getNumberOfFrames() - 1)) {
                    checkIfAnimationDone(drawable, timeBetweenChecks);
                } else {
                    menuBtnWithAnimator.setVisibility(View.INVISIBLE);
                    menuBtn.setVisibility(View.VISIBLE);

                    startAnimationSet(new SimpleAnimateListener() {
                                          @Override
                                          public void onAnimationEnd(Animation animation) {
                                              if (drugId == null) {
                                                  animateToMyLocation();
                                              }
                                          }
                                      },
                            walkOrCarBtn, currentLocationBtn, pinBtn);
                }
            }
        }, timeBetweenChecks);
    }

    /**
     * The polling interval comes from the integer resource menu_anim_time. The drawable must be an
     * AnimationDrawable, or the cast fails.
     */
    private void startAnimation() {
        int timeBetweenChecks = getResources().getInteger(R.integer.menu_anim_time);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) menuBtnWithAnimator.getDrawable();
        frameAnimation.start();
        checkIfAnimationDone(frameAnimation, timeBetweenChecks);
    }

    /**
     * Fetches autocomplete variants for text. Because replies can arrive after the user has typed
     * more, the no-results dialog compares text with the current field. For example, a reply for
     * "asp" that arrives while the field holds "aspi" shows no dialog.
     */
    public void sendRequest(final String text) {
        GeoApplication.getMainController().getDrugInfoController().getDrugAutoComplete(text, new IMedicineInfoController.OnSearchResultsListener() {
            @Override
            public void onSuccess(final List<AutoCompleteVariant> serverList) {

                if (serverList == null || serverList.size() == 0) {
                    if (text.equals(editText.getText().toString())) {
                        final CustomListDialog cld = ErrorDialogGenerator.getNoResultsDialog(getActivity());
                        cld.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] items, String item) {
                                cld.dismiss();
                            }
                        });
                        if (isActive()) {
                            cld.show();
                        }
                    }
                }

                if (serverList != null) {
                    synchronized (this) {
                        // The dropdown update runs 50 ms later on the view's thread. Each time, a
                        // new adapter over medicineNameList is built and attached, given the
                        // current text, then cleared and filled with serverList.
                        editText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && medicineNameList != null && editText != null) {
                                    adapter = new MedicineAdapter(getActivity(), medicineNameList);
                                    editText.setAdapter(adapter);
                                    adapter.setSearchText(editText.getText().toString());
                                    adapter.clear();
                                    adapter.addAll(serverList);
                                    adapter.notifyDataSetChanged();

                                    searchView.hideProgress();
                                    // The dropdown and keyboard open only if the field still has
                                    // focus and is still long enough, so a late reply does not pop
                                    // up over another screen.
                                    if (searchView != null
                                            && editText.getAdapter() != null
                                            && editText.getText().length() >= editText.getThreshold()
                                            && editText.isFocused()) {
                                        editText.requestFocus();
                                        editText.showDropDown();
                                        SystemUtils.showKeyBoard(getActivity());
                                    }
                                }
                            }
                        }, UPDATE_POPUP_DELAY_MILLIS);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                if (searchView != null && getActivity() != null) {
                    searchView.hideProgress();
                }
                // Code 1 shows the no-internet dialog and code 3 the slow-internet dialog. In
                // both, retry waits 500 ms and searches again with the field's current text, not
                // the original text. Code 4 shows the no-results dialog. Any other code only hides
                // the spinner.
                if (code == 1) {
                    final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] items, String item) {
                            switch (position) {
                                case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                    searchView.showProgress();
                                    getView().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendRequest(editText.getText().toString());
                                        }
                                    }, 500);
                                    break;
                            }
                            cld.dismiss();
                        }
                    });
                    if (isActive()) {
                        cld.show();
                    }
                } else if (code == 3) {
                    final CustomListDialog cld = ErrorDialogGenerator.getSlowInternetDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] items, String item) {
                            switch (position) {
                                case ErrorDialogGenerator.SLOW_INTERNET_RETRY_BUTTON_CODE:
                                    searchView.showProgress();
                                    getView().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendRequest(editText.getText().toString());
                                        }
                                    }, 500);
                                    break;
                            }
                            cld.dismiss();
                        }
                    });
                    if (isActive()) {
                        cld.show();
                    }
                } else if (code == 4) {
                    final CustomListDialog cld = ErrorDialogGenerator.getNoResultsDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] items, String item) {
                            cld.dismiss();
                        }
                    });
                    if (isActive()) {
                        cld.show();
                    }
                }
            }
        });
    }

    /**
     * Needs selectedItem to be non-null. It cancels pending guides, shows progress, and in
     * parallel asks for the drugs of the selected variant and for its banner URL. Retry in either
     * failure dialog reruns both requests.
     */
    private void sendRequests() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        initProgress();
        GeoApplication.getMainController().getDrugInfoController().getDrugsByDrugId(selectedItem.getId(), new IMedicineInfoController.OnDrugsByUIDListener() {
            @Override
            public void onSuccess(List<Drug> drugs) {
                doOnDrugRequestSuccess(drugs);
            }

            @Override
            public void onFailure(int code) {
                if (code == 1) {
                    final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] items, String item) {
                            switch (position) {
                                case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                    sendRequests();
                                    break;
                            }
                            cld.dismiss();
                        }
                    });
                    if (isActive()) {
                        cld.show();
                    }
                } else if (code == 3) {
                    final CustomListDialog cld = ErrorDialogGenerator.getSlowInternetDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] items, String item) {
                            switch (position) {
                                case ErrorDialogGenerator.SLOW_INTERNET_RETRY_BUTTON_CODE:
                                    sendRequests();
                                    break;
                            }
                            cld.dismiss();
                        }
                    });
                    if (isActive()) {
                        cld.show();
                    }
                }
            }
        });

        // On failure the banner keeps whatever page it showed before.
        GeoApplication.getMainController().getAdController().getBannerUrl(selectedItem.getAdPath(), new IAdvertisementController.BannerUrlListener() {
            @Override
            public void onSuccess(String path) {
                adPath = path;
                banner.loadUrl(path);
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /**
     * Moves the camera once if that has not happened, then selects the drug with the highest sale
     * value. It stores the name and id in the statics before starting the info and store requests,
     * which read drugId.
     */
    private void doOnDrugRequestSuccess(List<Drug> drugs) {
        if (!alreadyAnimatedToLocation) {
            animateToMyLocation();
        }

        Drug mostSale = findMostSaleDrug(drugs);
        // An empty list has no drug to show stores for; the progress overlay goes.
        if (mostSale == null) {
            progress.setVisibility(View.GONE);
            return;
        }
        searchText = selectedItem.getName();
        drugId = mostSale.getmId();
        sendDrugInfoRequest(drugId);
        sendStoreRequest(mostSale.getmId());
    }

    /**
     * Returns null for an empty list. The comparison is strict, so a tie keeps the earlier drug.
     * For example, sales 5, 9, 9 return the drug at index 1.
     */
    private Drug findMostSaleDrug(List<Drug> drugs) {
        Drug mostSale = null;
        for (Drug drug : drugs) {
            if (mostSale == null || mostSale.getmSale() < drug.getmSale()) {
                mostSale = drug;
            }
        }
        return mostSale;
    }

    /**
     * Replaces the static link with the result. The right image is set to the info selector when
     * the link is non-empty, or to 0 to clear it. On failure, link becomes null and the image is
     * hidden.
     */
    private void sendDrugInfoRequest(final String mDrugId) {
        initProgress();

        GeoApplication.getMainController().getDrugInfoController().getDrugInfoById(mDrugId, new IMedicineInfoController.OnDrugInfoListener() {
            @Override
            public void onSuccess(DrugInfoResponse info) {
                link = info.getLink();
                searchView.updateRightImage(infoButtonIsReady() ? R.drawable.selector_info_btn : 0);

                if (infoButtonIsReady()) {
                    searchView.getRightImage().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int code) {
                link = null;
                searchView.updateRightImage(infoButtonIsReady() ? R.drawable.selector_info_btn : 0);

                searchView.getRightImage().setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Clears old markers and arms the camera move to the first stores before starting the load.
     * The resulting list reaches the listener registered by initProgress, which this call
     * replaces.
     */
    private void sendStoreRequest(String uid) {
        initProgress();

        clearMarkers();
        animateToFirstStoresWhenLoaded();

        GeoApplication.getMainController().getStoreController().getStores(uid);

        infoContainer.setVisibility(View.VISIBLE);
        setCurrentInfoName();

        // Guide keys in use: STEP_1 is the search step, STEP_2 the pin step and STEP_3 the filter
        // step. The click handler for next and clickZone relies on the same keys.
        boolean needShowGuide2 = !settings.isUserSawGuide(ISettingsManager.STEP_2);
        boolean needShowGuide3 = !settings.isUserSawGuide(ISettingsManager.STEP_3);

        // Only one guide is scheduled here, guide 2 before guide 3. When guide 2 is closed through
        // next or clickZone, onClick schedules guide 3.
        if (needShowGuide2) {
            showGuide2WithDelay();
        } else if (needShowGuide3) {
            showGuide3withDelay();
        }

        hideShowListBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Waits 15 s and keeps postponing while the search field has focus or the no-internet view is
     * visible. Before showing the pin guide, it collapses the store list if the list is expanded.
     */
    private void showGuide2WithDelay() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        guideDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText.isFocused() || emptyView.isShown()) {
                    showGuide2WithDelay();
                } else {
                    if (hideShowListBtn.isChecked()) {
                        hideShowListBtn.callOnClick();
                    }
                    showGuideStep2();
                }
            }
        }, GUIDE_2_ARISE_DELAY_MILLIS);
    }

    /**
     * Marks step 2 as seen when it is shown, not when it is dismissed.
     */
    private void showGuideStep2() {
        showOrHideGuide2(View.VISIBLE, false, true);
        settings.userSawByStepGuide(ISettingsManager.STEP_2, true);
    }

    /**
     * Same waiting rules as guide 2, with a 20 s delay and no list collapse.
     */
    private void showGuide3withDelay() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        guideDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText.isFocused() || emptyView.isShown()) {
                    showGuide3withDelay();
                } else {
                    showGuideStep3();
                }
            }
        }, GUIDE_STEP_3_DELAY_MILLIS);
    }

    /**
     * Shows the filter pointer of the shared guide 2 overlay and marks step 3 as seen.
     */
    private void showGuideStep3() {
        showOrHideGuide2(View.VISIBLE, true, false);
        settings.userSawByStepGuide(ISettingsManager.STEP_3, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        searchView.hideProgress();
        setSearchVariant(adapter.getItem(position));
    }

    /**
     * True if the search view is in its selected state or a variant was chosen earlier.
     * selectedItem is static, so a choice made in a previous instance also counts.
     */
    public boolean isSelected() {
        return searchView.isSelected() || selectedItem != null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (isSelected()) {
            if (hasFocus) {
                transformToSearching();
            } else {
                transformToSelectedState();
            }
        } else {
            if (!settings.isUserSawGuide(ISettingsManager.STEP_1)) {
                settings.userSawByStepGuide(ISettingsManager.STEP_1, true);
            }
            transformToSearching();
        }
    }

    /**
     * Called when the user reaches a guided feature on their own, so its guide is cancelled and
     * never shown.
     */
    private void removeAllCallbacksAndSelectStep(int step) {
        guideDelayHandler.removeCallbacksAndMessages(null);
        settings.userSawByStepGuide(step, true);
    }

    /**
     * Writes the stored searchText back into the field, so whatever was typed during searching is
     * dropped. It sets the bar to the footer height with no padding and shows the bottom bar. The
     * banner container appears 150 ms later.
     */
    protected void transformToSelectedState() {
        editText.setText(searchText);
        editText.setTextColor(getResources().getColor(R.color.white));
        searchView.updateRightImage(infoButtonIsReady() ? R.drawable.selector_info_btn : 0);
        searchView.setRightOnClickListner(this);
        searchView.setSelected(true);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.tablet_pharmacies_list_footer_height);

        searchView.setLayoutParams(params);
        searchView.setPadding(0,0,0,0);
        searchView.requestLayout();
        shadow.setVisibility(View.GONE);
        searchView.hideProgress();
        menuBtn.setImageResource(R.drawable.selector_ic_menu_home);

        bottomSearchContainer.setVisibility(View.VISIBLE);
        if (bannerContainer != null) {
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bannerContainer.setVisibility(View.VISIBLE);
                }
            }, 150);
        }
    }

    /**
     * INVISIBLE keeps the layout space of the panel. openFilter uses filterContainer.isShown() to
     * tell whether the panel is open.
     */
    private void hideFilters() {
        filterContainer.setVisibility(View.INVISIBLE);
        filterFragmentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the padded, dim-text look and hides the bottom bar and banner at once. After 50 ms
     * the field is cleared only if a selection exists, so the user starts a new query, while text
     * typed with no selection stays.
     */
    protected void transformToSearching() {
        searchView.setSelected(false);
        searchView.hideProgress();
        setSearchPaddings(searchView, getResources().getDimensionPixelSize(R.dimen.minus_search_padding));

        searchView.updateRightImage(0);
        editText.setTextColor(getResources().getColor(R.color.social_text_color));
        shadow.setVisibility(View.VISIBLE);
        menuBtn.setImageResource(R.drawable.selector_ic_menu_home_white);

        bottomSearchContainer.setVisibility(View.INVISIBLE);
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.INVISIBLE);
        }
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSelected()) {
                    searchView.setText("");
                }
            }
        }, ERASE_SEARCH_FIELD_DELAY_MILLIS);
    }

    /**
     * Sets the height to wrap_content and applies the same padding on all four sides.
     */
    private void setSearchPaddings(View v, int padding) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(params);
        v.requestLayout();
        v.setPadding(padding, padding, padding, padding);
        v.requestLayout();
    }
    /**
     * Set after the info link opens and reset in onResume. Further info taps do nothing until the
     * user comes back to this screen.
     */
    private boolean isClicked = false;
    @Override
    public void onClick(View v) {
        // The checked state before the flip picks the direction: checked collapses the list to the
        // footer height, unchecked expands it. After flipping, it reloads the nearest shops for
        // the current camera and visible region.
        super.onClick(v);
        if (v == hideShowListBtn) {
            animationListContainer.clearAnimation();

            if (hideShowListBtn.isChecked()) {
                slideUpPharmaciesList(getResources().getDimensionPixelSize(R.dimen.tablet_pharmacies_list_footer_height));
            } else {
                slideDownPharmaciesList(getResources().getDimensionPixelSize(R.dimen.tablet_pharmacies_list_footer_height));
            }

            hideShowListBtn.setChecked(!hideShowListBtn.isChecked());
            CameraPosition camera = mGoogleMap.getCameraPosition();
            VisibleRegion vr = mGoogleMap.getProjection().getVisibleRegion();
            loadNearestShopInBackgroundThread(camera, vr);
        } else if (v == filter) {
            // The first press opens the panel, marks guide 3 as seen and clears any pending
            // filter. The second press applies a pending filter to drugId, drops the old link, and
            // closes the panel, which reloads stores only when a filter was pending.
            if (!filterContainer.isShown()) {
                removeAllCallbacksAndSelectStep(ISettingsManager.STEP_3);
                temporaryFilterId = null;
                openFilter();
            } else {
                if (temporaryFilterId != null) {
                    drugId = temporaryFilterId;
                    link = null;
                }
                setCurrentInfoName();
                closeFilter(temporaryFilterId);
            }
        } else if (v == searchView.getRightImage()) {
            // Opens the link only if it is non-null, has not already been opened since the last
            // onResume, and some activity can handle the intent.
            if (!isClicked && link != null) {
                Intent intent = IntentUtils.openLink(link);
                if (IntentUtils.isIntentAvailable(getActivity(), intent)) {
                    startActivity(intent);
                    isClicked = true;
                }
            }
        } else if (v == next || v == clickZone) {
            // The checks run from the newest step to the oldest. Since each flag is set when its
            // guide appears, this hides the guide that is currently shown. Closing guide 2
            // schedules guide 3.
            if(settings.isUserSawGuide(ISettingsManager.STEP_3)) {
                showOrHideGuide2(View.GONE, true, false);
            } else if(settings.isUserSawGuide(ISettingsManager.STEP_2)) {
                showOrHideGuide2(View.GONE, false, true);
                showGuide3withDelay();
            } else if (settings.isUserSawGuide(ISettingsManager.STEP_1)) {
                showOrHideGuide1(View.INVISIBLE);
            }
        }
    }

    /**
     * Guide 2 and guide 3 share one overlay. withFilter points at the filter button and hides the
     * pin pointer, and withPin does the reverse. The guide's copy of the search field is INVISIBLE
     * while the overlay is shown, so it keeps its layout space, and GONE when the overlay is
     * hidden.
     */
    private void showOrHideGuide2(int visibility, boolean withFilter, boolean withPin) {
        shadow.setVisibility(View.INVISIBLE);
        next.setVisibility(visibility);
        helpSearchContainer.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            textInput2.setVisibility(View.INVISIBLE);
        } else {
            textInput2.setVisibility(View.GONE);
        }
        clickZone.setVisibility(visibility);
        fullShadow.setVisibility(visibility);
        helpPopUpContainer.setVisibility(visibility);
        mainGuide2Content.setVisibility(visibility);
        if (withFilter) {
            filterArrow.setVisibility(visibility);
            filterText.setVisibility(visibility);
            filterBtn.setVisibility(visibility);
            pinArrow.setVisibility(View.INVISIBLE);
            pinText.setVisibility(View.INVISIBLE);
            pinView.setVisibility(View.INVISIBLE);
        }
        if (withPin) {
            filterArrow.setVisibility(View.INVISIBLE);
            filterText.setVisibility(View.INVISIBLE);
            filterBtn.setVisibility(View.INVISIBLE);
            pinArrow.setVisibility(visibility);
            pinText.setVisibility(visibility);
            pinView.setVisibility(visibility);
        }
    }

    /**
     * Expands the list with a DropDownAnim built from the full screen height and the collapsed
     * height. If the container is taller than height, it is first clamped to height so the
     * animation starts from the collapsed size.
     */
    private void slideDownPharmaciesList(int height) {
        DropDownAnim anim = new DropDownAnim(animationListContainer, SystemUtils.getFullHeight(getActivity()), true, height);
        anim.setDuration(ANIMATION_DURATION_MILLIS);
        if (animationListContainer.getHeight() > height) {
            animationListContainer.getLayoutParams().height = height;
            animationListContainer.requestLayout();
        }
        listContainer.setVisibility(View.VISIBLE);
        listFragmentContainer.setVisibility(View.VISIBLE);
        animationListContainer.startAnimation(anim);
    }

    /**
     * Collapses the list from its current height toward minimalHeight.
     */
    private void slideUpPharmaciesList(int minimalHeight) {
        DropDownAnim anim = new DropDownAnim(animationListContainer, animationListContainer.getHeight(), false, minimalHeight);
        anim.setDuration(ANIMATION_DURATION_MILLIS);
        animationListContainer.startAnimation(anim);
    }

    /**
     * Replaces any earlier FilterFragment, passes it the current drugId under "drug_id" and sets
     * this fragment as its listener. When the slide-in starts, an expanded store list is collapsed
     * so the panel does not cover it.
     */
    private void openFilter() {
        FilterFragment filterFragment = new FilterFragment();
        filterFragment.setOnFilteredListener(this);
        Bundle args = new Bundle();
        args.putString("drug_id", drugId);
        filterFragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.filterFragment, filterFragment, FilterFragment.class.getSimpleName()).commit();
        Animation slideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_the_top);
        slideAnim.setDuration(ANIMATION_DURATION_MILLIS);
        slideAnim.setAnimationListener(new SimpleAnimateListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                if (hideShowListBtn.isChecked()) {
                    slideUpPharmaciesList(getResources().getDimensionPixelSize(R.dimen.tablet_pharmacies_list_footer_height));
                }
            }
        });

        filterFragmentView.setVisibility(View.VISIBLE);
        filterContainer.setVisibility(View.VISIBLE);
        filterContainer.startAnimation(slideAnim);
    }

    /**
     * Re-reads the banner and search widths from dimension resources, which can differ per
     * configuration. It keeps an expanded list at the new full height, swaps the empty view's
     * background and re-centres the camera on the stores.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bannerContainer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tablet_banner_width);
        bannerContainer.requestLayout();
        mainContainer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tablet_search_width);
        searchView.requestLayout();
        helpSearchContainer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tablet_search_width);
        textInput2.requestLayout();
        updateListHeightToFull();
        ((ImageView) emptyView.findViewById(R.id.empty_bg)).setImageDrawable(getResources().getDrawable(R.drawable.bg_alert));
        animateToStores();
    }

    /**
     * Applies only while the list is expanded, because a collapsed list keeps the footer height.
     */
    private void updateListHeightToFull() {
        if (animationListContainer != null && hideShowListBtn != null && hideShowListBtn.isChecked()) {
            fullHeight = SystemUtils.getFullHeight(getActivity());
            animationListContainer.getLayoutParams().height = fullHeight;
            animationListContainer.requestLayout();
        }
    }

    /**
     * A null filterId means nothing changed, so the panel closes without a reload. Otherwise the
     * new drug id replaces drugId and the old link is dropped before the reload.
     */
    @Override
    public void onPressedAccept(String filterId) {
        if (filterId != null) {
            drugId = filterId;
            link = null;
        }
        closeFilter(filterId);
    }

    @Override
    public void onFilterNameChanged(String name) {
        // Uses the string form of selectedItem followed by ", " and the new filter name.
        infoName.setText(selectedItem + FILTER_DIVIDER + name);
    }

    @Override
    public void onFilterNotChanged() {
        setCurrentInfoName();
    }

    @Override
    public void onWasChanged(String newFilterId) {
        // A filter equal to mDrugId is not recorded as pending, so pressing the filter button to
        // close the panel then changes nothing.
        if (mDrugId == null || !(mDrugId.equals(newFilterId))) {
            temporaryFilterId = newFilterId;
        }
    }

    /**
     * Builds the label from the selected variant and the filter name that the controller generates
     * for drugId. The same text then goes to the list fragment and to this fragment's
     * setFullFilterName.
     */
    private void setCurrentInfoName() {
        IMedicineInfoController controller = GeoApplication.getMainController().getDrugInfoController();
        infoName.setText(selectedItem + FILTER_DIVIDER + controller.generateFilterName(controller.getFilterForCurrentDrug(), drugId));
        listFragment.setFullFilterName(((TextView)getView().findViewById(R.id.text_name)).getText().toString());
        setFullFilterName(((TextView)getView().findViewById(R.id.text_name)).getText().toString());
    }

    /**
     * Work is done when the slide-up ends: the panel is hidden, an expanded list slides back down,
     * and when filterId is non-null, stores and info for drugId are reloaded.
     */
    private void closeFilter(final String filterId) {
        Animation slideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideAnim.setDuration(ANIMATION_DURATION_MILLIS);
        slideAnim.setAnimationListener(new SimpleAnimateListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                hideFilters();
                if (hideShowListBtn.isChecked()) {
                    slideDownPharmaciesList(getResources().getDimensionPixelSize(R.dimen.tablet_pharmacies_list_footer_height));
                }
                if (filterId != null) {
                    sendStoreRequest(drugId);
                    sendDrugInfoRequest(drugId);
                    initProgress();

                }
            }
        });
        filterContainer.startAnimation(slideAnim);
    }
    /**
     * Removes the progress overlay, so the no-internet view is not covered by it.
     */
    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    public void hideEmptyView() {
        menuBtn.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Does nothing while still offline. With a selection, it reruns the drug and banner requests.
     * Otherwise it moves the camera to the user and shows guide 1 at once if that guide was never
     * seen.
     */
    @Override
    public void onRetry(View v) {
        if  (GeoApplication.getMainController().getNetworkController().isOnline()) {
            hideEmptyView();
            if (isSelected() && selectedItem != null) {
                sendRequests();
            } else {
                animateToMyLocation();
                if (!settings.isUserSawGuide(ISettingsManager.STEP_1)) {
                    showOrHideGuide1(View.VISIBLE);
                    settings.userSawByStepGuide(ISettingsManager.STEP_1, true);
                }
            }
        }
    }

    @Override
    public void onLocationChange(Location l, boolean refresh) {
        super.onLocationChange(l, refresh);
        // Reloads only if refresh is set, both locations exist, a drug is selected, and the move
        // exceeds 1000 m. The last location is stored on every call, so the distance is measured
        // from the previous callback: three updates 600 m apart never reload.
        if (refresh && mLastKnownLocation != null && l != null && mLastKnownLocation.distanceTo(l) > THRESHOLD_DISTANCE_TO_RELOAD && drugId != null) {
            clearMarkers();
            listFragment.clearMarkers();
            sendStoreRequest(drugId);
        }
        mLastKnownLocation = l;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads the last banner, possibly one fetched by an earlier instance.
        if (adPath != null) {
            banner.loadUrl(adPath);
        }
        isClicked = false;
        // Schedules only the first guide that has not been seen and fits the state: guide 2 or 3
        // when something is selected, guide 1 otherwise.
        if (isSelected()) {
            boolean step2 = settings.isUserSawGuide(ISettingsManager.STEP_2);
            if (!step2) {
                showGuide2WithDelay();
            } else if (!settings.isUserSawGuide(ISettingsManager.STEP_3)) {
                showGuide3withDelay();
            }
        } else if (!settings.isUserSawGuide(ISettingsManager.STEP_1)) {
            showGuide1WithDelay();
        }
    }

    /**
     * selectedItem and searchText are set before clearFocus, so isSelected() and
     * transformToSelectedState read the new choice if a focus change follows. The filter panel is
     * hidden and the old label and link are cleared before the new lookup starts.
     */
    private void setSearchVariant(AutoCompleteVariant autoCompleteVariant) {
        editText.setText(autoCompleteVariant.getName());
        selectedItem = autoCompleteVariant;
        searchText = editText.getText().toString();
        hideFilters();
        searchView.clearFocus();
        SystemUtils.hideKeyBoard(getActivity());
        searchView.setRightOnClickListner(this);
        clearCurrentInfoName();
        link = null;
        sendRequests();
    }

    private void clearCurrentInfoName() {
        infoName.setText("");
    }

    /**
     * Each call registers a new store listener in place of the one of the earlier call, and resets
     * mFirstLoad. Failure dialogs appear only while mFirstLoad is still true, that is, until a
     * non-empty result for the current drug arrives.
     */
    private void initProgress() {
        mFirstLoad = true;
        progress.setVisibility(View.VISIBLE);
        GeoApplication.getMainController().getStoreController().removeStoreListener(progressListener);
        GeoApplication.getMainController().getStoreController().addStoreListener(progressListener = new IStoreController.OnDrugStoresWereLoadedListener() {

            @Override
            public void onSuccess(String loadedDrugId, List<DrugStoreMarker> stores) {
                // Replies for any other drug id are ignored, so a late result for an earlier drug
                // neither clears mFirstLoad nor hides progress. An empty list for the current drug
                // still hides progress but keeps failure dialogs enabled.
                if (drugId != null && loadedDrugId != null && loadedDrugId.equals(drugId)) {
                    if (stores.size() > 0) {
                        mFirstLoad = false;
                    }
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    }, UPDATE_STORE_DELAY_MILLIS);
                }
            }

            @Override
            public void onFailure(final int code) {
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });

                // Failure dialogs appear only before the first non-empty result and while the
                // fragment is attached. NO_INTERNET and REQUEST_TIMEOUT offer a retry that reruns
                // sendRequests. Code 2 shows the no-results dialog. Other codes only hide the
                // progress overlay.
                if (mFirstLoad && getActivity() != null) {
                    if (code == IStoreController.NO_INTERNET) {
                        final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                        cld.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] items, String item) {
                                switch (position) {
                                    case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                        sendRequests();
                                        break;
                                }
                                cld.dismiss();
                            }
                        });
                        if (isActive()) {
                            cld.show();
                        }
                    } else if (code == IStoreController.REQUEST_TIMEOUT) {
                        final CustomListDialog cld = ErrorDialogGenerator.getSlowInternetDialog(getActivity());
                        cld.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] items, String item) {
                                switch (position) {
                                    case ErrorDialogGenerator.SLOW_INTERNET_RETRY_BUTTON_CODE:
                                        sendRequests();
                                        break;
                                }
                                cld.dismiss();
                            }
                        });
                        if (isActive()) {
                            cld.show();
                        }
                    } else if (code == 2) {
                        final CustomListDialog cld = ErrorDialogGenerator.getNoResultsDialog(getActivity());
                        cld.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] items, String item) {
                                cld.dismiss();
                            }
                        });
                        if (isActive()) {
                            cld.show();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void openPharmacyInfo(DrugStoreMarker shop, String fullName, String drugId) {
        // Opening a pharmacy counts as having learned the pin step, so its guide is cancelled and
        // marked as seen.
        removeAllCallbacksAndSelectStep(ISettingsManager.STEP_2);
        super.openPharmacyInfo(shop, fullName, drugId);
    }

    @Override
    public boolean moveMarkersToRight() {
        // Markers are shifted right when isPortret returns false, and toward the bottom when it
        // returns true.
        return !GeoApplication.isPortret();
    }

    @Override
    public boolean moveMarkersToBottom() {
        return GeoApplication.isPortret();
    }

    @Override
    public int countToOpen() {
        return COUNT_TO_OPEN;
    }

    @Override
    public void onKeyClosePressed() {
        // The close key only reacts when the text is shorter than the autocomplete threshold,
        // showing the search-too-short dialog. Longer text has already started a request through
        // the text watcher.
        if (editText.getText().length() < editText.getThreshold()) {
            final CustomListDialog cld = ErrorDialogGenerator.getSearchIsTooShortDialog(getActivity());
            cld.setListClickListener(new CustomListDialog.ListClickListener() {
                @Override
                public void onListItemSelected(int position, String[] items, String item) {
                    cld.dismiss();
                }
            });
            if (isActive()) {
                cld.show();
            }
        }
    }

    /**
     * Pending guide tasks and the progress listener touch these views, so they are cancelled
     * before the views go.
     */
    @Override
    public void onDestroyView() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        GeoApplication.getMainController().getStoreController().removeStoreListener(progressListener);
        super.onDestroyView();
    }

}
