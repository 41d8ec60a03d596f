/*
 * Runs the drug search screen. Text typed into the autocomplete field fetches name variants into
 * the dropdown. Choosing a variant from the dropdown, the ad banner or the filter screen goes
 * through setSearchVariant. That path fetches the drugs for the variant, keeps the one with the
 * highest sale value, and then requests its info link and its stores for the map and list
 * children. Static fields (mSearchText, mDrugId, mAdPath, selectedItem, link, alreadyAnimated)
 * outlive the view, and onCreateView, onActivityCreated and onResume rebuild the screen from them.
 * A three-step guide runs on guideDelayHandler timers and on flags in the settings controller, and
 * onPause and onDestroyView cancel those timers.
 */
package com.pelremex.geoapteka.ui.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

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
import com.pelremex.geoapteka.ui.activities.FilterActivity;
import com.pelremex.geoapteka.ui.adapters.MedicineAdapter;
import com.pelremex.geoapteka.ui.dialogs.ErrorDialogGenerator;
import com.pelremex.geoapteka.ui.utils.BannerWebClient;
import com.pelremex.geoapteka.ui.widgets.AnimationFactory;
import com.pelremex.geoapteka.ui.widgets.DropDownAnimateLayout;
import com.pelremex.geoapteka.ui.widgets.EraseEditText;
import com.pelremex.geoapteka.ui.widgets.KeyPrimeAutoCompleteTextView;
import com.pelremex.geoapteka.ui.widgets.NoInternetView;
import com.pelremex.geoapteka.ui.widgets.listeners.SimpleTextWatcher;
import com.pelremex.geoapteka.utils.AnalyticsHelper;
import com.pelremex.geoapteka.utils.IntentUtils;
import com.pelremex.geoapteka.utils.ShrinkGrowAnim;
import com.pelremex.geoapteka.utils.SimpleAnimateListener;
import com.pelremex.geoapteka.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import uk.me.lewisdeane.ldialogs.CustomDialog;
import uk.me.lewisdeane.ldialogs.CustomListDialog;

/**
 * Фрагмент для поиска препарата и его аптек
 */
public class PhoneSearchDrugFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, NoInternetView.OnRetryBtnClickListener, EraseEditText.OnKeyClosePressedListener {

    /**
     * Banner URL from the ad controller. It is static so onResume can load the banner again in a
     * recreated fragment without asking the ad controller.
     */
    private static volatile String mAdPath;
    /**
     * Name of the chosen variant. handleOnCreateView and transformToSelectedState write it back
     * into the field, and sendRequest() sets it only after a successful drug lookup.
     */
    private static volatile String mSearchText;
    /**
     * Id of the drug whose stores are shown. A non-null value means a medicine is selected; it
     * picks the restore path and filters store responses in the progress listener.
     */
    private static volatile String mDrugId;

    /**
     * Bundle key for selectedItem, written in onSaveInstanceState and read in handleOnCreateView
     * when a drug was already selected.
     */
    private static final String KEY_SELECTED_ITEM = "KEY_SELECTED_ITEM";

    /**
     * Guide timers: step 3 after 20 s, step 2 after 15 s, step 1 after 10 s. A blocked guide posts
     * itself again with the same delay, so each wait adds a full period.
     */
    public static final int GUIDE_STEP_3_DELAY_MILLIS = 20000;
    public static final int GUIDE_2_ARISE_DELAY_MILLIS = 15000;
    public static final int GUIDE_1_RISE_DELAY_MILLIS = 10000;
    /**
     * A store response for the current drug hides the progress overlay after this delay; a failure
     * hides it at once.
     */
    public static final int PROGRESS_VISIBILITY_DELAY_MILLIS = 3000;

    public static final int SEARCH_ANIMATION_DURATION_MILLIS = 100;
    /**
     * In metres, the unit of Location.distanceTo. The stored pin must move farther than this from
     * the last recorded location before stores reload.
     */
    private static final float THRESHOLD_DISTANCE_TO_RELOAD = 1000f;
    public static final int BANNER_DELAY_MILLIS = 150;
    public static final int POPUP_UPDATE_ADAPTER_DELAY_MILLIS = 50;
    /**
     * Wait in onActivityCreated before the map is driven, either to reload stores or to animate to
     * the user's location.
     */
    public static final int MAP_SET_DELAY_MILLIS = 2000;
    public static final int SEARCH_ERASE_DELAY_MILLIS = 50;

    private LinearLayout mapToListContainer;
    private View next;
    private View rootFragmentContainer;
    private MapChildFragment mapFragment;
    private PhoneStoreListChildFragment listFragment;
    private KeyPrimeAutoCompleteTextView editText;
    private View progress;
    private View emptyView;
    private View shadow;
    private View filterBtn;
    private View filterText;
    private View filterArrow;
    private View pinView;
    private View pinText;
    private View pinArrow;
    private View mainGuide2Content;
    private View filter;
    private View mainGuideContent;
    private View filterNameShadow;
    private WebView banner;
    private ImageView backgroundImage;
    private EraseEditText searchView;
    private MedicineAdapter adapter;
    private ImageView menuMapBtn;
    private ImageView menuBtn;
    private ImageView menuBtnWithAnimator;
    private DropDownAnimateLayout dropDownAnimateLayout;
    private View listContainer;
    private ImageView logo;
    /**
     * Static, so the toolbar intro runs once per process. Together with a null mDrugId it makes
     * isFragmentStartFirst true.
     */
    private static boolean alreadyAnimated = false;
    private CustomListDialog cldNoInternet;
    private CustomListDialog slowInternetDialog;
    private SimpleTextWatcher searchWatcher;
    private IStoreController.OnDrugStoresWereLoadedListener progressListener;
    /**
     * Makes the first successful drug lookup move the map to the user's location only if nothing
     * has done so before.
     */
    public boolean isAlreadyAnimatedToMyLocation = false;
    /**
     * One handler carries every guide timer, so one removeCallbacksAndMessages(null) cancels guide
     * 1, 2 and 3 together.
     */
    public Handler guideDelayHandler = new Handler();
    private View helpCloseBtn;
    private ISettingsManager settings;
    private CustomDialog dialog;
    private boolean isUserSawGuide;
    /**
     * Set by each sendStoreRequest and cleared by the first non-empty store list for the current
     * drug. Store failure dialogs appear only while it is true.
     */
    private boolean mFirstLoad = false;

    /**
     * Info page URL of the current drug. Null or empty hides the info button. It is reset on every
     * new selection and filter result, and filled by sendDrugInfoRequest.
     */
    public static String link;
    /**
     * Backing list given to every MedicineAdapter built here, both in initViews and on each
     * autocomplete result.
     */
    private ArrayList<AutoCompleteVariant> medicineList = new ArrayList<>();
    /**
     * Static chosen variant. While it is non-null, isSelected is true and focus changes switch
     * between the searching look and the selected look.
     */
    private static AutoCompleteVariant selectedItem;
    /**
     * Pin location from the previous onLocationChange, used as the base for the reload distance.
     */
    private Location lastKnownLocation;

    /**
     * Blocks a second launch of the filter or info screen until onResume clears it.
     */
    private boolean isClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Read here because onCreateView needs the guide flags before inflating.
        settings = GeoApplication.getMainController().getSettingsController();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured once per view creation; the intro animation reads it when it ends to decide
        // whether guide 1 is scheduled.
        isUserSawGuide = settings.isUserSawGuide(ISettingsManager.STEP_1);
        final View v = inflater.inflate(R.layout.fragment_drug_search, container, false);
        // Kept separate because the offline dialog's retry runs the same setup again on the same
        // view and bundle.
        handleOnCreateView(v, savedInstanceState);
        return v;
    }

    /**
     * Builds the toolbar, views and child fragments, then puts the screen into one of three
     * starting states. If the network controller reports offline, it shows a dialog, and that
     * dialog's retry repeats all of this.
     */
    private void handleOnCreateView(final View v, final Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        initNavBar(toolbar);
        initViews(v);
        initFragments();
        if (mSearchText != null) {
            searchView.setText(mSearchText);
        }
        // Three cases. With no drug id and no intro yet, the intro runs. With a drug id, as after
        // a rotation with a drug chosen, the selected toolbar is restored. Otherwise the
        // full-height toolbar appears without animation.
        if (isFragmentStartFirst()) {
            startAnimationSet();
        } else if (isMedicineSelected()) {
            if (savedInstanceState != null) {
                // selectedItem is static and normally survives anyway; the saved bundle replaces
                // it when the system recreated the fragment.
                selectedItem = savedInstanceState.getParcelable(KEY_SELECTED_ITEM);
            }
            restoreSelectedState();
        } else {
            restoreNotSelectedStateWithoutAnimation();
        }

        if (!GeoApplication.getMainController().getNetworkController().isOnline()) {
            cldNoInternet = ErrorDialogGenerator.getNoInternetDialog(getActivity());
            cldNoInternet.setListClickListener(new CustomListDialog.ListClickListener() {
                @Override
                public void onListItemSelected(int position, String[] values, String value) {
                    PhoneSearchDrugFragment.this.cldNoInternet.dismiss();
                    switch (position) {
                        case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                            // Runs the whole setup again, which is why initViews first removes the
                            // previous text watcher.
                            handleOnCreateView(v, savedInstanceState);
                            break;
                        default:
                            break;
                    }
                }
            });
            cldNoInternet.show();
        }
        // A tap on the field's right icon goes to onClick and, from there, to openInfoWindow.
        searchView.getRightImage().setOnClickListener(this);
        initBanner(v, getActivity());
    }

    /**
     * Jumps straight to the end state of the intro: full toolbar height, the static menu icon
     * instead of the animated one, and no shadow.
     */
    private void restoreNotSelectedStateWithoutAnimation() {
        menuBtnWithAnimator.setVisibility(View.INVISIBLE);
        menuBtn.setVisibility(View.VISIBLE);
        dropDownAnimateLayout.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.toolbar_max_height);
        dropDownAnimateLayout.requestLayout();
        shadow.setVisibility(View.GONE);
    }

    /**
     * Collapses the toolbar to nav bar height and hides the logo. The info icon is shown only when
     * the field has text and link is non-empty. It then starts the shrink animation and hides the
     * toolbar views 80 ms later.
     */
    private void restoreSelectedState() {
        dropDownAnimateLayout.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.navbar_height);
        dropDownAnimateLayout.requestLayout();
        logo.setVisibility(View.GONE);
        searchView.setSelected(true);
        if (editText.getText().length() > 0 && infoButtonIsReady()) {
            searchView.getRightImage().setVisibility(View.VISIBLE);
        }
        menuBtnWithAnimator.setVisibility(View.INVISIBLE);
        transformToSelectedState();
        showToolBarViewsDelayed(false);
    }

    private boolean isFragmentStartFirst() {
        // For example, a null mDrugId with alreadyAnimated false gives true; if either is set, the
        // result is false.
        return mDrugId == null && !alreadyAnimated;
    }

    private void initBanner(final View v, Context context) {
        banner = (WebView) v.findViewById(R.id.banner);
        // JavaScript lets the banner page run its scripts; wide viewport with overview mode fits
        // the page to the view's width.
        banner.getSettings().setJavaScriptEnabled(true);
        banner.getSettings().setLoadWithOverviewMode(true);
        banner.getSettings().setUseWideViewPort(true);
        // The banner client hands a variant to startSearch, which starts the same selection path
        // as a dropdown pick.
        banner.setWebViewClient(new BannerWebClient(context) {

            @Override
            public void startSearch(AutoCompleteVariant acv) {
                setSearchVariant(acv);
            }

        });
    }

    private void initFragments() {
        FragmentManager fm = getFragmentManager();
        // Opening a pharmacy from the map cancels pending guide timers and marks STEP_2 as
        // seen, so guide 2 will not appear after that.
        GuideMapFragment guideMap = new GuideMapFragment();
        // Back reference so the map child can cancel guide timers and mark STEP_2 through
        // removeAllCallbacksAndSelectStep.
        guideMap.page = this;
        mapFragment = guideMap;
        listFragment = new PhoneStoreListChildFragment();
        // replace rather than add, so running the setup again does not stack children in the
        // containers.
        fm.beginTransaction().replace(R.id.mapFragment, mapFragment).replace(R.id.listFragment, listFragment).commit();
    }

    private boolean infoButtonIsReady() {
        // TextUtils.isEmpty is true for both null and the empty string, so either one hides the
        // info button.
        return !TextUtils.isEmpty(link);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreStateInOnActivityCreated(savedInstanceState, getView());
    }

    /**
     * For a fresh creation with a drug id, stores for that id reload after 2 s. Otherwise, if the
     * intro already ran, the map moves to the user's location after 2 s. The getActivity check
     * skips both if the fragment was detached during the wait.
     */
    private void restoreStateInOnActivityCreated(Bundle savedInstanceState, final View v) {
        if (savedInstanceState == null && mDrugId != null && v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        restoreMapByStoreRequest();
                    }
                }
            }, MAP_SET_DELAY_MILLIS);
        } else if (alreadyAnimated && v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        restoreViewState();
                    }
                }
            }, MAP_SET_DELAY_MILLIS);
        }
    }

    /**
     * Acts only while the no-internet view is hidden. The flag is set even when a drug is
     * selected, so the next drug result does not move the map to the user's location.
     */
    private void restoreViewState() {
        if (!emptyView.isShown()) {
            isAlreadyAnimatedToMyLocation = true;
            if (mDrugId == null) {
                mapFragment.animateToMyLocation();
            }
        }
    }

    private void restoreMapByStoreRequest() {
        // Loading from an earlier request stops before the stores for mDrugId are asked for again.
        GeoApplication.getMainController().getStoreController().stopLoadingStores();
        mapFragment.animateMapButtons(null);
        if (!emptyView.isShown()) {
            sendStoreRequest(mDrugId);
        }
    }

    private void initViews(View v) {
        mainGuideContent = v.findViewById(R.id.mainGuide1Content);
        helpCloseBtn = v.findViewById(R.id.help_close_btn);
        helpCloseBtn.setOnClickListener(this);
        next = v.findViewById(R.id.next);
        next.setOnClickListener(this);
        filterNameShadow = v.findViewById(R.id.filterNameShadow);
        mainGuide2Content = v.findViewById(R.id.mainGuide2Content);
        pinArrow = v.findViewById(R.id.arrow3);
        pinView = v.findViewById(R.id.helpPopUp);
        pinText = v.findViewById(R.id.pinText);
        filterArrow = v.findViewById(R.id.arrow2);
        filterText = v.findViewById(R.id.filterText);
        filterBtn = v.findViewById(R.id.disappearFilterBtn);
        progress = v.findViewById(R.id.progress_shadow);
        progress.setOnClickListener(this);
        rootFragmentContainer = v.findViewById(R.id.container);
        // The flip container gets no drawing cache and no layer, unlike the views passed to
        // addBestAnimationOptions.
        rootFragmentContainer.setDrawingCacheEnabled(false);
        rootFragmentContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        listContainer = v.findViewById(R.id.listFragment);
        dropDownAnimateLayout = (DropDownAnimateLayout) v.findViewById(R.id.toolbar_container);
        menuBtn = (ImageView) v.findViewById(R.id.menu);
        menuBtnWithAnimator = (ImageView) v.findViewById(R.id.menuBtnWithAnimator);
        menuMapBtn = (ImageView) v.findViewById(R.id.menuMapBtn);
        addBestAnimationOptions(menuBtnWithAnimator);
        mapToListContainer = (LinearLayout) v.findViewById(R.id.map_to_listContainer);
        mapToListContainer.setOnClickListener(this);
        filter = v.findViewById(R.id.button_filter);
        filter.setOnClickListener(this);
        logo = (ImageView) v.findViewById(R.id.logo);
        backgroundImage = (ImageView) v.findViewById(R.id.backgroundImage);
        searchView = (EraseEditText) v.findViewById(R.id.text_input);
        addBestAnimationOptions(searchView);
        searchView.setOnKeyClosePressedListener(this);
        searchView.setOnFocusChangeListener(this);
        editText = searchView.getEditText();
        // First adapter over medicineList. Each autocomplete result replaces it with a new one.
        adapter = new MedicineAdapter(getActivity(), medicineList);
        editText.setAdapter(adapter);
        // The retry of the offline dialog runs this setup again, so the earlier watcher goes first.
        editText.removeTextChangedListener(searchWatcher);
        editText.addTextChangedListener(searchWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // A request goes out only once the text reaches the field's threshold. With a
                // threshold of 3, "asp" sends a request and "as" only hides the spinner.
                if (s.length() >= editText.getThreshold()) {
                    searchView.showProgress();
                    sendRequest(editText.getText().toString());
                } else {
                    searchView.hideProgress();
                }
            }
        });
        editText.setOnItemClickListener(this);
        shadow = v.findViewById(R.id.shadow);
        shadow.setOnClickListener(this);
        NoInternetView noInternetView = (NoInternetView) v.findViewById(R.id.emptyView);
        noInternetView.setOnRetryBtnClickListener(this);
        emptyView = v.findViewById(R.id.noInternetView);
    }

    /**
     * Gives views that animate often a drawing cache and a hardware layer. Animation caching is
     * turned on only for ViewGroups; in this fragment that means the animated menu icon and the
     * search field.
     */
    private void addBestAnimationOptions(View v) {
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setAnimationCacheEnabled(true);
        }
        v.setDrawingCacheEnabled(true);
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Autocomplete lookup for a typed guess. Results are applied 50 ms later; the dropdown opens
     * only if the field is still focused and its text still meets the threshold. An empty result
     * shows the no-results dialog. Codes 1 and 3 offer a retry that resends the field's current
     * text, code 4 shows no-results, and any other code only hides the spinner.
     */
    public void sendRequest(final String guess) {
        GeoApplication.getMainController().getDrugInfoController().getDrugAutoComplete(guess, new IMedicineInfoController.OnSearchResultsListener() {

            @Override
            public void onSuccess(final List<AutoCompleteVariant> serverList) {
                if (serverList != null && getActivity() != null) {
                    synchronized (this) {
                        editText.postDelayed(new Runnable() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void run() {
                                // A fresh adapter over medicineList is set on the field, and its
                                // content is then replaced by the server list.
                                adapter = new MedicineAdapter(GeoApplication.getContext(), medicineList);
                                editText.setAdapter(adapter);
                                // The adapter receives the text as it is when the runnable runs,
                                // which may differ from the guess sent.
                                adapter.setSearchText(editText.getText().toString());
                                adapter.clear();
                                adapter.addAll(serverList);
                                adapter.notifyDataSetChanged();
                                searchView.hideProgress();
                                if (searchView != null && editText.getAdapter() != null && editText.getText().length() >= editText.getThreshold() && editText.isFocused()) {
                                    editText.requestFocus();
                                    editText.showDropDown();
                                    SystemUtils.showKeyBoard(getActivity());
                                }
                            }
                        }, POPUP_UPDATE_ADAPTER_DELAY_MILLIS);
                    }
                }

                // The equality check keeps stale answers quiet. If "aspi" comes back empty while
                // the field already shows "aspir", no dialog appears.
                if ((serverList == null || serverList.size() == 0) && guess.equals(editText.getText().toString())) {
                    final CustomListDialog cld = ErrorDialogGenerator.getNoResultsDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] values, String value) {
                            cld.dismiss();
                        }
                    });
                    if (isActive()) { // check if user on this screen
                        cld.show();
                    }
                }
            }

            @Override
            public void onFailure(final int code) {
                if (searchView != null) {
                    searchView.hideProgress();
                }
                if (code == 1) {
                    final CustomListDialog cld = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] values, String value) {
                            switch (position) {
                                case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                    searchView.showProgress();
                                    getView().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The retry sends the field's current text, not the
                                            // original guess.
                                            sendRequest(editText.getText().toString());
                                        }
                                    }, 500);
                                    break;
                                default:
                                    break;
                            }
                            cld.dismiss();
                        }
                    });
                    if (isActive()) { // check if user on this screen
                        cld.show();
                    }
                } else if (code == 3) {
                    final CustomListDialog cld = ErrorDialogGenerator.getSlowInternetDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] values, String value) {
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
                                default:
                                    break;
                            }
                            cld.dismiss();
                        }
                    });
                    if (isActive()) { // check if user on this screen
                        cld.show();
                    }
                } else if (code == 4) {
                    final CustomListDialog cld = ErrorDialogGenerator.getNoResultsDialog(getActivity());
                    cld.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] values, String value) {
                            cld.dismiss();
                        }
                    });
                    if (isActive()) { // check if user on this screen
                        cld.show();
                    }
                }
            }
        });
    }

    /**
     * Marks the intro as done first, then slides the toolbar down. The map buttons animate at the
     * start. At the end the menu icon's frame animation starts and is polled every menu_anim_time
     * ms until it finishes.
     */
    protected void startAnimationSet() {
        alreadyAnimated = true;
        dropDownAnimateLayout.animateSlideDown(new SimpleAnimateListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mapFragment.animateMapButtons(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int timeBetweenChecks = getResources().getInteger(R.integer.menu_anim_time);
                AnimationDrawable frameAnimation = (AnimationDrawable) menuBtnWithAnimator.getDrawable();
                frameAnimation.start();
                checkIfAnimationDone(frameAnimation, timeBetweenChecks);
            }
        });
    }

    /**
     * Polls the frame animation until its last frame is showing. It then swaps in the static menu
     * icon and, 5 ms later, schedules guide 1 if it is unseen. While the no-internet view is
     * hidden, the map also moves to the user's location.
     */
    protected void checkIfAnimationDone(final AnimationDrawable frameAnimation, final long timeBetweenChecks) {
        menuBtnWithAnimator.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Compares drawables by identity with the last frame. With 10 frames, that is the
                // frame at index 9.
                if (frameAnimation.getCurrent() != frameAnimation.getFrame(frameAnimation.getNumberOfFrames() - 1)) {
                    checkIfAnimationDone(frameAnimation, timeBetweenChecks);
                } else {
                    menuBtnWithAnimator.setVisibility(View.INVISIBLE);
                    menuBtn.setVisibility(View.VISIBLE);
                    menuBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isUserSawGuide) {
                                showGuide1WithDelay();
                            }
                        }

                    }, 5);
                    if (!emptyView.isShown()) {
                        alreadyAnimated = true;
                        mapFragment.animateToMyLocation();
                    }
                }
            }
        }, timeBetweenChecks);
    }

    /**
     * Retries every 10 s while the no-internet view or either network dialog is on screen, so
     * guide 1 does not cover them.
     */
    private void showGuide1WithDelay() {
        guideDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (emptyView.isShown() || (cldNoInternet != null && cldNoInternet.isShowing())
                        || (slowInternetDialog != null && slowInternetDialog.isShowing())) {
                    showGuide1WithDelay();
                } else {
                    // Checked again because focusing the search field in the meantime marks STEP_1
                    // as seen.
                    if (!settings.isUserSawGuide(ISettingsManager.STEP_1)) {
                        showGuideStep1();
                    }
                }
            }
        }, GUIDE_1_RISE_DELAY_MILLIS);
    }

    /**
     * Shows guide 1 and marks STEP_1 as seen in the same step, so it shows once.
     */
    private void showGuideStep1() {
        hideOrShowGuide(View.VISIBLE);
        settings.userSawByStepGuide(ISettingsManager.STEP_1, true);
    }

    /**
     * Swaps guide 1 for the guide 2 pin pointer and marks STEP_2 as seen.
     */
    private void showGuideStep2() {
        hideOrShowGuide(View.GONE);
        hideOrShowGuide2(View.VISIBLE, false, true);
        settings.userSawByStepGuide(ISettingsManager.STEP_2, true);
    }

    /**
     * Shows the filter pointer of guide 2 and marks STEP_3 as seen.
     */
    private void showGuideStep3() {
        hideOrShowGuide2(View.VISIBLE, true, false);
        settings.userSawByStepGuide(ISettingsManager.STEP_3, true);
    }

    /**
     * Exactly one flag is expected to be true. withFilter shows the filter pointer and hides the
     * pin pointer, and withPin does the reverse. The main guide-2 container, the close button
     * and the next button always take the given state.
     */
    private void hideOrShowGuide2(int visibility, boolean withFilter, boolean withPin) {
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

        helpCloseBtn.setVisibility(visibility);
        next.setVisibility(visibility);
    }

    /**
     * Guide 1 shares the close and next buttons with guide 2, so those follow the given visibility
     * too.
     */
    private void hideOrShowGuide(int visibility) {
        mainGuideContent.setVisibility(visibility);
        helpCloseBtn.setVisibility(visibility);
        next.setVisibility(visibility);
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        if (isSelected()) {
            if (hasFocus) {
                transformToSearching();
            } else {
                transformToSelectedState();
            }
        } else {
            // Any focus change before a selection marks STEP_1 as seen, which stops a
            // pending guide 1 from showing.
            settings.userSawByStepGuide(ISettingsManager.STEP_1, true);
            transformToSearching();
            if (hasFocus) {
                animateCollapse();
            } else {
                animateExtend();
            }
            showToolBarViewsDelayed(!hasFocus);
        }
    }

    /**
     * The map child. A named class, so that the fragment manager can make it again when the activity
     * is recreated.
     */
    public static class GuideMapFragment extends MapChildFragment {
        /**
         * Assigned by initFragments right after construction.
         */
        private PhoneSearchDrugFragment page;

        @Override
        protected void openPharmacyInfo(DrugStoreMarker shop, String fullDrugName, String drugId) {
            page.removeAllCallbacksAndSelectStep(ISettingsManager.STEP_2);
            super.openPharmacyInfo(shop, fullDrugName, drugId);
        }
    }

    /**
     * Cancels every pending guide timer, not only the one for the given step, and then marks that
     * step as seen.
     */
    private void removeAllCallbacksAndSelectStep(int userSawStep) {
        guideDelayHandler.removeCallbacksAndMessages(null);
        settings.userSawByStepGuide(userSawStep, true);
    }

    /**
     * Runs 80 ms later, after the toolbar animation has started.
     */
    private void showToolBarViewsDelayed(final boolean show) {
        dropDownAnimateLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToolBarViews(show);
            }
        }, 80);
    }

    protected void animateExtend() {
        shadow.setVisibility(View.INVISIBLE);
        dropDownAnimateLayout.animateExtend();
    }

    /**
     * Hides all three menu icons and shows the shadow while the field is focused before any
     * selection.
     */
    protected void animateCollapse() {
        shadow.setVisibility(View.VISIBLE);
        menuMapBtn.setVisibility(View.GONE);
        menuBtnWithAnimator.clearAnimation();
        menuBtnWithAnimator.setVisibility(View.GONE);
        menuBtn.setVisibility(View.GONE);
        dropDownAnimateLayout.animateCollapse();
    }

    /**
     * Puts back the chosen name in white and shows the info icon when link is non-empty. With a
     * selection, the field shrinks to leave room for an icon on each side. For example, 16 px
     * padding, 24 px dialog padding and 1080 px width give iconWidth 40, default 1048 and target
     * 968. The map button and the toggle appear when the shrink ends.
     */
    protected void transformToSelectedState() {
        editText.setText(mSearchText);
        editText.setTextColor(getResources().getColor(R.color.white));
        searchView.updateRightImage(infoButtonIsReady() ? R.drawable.selector_info_btn : 0);
        searchView.setSelected(true);
        shadow.setVisibility(View.INVISIBLE);
        searchView.hideProgress();
        if (isSelected()) {
            int padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
            int iconWidth = padding + getResources().getDimensionPixelSize(R.dimen.default_l_dialogs_padding);
            int defaultWidth = SystemUtils.getFullWidth(getActivity()) - padding * 2;
            ShrinkGrowAnim anim = new ShrinkGrowAnim(searchView, searchView.getWidth(), false, defaultWidth - iconWidth * 2);
            anim.setDuration(SEARCH_ANIMATION_DURATION_MILLIS);
            anim.setAnimationListener(new SimpleAnimateListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    showSelectedBtns(true);
                }
            });
            searchView.clearAnimation();
            searchView.startAnimation(anim);
        }
    }

    /**
     * Deselects the field and drops the info icon. With a selection, the field grows back to full
     * width minus padding, and the map and toggle buttons are hidden at both start and end. After
     * 50 ms the text is cleared so a new query can be typed.
     */
    protected void transformToSearching() {
        searchView.setSelected(false);
        searchView.updateRightImage(0);
        editText.setTextColor(getResources().getColor(R.color.social_text_color));
        shadow.setVisibility(View.VISIBLE);
        searchView.hideProgress();
        if (isSelected()) {
            int padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
            int defaultWidth = SystemUtils.getFullWidth(getActivity()) - padding * 2;
            ShrinkGrowAnim anim = new ShrinkGrowAnim(searchView, defaultWidth, true, searchView.getWidth());
            anim.setDuration(SEARCH_ANIMATION_DURATION_MILLIS);
            anim.setAnimationListener(new SimpleAnimateListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    showSelectedBtns(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    showSelectedBtns(false);
                }
            });
            searchView.clearAnimation();
            searchView.startAnimation(anim);
        } else {
            showSelectedBtns(false);
        }
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs. searchView was deselected above, so this holds
                // when a variant is kept or the field was selected again during the wait.
                if (isSelected()) {
                    searchView.setText("");
                }
            }
        }, SEARCH_ERASE_DELAY_MILLIS);
    }

    protected void showSelectedBtns(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        menuMapBtn.setVisibility(visibility);
        mapToListContainer.setVisibility(visibility);
    }

    protected void showToolBarViews(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        backgroundImage.setVisibility(visibility);
        menuBtn.setVisibility(visibility);
        logo.setVisibility(visibility);
    }

    /**
     * Routes taps: the map/list toggle, the info icon, the filter button, and the guide close and
     * next buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == mapToListContainer) {
            // Selected means the list was hidden and is about to show. showGuide2WithDelay waits
            // while this flag is set.
            v.setSelected(!listContainer.isShown());
            toggleFragments();
        } else if (v == searchView.getRightImage()) {
            if (!isClicked && link != null) {
                openInfoWindow();
            }
        } else if (v == filter) {
            if (!isClicked) {
                openFilter();
                isClicked = true;
            }
            // Any tap on the filter marks STEP_3 as seen, even if the filter screen was not
            // opened again.
            removeAllCallbacksAndSelectStep(ISettingsManager.STEP_3);
        } else if (v.getId() == helpCloseBtn.getId() || v.getId() == next.getId()) {
            // The furthest seen step is checked first. STEP_3 hides the filter pointer, STEP_2
            // hides the pin pointer and schedules guide 3, and STEP_1 only hides guide 1.
            if (settings.isUserSawGuide(ISettingsManager.STEP_3)) {
                hideOrShowGuide2(View.GONE, true, false);
            } else if (settings.isUserSawGuide(ISettingsManager.STEP_2)) {
                hideOrShowGuide2(View.GONE, false, true);
                showGuide3WithDelay();
            } else if (settings.isUserSawGuide(ISettingsManager.STEP_1)) {
                hideOrShowGuide(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the link only if some activity can handle the intent; isClicked is set only when one
     * was started.
     */
    private void openInfoWindow() {
        Intent intent = IntentUtils.openLink(link);
        if (IntentUtils.isIntentAvailable(getActivity(), intent)) {
            startActivity(intent);
            isClicked = true;
        }
    }

    /**
     * Passes the drug id, the drug's short name looked up in the current search, and the full
     * label from text_name. The result comes back in onActivityResult under
     * FilterFragment.REQUEST_CODE.
     */
    private void openFilter() {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("drug_id", mDrugId);
        intent.putExtra("TITLE", GeoApplication.getMainController().getDrugInfoController().getDrugFromCurrentSearch(mDrugId).getmName());
        intent.putExtra("FULL_TITLE", ((TextView) getView().findViewById(R.id.text_name)).getText().toString());
        startActivityForResult(intent, FilterFragment.REQUEST_CODE);
    }

    /**
     * The flip direction depends on which side is visible, so the list comes in from one side and
     * leaves toward the other.
     */
    private void toggleFragments() {
        if (!listContainer.isShown()) {
            AnimationFactory
                    .flipTransition((ViewAnimator) rootFragmentContainer, AnimationFactory.FlipDirection.RIGHT_LEFT, 300L);
        } else {
            AnimationFactory
                    .flipTransition((ViewAnimator) rootFragmentContainer, AnimationFactory.FlipDirection.LEFT_RIGHT, 300L);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        searchView.hideProgress();
        // Takes the same path as a banner or filter-ad variant, then logs the chosen name.
        setSearchVariant(adapter.getItem(position));
        Bundle itemInfo = new Bundle();
        itemInfo.putString("item_name", adapter.getItem(position).getName());
        AnalyticsHelper.sendAnalytics("drug_chosen", itemInfo);
    }

    /**
     * The selected look of the field, or a kept variant, each count as a selection.
     */
    public boolean isSelected() {
        return searchView.isSelected() || selectedItem != null;
    }

    /**
     * Full selection request for selectedItem. It cancels guide timers, shows the progress overlay
     * and stops store loads. It then looks up the variant's drugs and, in parallel, its banner
     * URL.
     */
    private void sendRequest() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        initProgress();
        GeoApplication.getMainController().getStoreController().stopLoadingStores();
        GeoApplication.getMainController().getDrugInfoController().getDrugsByDrugId(selectedItem.getId(), new IMedicineInfoController.OnDrugsByUIDListener() {
            @Override
            public void onSuccess(List<Drug> serverDrugList) {
                if (!isAlreadyAnimatedToMyLocation) {
                    mapFragment.animateToMyLocation();
                    isAlreadyAnimatedToMyLocation = true;
                }
                Drug mostSaleDrug = null;
                // Keeps the highest sale value. With sales 5, 12, 12 the first 12 wins, because
                // only a strictly larger value replaces it.
                for (Drug drug : serverDrugList) {
                    if (mostSaleDrug == null || mostSaleDrug.getmSale() < drug.getmSale()) {
                        mostSaleDrug = drug;
                    }
                }
                // An empty list has no drug to show stores for; the progress overlay goes.
                if (mostSaleDrug == null) {
                    progress.setVisibility(View.GONE);
                    return;
                }
                // The static search state changes only once a drug was found, so a failed lookup
                // keeps the previous drug.
                mSearchText = selectedItem.getName();
                mDrugId = mostSaleDrug.getmId();
                sendDrugInfoRequest(mDrugId);
                sendStoreRequest(mostSaleDrug.getmId());
            }

            @Override
            public void onFailure(int code) {
                if (code == 1) {
                    cldNoInternet = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                    cldNoInternet.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] values, String value) {
                            switch (position) {
                                case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                    // The retry repeats the whole selection request for the same
                                    // selectedItem.
                                    sendRequest();
                                    break;
                                default:
                                    break;
                            }
                            cldNoInternet.dismiss();
                        }
                    });
                    if (isActive()) { // check if user on this screen
                        cldNoInternet.show();
                    }
                } else if (code == 3) {
                    slowInternetDialog = ErrorDialogGenerator.getSlowInternetDialog(getActivity());
                    slowInternetDialog.setListClickListener(new CustomListDialog.ListClickListener() {
                        @Override
                        public void onListItemSelected(int position, String[] values, String value) {
                            switch (position) {
                                case ErrorDialogGenerator.SLOW_INTERNET_RETRY_BUTTON_CODE:
                                    sendRequest();
                                    break;
                                default:
                                    break;
                            }
                            slowInternetDialog.dismiss();
                        }
                    });
                    if (isActive()) { // check if user on this screen
                        slowInternetDialog.show();
                    }
                }
            }
        });

        // Runs alongside the drug lookup. The URL is kept in mAdPath so onResume can load it
        // again; a failure leaves the banner as it is.
        GeoApplication.getMainController().getAdController().getBannerUrl(selectedItem.getAdPath(), new IAdvertisementController.BannerUrlListener() {

            @Override
            public void onSuccess(final String url) {
                mAdPath = url;
                banner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        banner.setVisibility(View.VISIBLE);
                        banner.loadUrl(mAdPath);
                    }
                }, BANNER_DELAY_MILLIS);
            }

            @Override
            public void onFailure(int error) {
            }
        });
    }

    /**
     * Fetches the info link for the given drug. Success stores it and shows the info icon when it
     * is non-empty; failure clears link and hides the icon.
     */
    private void sendDrugInfoRequest(String mDrugId) {
        GeoApplication.getMainController().getDrugInfoController().getDrugInfoById(mDrugId, new IMedicineInfoController.OnDrugInfoListener() {
            @Override
            public void onSuccess(DrugInfoResponse response) {
                link = response.getLink();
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
     * Starts a store load for drugId. It resets mFirstLoad, registers a new progress listener,
     * clears both children's markers and lets the map center on the first stores. It then
     * schedules guide 2, or guide 3 once STEP_2 is seen. Finally it shows the filter panel and
     * writes the label.
     */
    private void sendStoreRequest(String drugId) {
        mFirstLoad = true;
        initProgress();
        mapFragment.clearMarkers();
        listFragment.clearMarkers();
        mapFragment.animateToFirstStoresWhenLoaded();

        GeoApplication.getMainController().getStoreController().getStores(drugId);

        final boolean needShowGuide2 = !settings.isUserSawGuide(ISettingsManager.STEP_2);
        final boolean needShowGuide3 = !settings.isUserSawGuide(ISettingsManager.STEP_3);

        final ViewGroup vg = (ViewGroup) getView().findViewById(R.id.drug_name_filter_panel);
        // Guide 2 takes priority. Guide 3 is scheduled here only once STEP_2 is marked as seen.
        if (needShowGuide2) {
            showGuide2WithDelay();
        } else if (needShowGuide3) {
            showGuide3WithDelay();
        }
        vg.setVisibility(View.VISIBLE);
        setCurrentInfoName();
    }

    /**
     * Cancels all other guide timers, then waits 20 s. If STEP_3 is still unseen, a focused field
     * postpones it by another 20 s; otherwise the filter pointer appears.
     */
    private void showGuide3WithDelay() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        guideDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!settings.isUserSawGuide(ISettingsManager.STEP_3)) {
                    if (editText.isFocused()) {
                        showGuide3WithDelay();
                    } else {
                        showGuideStep3();
                    }
                }
            }

        }, GUIDE_STEP_3_DELAY_MILLIS);
    }

    /**
     * Same pattern as guide 3 with 15 s. It is postponed while the field is focused or the list
     * side is showing.
     */
    private void showGuide2WithDelay() {
        guideDelayHandler.removeCallbacksAndMessages(null);
        guideDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!settings.isUserSawGuide(ISettingsManager.STEP_2)) {
                    if (editText.isFocused() || mapToListContainer.isSelected()) {
                        showGuide2WithDelay();
                    } else {
                        showGuideStep2();
                    }
                }
            }
        }, GUIDE_2_ARISE_DELAY_MILLIS);
    }

    private void setCurrentInfoName() {
        IMedicineInfoController controller = GeoApplication.getMainController().getDrugInfoController();
        ((TextView) getView().findViewById(R.id.text_name)).setText(selectedItem + ", " + controller.generateFilterName(controller.getFilterForCurrentDrug(), mDrugId));
        mapFragment.setSelectedDrug(mDrugId);
        mapFragment.setFullFilterName(((TextView) getView().findViewById(R.id.text_name)).getText().toString());
        listFragment.setFullFilterName(((TextView) getView().findViewById(R.id.text_name)).getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK brings a new drug id, so stores and info are loaded again for it. RESULT_AD
        // builds a variant from the extras and runs it through the same selection path as a
        // dropdown pick.
        if (requestCode == FilterFragment.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                GeoApplication.getMainController().getStoreController().stopLoadingStores();
                mapFragment.clearMarkers();
                mDrugId = data.getExtras().getString("drug_id");
                sendStoreRequest(mDrugId);
                // Cleared until the new drug's info arrives, so the info icon does not open the
                // earlier drug's link.
                link = null;
                sendDrugInfoRequest(mDrugId);
                initProgress();
            } else if (resultCode == FilterActivity.RESULT_AD) {
                AutoCompleteVariant acv = new AutoCompleteVariant();
                acv.setId(data.getExtras().getString("AD_ID"));
                acv.setName(data.getExtras().getString("AD_NAME"));
                acv.setAdPath(data.getExtras().getString("AD_PATH"));
                setSearchVariant(acv);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedItem is written here and read back in handleOnCreateView only when a drug id was
        // already set.
        outState.putParcelable(KEY_SELECTED_ITEM, selectedItem);
    }

    /**
     * Also hides the progress overlay, since nothing will load while the no-internet view is up.
     */
    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Acts only when the network controller reports online. With a kept variant the full selection
     * request runs again; otherwise the map moves to the user's location if it never has.
     */
    @Override
    public void onRetry(View v) {
        if (GeoApplication.getMainController().getNetworkController().isOnline()) {
            menuBtn.setVisibility(View.VISIBLE);
            hideEmptyView();
            if (isSelected() && selectedItem != null) { // just with response
                sendRequest();
            } else if (!isAlreadyAnimatedToMyLocation) {
                mapFragment.animateToMyLocation();
            }
        }
    }

    @Override
    public void onLocationChange(Location currentStoredPinLocation, boolean shouldStoreMapPlacement) {
        super.onLocationChange(currentStoredPinLocation, shouldStoreMapPlacement);
        if (shouldStoreMapPlacement && lastKnownLocation != null && currentStoredPinLocation != null && lastKnownLocation.distanceTo(currentStoredPinLocation) > THRESHOLD_DISTANCE_TO_RELOAD) {
            if (mDrugId != null) {
                mapFragment.clearMarkers();
                listFragment.clearMarkers();
                sendStoreRequest(mDrugId);
            }
        }
        // Updated on every call, including ones that do not store the placement.
        lastKnownLocation = currentStoredPinLocation;
    }

    @Override
    public void onResume() {
        super.onResume();
        GeoApplication.getMainController().getLocationController().addLocationListener(this);
        if (mAdPath != null) {
            banner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.setVisibility(View.VISIBLE);
                    banner.loadUrl(mAdPath);
                }
            }, BANNER_DELAY_MILLIS);
        }
        isClicked = false;
        if (isSelected()) {
            final boolean step2 = settings.isUserSawGuide(ISettingsManager.STEP_2);
            if (!step2) {
                showGuide2WithDelay();
            } else {
                final boolean step3 = settings.isUserSawGuide(ISettingsManager.STEP_3);
                if (!step3) {
                    showGuide3WithDelay();
                }
            }
        } else {
            final boolean isSeenAlreadyGuide1 = settings.isUserSawGuide(ISettingsManager.STEP_1);
            if (!isSeenAlreadyGuide1) {
                showGuide1WithDelay();
            }
        }
        // Runs only while the intro has not run in this process yet. It also marks the intro as done.
        if (!alreadyAnimated) {
            startAnimationSet();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the location listener and cancels guide timers; onResume schedules them
        // again.
        GeoApplication.getMainController().getLocationController().removeLocationListener(this);
        guideDelayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Single entry for a chosen variant from the dropdown, the banner or a filter ad. It fills the
     * field, keeps the variant, drops focus and the keyboard, clears the old link and label, and
     * starts the full request.
     */
    private void setSearchVariant(AutoCompleteVariant autoCompleteVariant) {
        editText.setText(autoCompleteVariant.getName());
        mSearchText = editText.getText().toString();
        // Set before clearFocus, so onFocusChange sees a selection and applies the selected look
        // rather than extending the toolbar.
        selectedItem = autoCompleteVariant;
        searchView.clearFocus();
        SystemUtils.hideKeyBoard(getActivity());
        searchView.setRightOnClickListner(this);
        link = null;
        clearCurrentInfoName();
        sendRequest();
    }

    private void clearCurrentInfoName() {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.text_name)).setText("");
        }
    }

    /**
     * Shows the overlay and replaces the store listener. Success counts only for the current
     * mDrugId: the overlay hides 3 s later, and a non-empty list clears mFirstLoad. Failure hides
     * the overlay at once, and dialogs appear only while mFirstLoad is set.
     */
    private void initProgress() {
        progress.setVisibility(View.VISIBLE);
        // One listener at a time: the one of an earlier call goes, and onDestroyView removes the last.
        GeoApplication.getMainController().getStoreController().removeStoreListener(progressListener);
        GeoApplication.getMainController().getStoreController().addStoreListener(progressListener = new IStoreController.OnDrugStoresWereLoadedListener() {
            @Override
            public void onSuccess(final String loadedDrugId, List<DrugStoreMarker> serverStoreList) {
                // A response for another drug, such as one still in flight after the filter
                // changed the id, is ignored and the overlay stays.
                if (mDrugId != null && loadedDrugId != null && loadedDrugId.equals(mDrugId)) {
                    if (serverStoreList.size() > 0) {
                        mFirstLoad = false;
                    }
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    }, PROGRESS_VISIBILITY_DELAY_MILLIS);
                }
            }

            @Override
            public void onFailure(int code) {
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
                // After a non-empty list arrives, later failures from the same load only hide the
                // overlay.
                if (mFirstLoad && getActivity() != null) {
                    if (code == IStoreController.NO_INTERNET) {
                        cldNoInternet = ErrorDialogGenerator.getNoInternetDialog(getActivity());
                        cldNoInternet.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] values, String value) {
                                switch (position) {
                                    case ErrorDialogGenerator.NO_INTERNET_RETRY_BUTTON_CODE:
                                        // The retry runs the full selection request for
                                        // selectedItem, not only the store load.
                                        sendRequest();
                                        break;
                                    default:
                                        break;
                                }
                                cldNoInternet.dismiss();
                            }
                        });
                        if (isActive()) { // check if user on this screen
                            cldNoInternet.show();
                        }
                    } else if (code == IStoreController.REQUEST_TIMEOUT) {
                        slowInternetDialog = ErrorDialogGenerator.getSlowInternetDialog(getActivity());
                        slowInternetDialog.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] values, String value) {
                                switch (position) {
                                    case ErrorDialogGenerator.SLOW_INTERNET_RETRY_BUTTON_CODE:
                                        sendRequest();
                                        break;
                                    default:
                                        break;
                                }
                                slowInternetDialog.dismiss();
                            }
                        });
                        if (isActive()) { // check if user on this screen
                            slowInternetDialog.show();
                        }
                    } else if (code == 2) {
                        final CustomListDialog cld = ErrorDialogGenerator.getNoResultsDialog(getActivity());
                        cld.setListClickListener(new CustomListDialog.ListClickListener() {
                            @Override
                            public void onListItemSelected(int position, String[] values, String value) {
                                cld.dismiss();
                            }
                        });
                        if (isActive()) { // check if user on this screen
                            cld.show();
                        }
                    }
                }
            }
        });
    }

    public boolean isMedicineSelected() {
        return mDrugId != null;
    }

    @Override
    public void onKeyClosePressed() {
        // Below the threshold no lookup was sent, so a dialog is shown. It is built once and
        // reused, and it is not shown again while already visible.
        if (editText.getText().length() < editText.getThreshold()) {
            if (dialog == null) {
                dialog = new CustomDialog.Builder(getActivity(), getString(R.string.less_than_4_chars), getString(R.string.ok))
                        .titleTextSize(16)
                        .build();
            }
            if (!dialog.isShowing() && getActivity() != null) {
                dialog.show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Pending guide runnables and the progress listener reference views, so they are removed
        // before the view is destroyed.
        guideDelayHandler.removeCallbacksAndMessages(null);
        GeoApplication.getMainController().getStoreController().removeStoreListener(progressListener);
        super.onDestroyView();
    }
}
