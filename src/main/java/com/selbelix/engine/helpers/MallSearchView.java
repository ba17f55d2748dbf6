/*
 * Provides a mall screen that searches for apps, lists the hits and takes the chosen app through a
 * loading screen until its configuration is ready. Typed text goes through search() to MallManager
 * with this view as listener, and onSearchResults flattens the sections into items for
 * ResultAdapter. A row tap or the Done key calls openApp, which shows the loading screen, requests
 * the icon and asks for the app details. onAppDetailsLoaded then fetches the screenshot and starts
 * AppConfig.loadApp, and config-update broadcasts drive the progress bar until onUpdateComplete
 * reveals the screenshot or reports an error. startSearch skips the list and opens the first hit.
 */
package com.selbelix.engine.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbelix.engine.BaseRootActivity;
import com.selbelix.engine.ModuleController;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.MallManager;
import com.selbelix.engine.managers.MetricsTracker;
import com.selbelix.engine.modules.root.SideMenuTabBarController;
import com.selbelix.engine.graphics.ColorUtils;
import com.selbelix.engine.fonts.FontManager;
import com.wix.touch.visualizer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both MallManager listener interfaces so that search() and openApp() can pass this
 * view itself as the callback for search results and app details.
 */
public class MallSearchView extends RelativeLayout implements MallManager.DetailsListener, MallManager.SearchListener {

    //Main layout views
    private RecyclerView resultList;
    EditText searchEditText;
    TextView noResultsLabel;
    RelativeLayout resultContainer;
    RelativeLayout loadingContainer;
    private RelativeLayout searchContainer;
    RelativeLayout editTextContainer;
    /**
     * Screenshot of the selected app once it has loaded, null before then or after a failed load;
     * onUpdateComplete passes it to MallManager.setCurrentApp and samples its top-left pixel for
     * the status bar.
     */
    Bitmap screenshotBitmap;
    /**
     * Icon of the selected app, set by the callback in bindAppPreview and handed to
     * MallManager.setCurrentApp together with the screenshot.
     */
    Bitmap appIconBitmap;
    View screenshotOverlay;
    RelativeLayout screenshotContainer;
    private RelativeLayout searchToolBar;
    private TextView shoppingLabel;
    TextView loadingLabel;
    SearchIconDrawable searchIconDrawable;
    ImageView screenshotImage;
    private ProgressBar loadingProgress;
    ImageView loadingAppIcon;
    private TextView loadingAppTitle;
    private ImageView loadingCubes;
    private View searchLine;
    private View editTextBackground;
    /**
     * True after hideSearchInput or showResults and false after showSearchInput; the search button
     * reads it to choose which of the two transitions to run.
     */
    boolean resultsVisible;
    ImageView searchButtonImage;
    /**
     * Source string passed to trackAppSelected; startSearch takes it from its caller and
     * onSearchResults overwrites it with "Search-".
     */
    private String searchSource;

    //Search logic
    private String query = "";
    /**
     * Flat list that ResultAdapter reads by position, holding section header items and app items
     * in display order.
     */
    List<SearchItem> items;
    private ResultAdapter adapter;
    private LinearLayoutManager layoutManager;

    //State
    MallManager.App selectedApp;
    /**
     * Details for the selected app, stored by onAppDetailsLoaded and read again in
     * onUpdateComplete.
     */
    MallManager.AppDetails appDetails;
    /**
     * Receives the open, close and app-loading events; it is set through setCompletionHandler.
     */
    CompletionListener completionHandler;

    //Update broadcasts
    private BroadcastReceiver searchReceiver;

    //Interfaces
    public interface CompletionListener
    {
        /**
         * Called by openApp with the app id when the chosen app is already installed, in place of
         * loading it.
         */
        public void onLoadError(String appId);
        /**
         * Called by openApp just before the loading screen starts for a new app.
         */
        public void onAppOpening();
        /**
         * Called by onUpdateComplete once the configuration has loaded and the screenshot reveal
         * begins.
         */
        public void onAppShown();
        public void onDismissed();
        /**
         * Called when the search button switches from the result list back to the search input.
         */
        public void onOpen();
        /**
         * Called when the search button collapses the input to show results, and by startSearch
         * when its search fails.
         */
        public void onClose();
    }

    /**
     * Each constructor defers to initViews, so the children are built the same way whether the
     * view is created in code or inflated from XML.
     */
    public MallSearchView(Context context)
    {
        super(context);
        initViews();
    }

    public MallSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public MallSearchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Builds and wires the view tree. It must finish before any other method runs, because they
     * all dereference the views looked up here.
     */
    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a null parent the layout_ attributes on the root of mall_welcome are not applied;
        // addView then gives the root this layout's default layout params.
        View mainView = inflater.inflate(R.layout.mall_welcome, null);

        addView(mainView);

        // These lookups search the subtree that was just added, so they have to come after
        // addView.
        resultList = (RecyclerView) findViewById(R.id.searchResultList);
        searchEditText = (EditText)findViewById(R.id.editTextSearch);
        noResultsLabel = (TextView)findViewById(R.id.lblNoResults);
        resultContainer = (RelativeLayout)findViewById(R.id.resultContainer);
        loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);
        searchContainer = (RelativeLayout)findViewById(R.id.searchContainer);
        loadingAppIcon = (ImageView)findViewById(R.id.imgLoadingAppIcon);
        loadingAppTitle = (TextView)findViewById(R.id.lblLoadingAppTitle);
        screenshotImage = (ImageView)findViewById(R.id.imgScreenshot);
        loadingProgress = (ProgressBar)findViewById(R.id.loadingProgessBar);
        editTextContainer = (RelativeLayout)findViewById(R.id.editTextContainer);
        searchToolBar = (RelativeLayout)findViewById(R.id.searchWelcomeToolBar);
        shoppingLabel = (TextView)findViewById(R.id.lblShopping);
        loadingCubes = (ImageView)findViewById(R.id.imgLoadingCubes);
        screenshotContainer = (RelativeLayout) findViewById(R.id.screenshotContainer);
        screenshotOverlay = findViewById(R.id.screenshotOverlay);
        editTextBackground = findViewById(R.id.editTextBg);
        searchLine = findViewById(R.id.mallSearchLine);
        searchButtonImage = (ImageView)findViewById(R.id.imgMallSearch);
        loadingLabel = (TextView)findViewById(R.id.lblLoading);

        searchIconDrawable = new SearchIconDrawable(getContext());
        // The icon and the text start grey; startSearch switches both to white for its direct-open
        // path.
        searchIconDrawable.setColor(0xFFA3A3A3);

        searchEditText.setTextColor(0xFFA3A3A3);
        searchEditText.setHintTextColor(0xFFA3A3A3);
        searchButtonImage.setBackgroundDrawable(searchIconDrawable);

        // Posted so it runs after the first layout pass, when getWidth and getHeight return
        // measured sizes rather than 0. The bounds are 1.25 times this view's size, so a 400 by
        // 300 view gives 0,0,500,375.
        post(new Runnable() {
            @Override
            public void run() {
                int width = getWidth();
                int height = getHeight();

                float widthF = width * 1.25f;
                float heightF = height * 1.25f;

                if (searchIconDrawable != null)
                {
                    searchIconDrawable.setBounds(0, 0, (int)widthF, (int)heightF);
                }
            }
        });

        // Window.setStatusBarColor exists only from API 21. The current activity is dereferenced
        // without a check, so one must be set when the view is built.
        if (Build.VERSION.SDK_INT >= 21)
        {
            BaseRootActivity activity = AppDelegate.getInstance().getCurrentActivity();
            Window window = activity.getWindow();
            window.setStatusBarColor(ColorUtils.scaleColor(getResources().getColor(R.color.mall_toolbar_color), 0.75f));
        }

        //Initialize Adapter and ListView
        layoutManager = new LinearLayoutManager(getContext());
        // The adapter reads the outer items field at bind time rather than taking a list, so
        // creating items on the next line still happens before any row is bound.
        adapter = new ResultAdapter();
        items = new ArrayList<SearchItem>();

        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(adapter);

        setListeners();

        // Leaves the field unfocused when the view is first built.
        searchEditText.clearFocus();
    }

    /**
     * Showing restarts the fade from alpha 0. setListener(null) comes first: it drops the listener
     * left by an earlier fade-out, because ViewPropertyAnimator keeps the last listener for later
     * animations on the same view and the new fade cancels a running fade-out through it.
     */
    final void setNoResultsVisible(boolean visible)
    {
        if (visible)
        {
            noResultsLabel.setVisibility(View.VISIBLE);
            noResultsLabel.setAlpha(0.0f);
            noResultsLabel.animate().setListener(null).alpha(1.0f).setDuration(500).setInterpolator(AnimationHelper.decelerator);
        }
        else
        {
           noResultsLabel.animate().alpha(0.0f).setDuration(500).setInterpolator(AnimationHelper.decelerator).setListener(AnimationHelper.listenerForView(noResultsLabel));
        }
    }

    private void setListeners()
    {
        // Only afterTextChanged acts; the other two callbacks exist only because TextWatcher
        // requires them.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that equals the last query, for example after a span change or after
                // setting the same string again, returns before any request is made.
                if (s.toString().equals(query))
                {
                    return;
                }

                query = s.toString();

                // Empty text clears the list without a request. Because query is already "" at
                // this point, a late response for the previous text fails the check in
                // onSearchResults and cannot fill the list again.
                if (TextUtils.isEmpty(query))
                {
                    setNoResultsVisible(false);
                    items.clear();
                    adapter.notifyDataSetChanged();

                    return;
                }

                search(query);
            }
        });

        // Toggles on resultsVisible: from the result state it brings back the input and reports
        // onOpen, otherwise it hides the keyboard, shows the results and reports onClose.
        searchButtonImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultsVisible)
                {
                    showSearchInput();

                    if (completionHandler != null)
                    {
                        completionHandler.onOpen();
                    }
                }
                else
                {
                    ModuleController.hideKeyboard(searchEditText);
                    hideSearchInput();

                    if (completionHandler != null)
                    {
                        completionHandler.onClose();
                    }
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the field gains focus, a label that has faded fully out is removed from
                // layout so it no longer takes up space.
                if (hasFocus && noResultsLabel.getAlpha() == 0.0f)
                {
                    noResultsLabel.setVisibility(View.GONE);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done opens the first item only when it is an app. With two or more sections,
                // item 0 is a header whose getApp() is null, so Done does nothing; with one
                // section, it opens the first app. Returning false leaves other actions to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && items.size() > 0 && items.get(0).getApp() != null)
                {
                    openApp(items.get(0).getApp());
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Returns to input mode. The toolbar and the search line slide back to 0, while the result
     * container slides down by the 56dp toolbar height (112px at density 2.0) and fades out. The
     * icon's drawable level, on the standard 0 to 10000 scale, runs from 5000 down to 0; this view
     * uses 0 for input, 5000 for results and 10000 for loading.
     */
    final void showSearchInput()
    {
        resultsVisible = false;
        int searchToolBarHeightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        searchToolBar.animate().translationY(0f).setDuration(500).setInterpolator(AnimationHelper.decelerator);
        resultContainer.animate().translationY(searchToolBarHeightPx).alpha(0.0f).setDuration(500).setInterpolator(AnimationHelper.decelerator).setListener(AnimationHelper.listenerForView(resultContainer));

        // Animates the search icon drawable's level
        ValueAnimator listAnimator = ValueAnimator.ofInt(5000, 0);
        listAnimator.setDuration(500);
        listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                searchIconDrawable.setLevel((Integer)valueAnimator.getAnimatedValue());
            }
        });

        listAnimator.setInterpolator(AnimationHelper.decelerator);
        listAnimator.start();

        searchLine.animate().translationY(0f).setDuration(500).setInterpolator(AnimationHelper.decelerator);
        editTextBackground.setVisibility(View.VISIBLE);
        editTextBackground.setAlpha(0.0f);
        // setListener(null) drops the listener left by the fade-out in hideSearchInput before the
        // background fades back in.
        editTextBackground.animate().setListener(null).alpha(1.0f).setDuration(500);

        ModuleController.hideKeyboard(searchEditText);
        // Requests focus for the label, which takes focus away from the edit text when the label
        // is focusable.
        shoppingLabel.requestFocus();
    }

    /**
     * Mirrors showSearchInput with a negative offset. The toolbar and the search line slide up out
     * of view, while the result container starts the same distance below, transparent, and rises
     * to 0. At density 3.0 the toolbar moves to -168px and the container starts at +168px.
     */
    final void hideSearchInput()
    {
        resultsVisible = true;
        int searchToolBarHeightPixels = -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        searchToolBar.animate().translationY(searchToolBarHeightPixels).setDuration(500).setInterpolator(AnimationHelper.decelerator);
        searchLine.animate().translationY(searchToolBarHeightPixels).setDuration(500).setInterpolator(AnimationHelper.decelerator);
        editTextBackground.animate().alpha(0.0f).setDuration(500).setListener(AnimationHelper.listenerForView(editTextBackground));

        ValueAnimator listAnimator = ValueAnimator.ofInt(0, 5000);
        listAnimator.setDuration(500);
        listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                searchIconDrawable.setLevel((Integer)valueAnimator.getAnimatedValue());
            }
        });

        listAnimator.setInterpolator(AnimationHelper.decelerator);
        listAnimator.start();

        resultContainer.setVisibility(View.VISIBLE);
        resultContainer.setAlpha(0.0f);
        resultContainer.setTranslationY(-searchToolBarHeightPixels);
        // Clearing the listener keeps the hide listener from showSearchInput's fade-out from
        // running again when this fade-in ends.
        resultContainer.animate().setListener(null).alpha(1.0f).translationY(0f).setDuration(500).setInterpolator(AnimationHelper.decelerator);
    }

    /**
     * Called from bindAppPreview for each app being opened, and routes the three update actions to
     * onUpdateStart, onUpdateComplete and onUpdateProgress. A receiver from an earlier open is
     * unregistered first, so at most one is registered at a time.
     */
    private void registerUpdateReceiver()
    {
        if (searchReceiver != null)
        {
            unregisterUpdateReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selbelix.confUpdateStart");
        filter.addAction("com.selbelix.confUpdateComplete");
        filter.addAction("com.selbelix.confUpdateProgress");

        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.selbelix.confUpdateStart"))
                {
                    onUpdateStart(intent);
                }
                else if (action.equals("com.selbelix.confUpdateComplete"))
                {
                    onUpdateComplete(intent);
                }
                else if (action.equals("com.selbelix.confUpdateProgress"))
                {
                    onUpdateProgress(intent);
                }
            }
        };

        getContext().registerReceiver(searchReceiver, filter);
    }

    /**
     * Does nothing when no receiver is registered, and nulls the field, so a second call does not
     * unregister twice.
     */
    public void unregisterUpdateReceiver()
    {
        if (searchReceiver != null)
        {
            getContext().unregisterReceiver(searchReceiver);
            searchReceiver = null;
        }
    }

    /**
     * Swaps the search UI for the loading screen: the search container and field fade out and the
     * loading container fades in. The shopping label moves down until its top sits 8dp below the
     * search container's top; with a container top of 400px, a label top of 100px and density 2.0,
     * it moves 400 - 100 + 16 = 316px.
     */
    private void showLoadingAnimation()
    {
        ModuleController.hideKeyboard(searchEditText);

        searchContainer.animate().alpha(0.0f).setDuration(500).setListener(AnimationHelper.listenerForView(searchContainer));
        searchEditText.animate().alpha(0.0f).setDuration(500).setListener(AnimationHelper.listenerForView(searchEditText));

        loadingContainer.setVisibility(View.VISIBLE);
        loadingContainer.setAlpha(0.0f);
        loadingContainer.animate().setListener(null).alpha(1.0f).setDuration(500);

        loadingCubes.clearAnimation();

        int shoppingLabelOffset = searchContainer.getTop() - shoppingLabel.getTop() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        shoppingLabel.animate().translationY(shoppingLabelOffset).setDuration(500);

        // The cubes start 240dp down and drift up to 160dp over 30 seconds, so they keep moving
        // through a long load.
        int fromCubeY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        int toCubeY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());

        loadingCubes.setTranslationY(fromCubeY);
        loadingCubes.animate().translationY(toCubeY).setInterpolator(AnimationHelper.decelerator).setDuration(30000);

        // Raises the icon level from the result value 5000 to the loading value 10000.
        ValueAnimator animator = ValueAnimator.ofInt(5000, 10000);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                searchIconDrawable.setLevel((Integer)valueAnimator.getAnimatedValue());
            }
        });
        animator.setInterpolator(AnimationHelper.decelerator);
        animator.start();

        // Pulses the loading label. REVERSE with INFINITE repeats goes from 1.0 to 0.55 and back,
        // one second each way, with no end count of its own.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.55f);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                loadingLabel.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });

        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.setDuration(1000);
        alphaAnimator.start();
    }

    /**
     * Reverses showLoadingAnimation. The search views are made visible at alpha 0 first, so their
     * fade-in starts from transparent however the earlier fade-out ended.
     */
    private void hideLoadingAnimation()
    {
        searchContainer.setVisibility(View.VISIBLE);
        searchEditText.setVisibility(View.VISIBLE);
        searchContainer.setAlpha(0.0f);
        searchEditText.setAlpha(0.0f);

        searchContainer.animate().setListener(null).alpha(1.0f).setDuration(500);
        searchEditText.animate().setListener(null).alpha(1.0f).setDuration(500);

        loadingContainer.animate().alpha(0.0f).setDuration(500).setListener(AnimationHelper.listenerForView(loadingContainer));

        shoppingLabel.animate().translationY(0).setDuration(500);

        // Takes the icon level back from the loading value 10000 to the result value 5000.
        ValueAnimator animator = ValueAnimator.ofInt(10000, 5000);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                searchIconDrawable.setLevel((Integer)valueAnimator.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Leaves the loading label fully opaque for the next loading screen.
                loadingLabel.clearAnimation();
                loadingLabel.setAlpha(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setInterpolator(AnimationHelper.decelerator);
        animator.start();
    }

    /**
     * Prepares the loading screen for selectedApp, which must already be set because it is
     * dereferenced at once. Old images and bitmaps are cleared first so the previous app's artwork
     * never shows. The icon request passes selectedApp as its identifier, and the callbacks apply
     * the result only while that same object is still selected. The update receiver is registered
     * last, so update broadcasts reach the progress bar.
     */
    final void bindAppPreview()
    {
        loadingProgress.setProgress(0);
        loadingAppTitle.setText(selectedApp.getName());
        loadingAppIcon.setImageBitmap(null);
        screenshotImage.setImageBitmap(null);

        screenshotBitmap = null;
        appIconBitmap = null;

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        AssetLoader.getInstance().requestImage(selectedApp.getIconUrl(), new AssetLoader.ImageAssetLoaderDelegate() {
            @Override
            public void onImageLoaded(AssetLoader loader, Bitmap image, Object identifier) {
                MallManager.App app = (MallManager.App) identifier;

                if (app == selectedApp)
                {
                    appIconBitmap = image;
                    loadingAppIcon.setImageBitmap(image);
                }

            }

            @Override
            public void onImageFailed(AssetLoader loader, int statusCode, Object identifier) {
                MallManager.App app = (MallManager.App) identifier;

                if (app == selectedApp)
                {
                    appIconBitmap = null;
                    loadingAppIcon.setImageBitmap(null);
                }
            }
        }, selectedApp, width, height);

        registerUpdateReceiver();
    }

    /**
     * Runs once appDetails is set and ignores details for an app other than the selected one. It
     * requests the screenshot with the same identity check as the icon, switches AppConfig to the
     * selected app and records the selection.
     */
    final void onDetailsLoaded()
    {
        if (appDetails.getAppId().equals(selectedApp.getId()) == false)
        {
            return;
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        AssetLoader.getInstance().requestImage(appDetails.getScreenshotUrl(), new AssetLoader.ImageAssetLoaderDelegate() {
            @Override
            public void onImageLoaded(AssetLoader loader, Bitmap image, Object identifier) {
                MallManager.App app = (MallManager.App) identifier;

                if (app == selectedApp)
                {
                    screenshotBitmap = image;
                    screenshotImage.setImageBitmap(image);
                }

            }

            @Override
            public void onImageFailed(AssetLoader loader, int statusCode, Object identifier) {
                MallManager.App app = (MallManager.App) identifier;

                if (app == selectedApp)
                {
                    screenshotBitmap = null;
                    screenshotImage.setImageBitmap(null);
                }
            }
        }, selectedApp, width, height);

        //Load the AppConfig
        if (TextUtils.isEmpty(AppConfig.getInstance().getAppId()) == false)
        {
            // Clears only when a configuration is already loaded, meaning its app id is non-empty,
            // before the selected app is loaded.
            AppConfig.getInstance().clear();
        }

        AppConfig.getInstance().loadApp(selectedApp.getId());

        String source = searchSource;
        // Sources from a typed search carry the app key, so "Search-" with a key "shop" becomes
        // "Search-shop"; any other source is sent unchanged.
        if (source.contains("Search"))
        {
            source += selectedApp.getKey();
        }
        MetricsTracker.getInstance().trackAppSelected(selectedApp.getId(), source);

        BaseRootActivity activity = AppDelegate.getInstance().getCurrentActivity();

        // Sets the tab bar controller's update delay to 1500 while the app loads; closeSearch and
        // the failure branch of onUpdateComplete set it back to 0.
        if (activity != null && activity instanceof SideMenuTabBarController)
        {
            SideMenuTabBarController tabBarController = (SideMenuTabBarController)activity;
            tabBarController.setUpdateDelay(1500);
        }
    }

    public void focusSearchInput()
    {
        searchEditText.requestFocus();
        ModuleController.showKeyboard(searchEditText, false);
    }

    void onUpdateStart(Intent intent)
    {
        // Each new update starts the bar again from 0.
        loadingProgress.setProgress(0);
    }

    /**
     * Ignores the call when there are no details or when the selection was cleared in the
     * meantime, for example by closeSearch.
     */
    @Override
    public void onAppDetailsLoaded(MallManager.AppDetails details) {

        if (details == null || selectedApp == null)
        {
            return;
        }

        appDetails = details;
        onDetailsLoaded();
    }

    /**
     * Handles a failed list search started by search(): the no-results label is reused to show the
     * connectivity message.
     */
    @Override
    public void onSearchFailed(String errorMessage) {

        setNoResultsVisible(true);
        noResultsLabel.setText(R.string.network_connectivity_error);
    }

    /**
     * Opens the first match for a query directly, without the result list. The loading layout is
     * set up at once, with no animation: the toolbar and the search line are already shifted up
     * 56dp, and the icon and text turn white. The search uses its own listener rather than this
     * view, so the query check and the items list play no part.
     */
    public void startSearch(String query, String searchSource)
    {
        this.searchSource = searchSource;

        searchContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);

        int searchToolbarHeight = -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        searchToolBar.setTranslationY(searchToolbarHeight);
        searchLine.setTranslationY(searchToolbarHeight);
        editTextBackground.setVisibility(View.GONE);
        searchIconDrawable.setColor(0xFFFFFFFF);
        searchEditText.setTextColor(0xFFFFFFFF);
        showLoadingAnimation();

        MallManager.getInstance().search(query, new MallManager.SearchListener() {
            @Override
            public void onSearchResults(String query, List<MallManager.Section> sections) {
                // Opens the first app of the first section. An empty list, or an empty first
                // section, counts as a failure.
                if (sections.size() > 0 && sections.get(0).getApps().size() > 0)
                {
                    openApp(sections.get(0).getApps().get(0));
                }
                else
                {
                    // Inside the anonymous listener this unqualified call resolves to its own
                    // onSearchFailed below, not the view's. An empty result therefore reports
                    // onClose, hides the loading screen and shows the load error.
                    onSearchFailed(query);
                }
            }

            @Override
            public void onSearchFailed(String errorMessage) {

                if (completionHandler != null)
                {
                    completionHandler.onClose();
                }
                hideLoadingAnimation();
                ErrorLogger.showError(getResources().getString(R.string.mall_load_error), getResources().getString(R.string.error));
            }
        });
    }

    @Override
    public void onSearchResults(String query, List<MallManager.Section> sections)
    {
        // Drops any response whose query differs from the latest one sent, so responses that
        // arrive out of order cannot overwrite newer results.
        if (this.query.equals(query) == false)
        {
            return;
        }

        // Marks a later open from this list as a search pick, which onDetailsLoaded extends with
        // the app key.
        searchSource = "Search-";

        items.clear();

        // With several sections, each gets a header item followed by its apps; a single section is
        // listed without a header. For example, section A with 2 apps and section B with 1 app
        // give 5 items: header A, 2 apps, header B, 1 app.
        if (sections.size() > 1)
        {
            for (MallManager.Section item : sections)
            {
                items.add(new SearchItem(item.getTitle()));
                addItems(item.getApps());
            }
        }
        else if (sections.size() == 1)
        {
            addItems(sections.get(0).getApps());
        }

        // The text is reset because onSearchFailed may have replaced it with the connectivity
        // message; the label shows only when the list ends up empty.
        noResultsLabel.setText(R.string.mall_no_results);
        setNoResultsVisible(items.size() == 0);
        adapter.notifyDataSetChanged();
        MetricsTracker.getInstance().trackSearch(query);
    }

    @Override
    public void onAppDetailsFailed(String message)
    {

    }

    private void addItems(List<MallManager.App> apps)
    {
        for (MallManager.App app : apps)
        {
            items.add(new SearchItem(app));
        }
    }

    /**
     * Stores the query before sending it, so onSearchResults can match the response against it.
     */
    private void search(String query)
    {
        this.query = query;
        MallManager.getInstance().search(query, this);
    }

    /**
     * Grows the edit container to 40dp and makes it visible first so the growth can be seen. The
     * animated path runs ViewResizeAnimation from the measured width; the other path sets the
     * height directly.
     */
    public void showEditContainer(boolean animated)
    {
        int heightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        editTextContainer.setVisibility(View.VISIBLE);

        if (animated)
        {
            ViewResizeAnimation anim = new ViewResizeAnimation(editTextContainer, editTextContainer.getMeasuredWidth(), heightPx);
            anim.setDuration(500);
            anim.setInterpolator(AnimationHelper.decelerator);
            editTextContainer.startAnimation(anim);
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = editTextContainer.getLayoutParams();
            layoutParams.height = heightPx;
            editTextContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shrinks the height to 0 rather than changing the container's visibility.
     */
    public void hideEditContainer(boolean animated)
    {
        if (animated)
        {
            ViewResizeAnimation anim = new ViewResizeAnimation(editTextContainer, editTextContainer.getMeasuredWidth(), 0);
            anim.setDuration(500);
            anim.setInterpolator(AnimationHelper.decelerator);
            anim.setAnimationListener(null);
            editTextContainer.startAnimation(anim);
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = editTextContainer.getLayoutParams();
            layoutParams.height = 0;
            editTextContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Cancels a loading app and does nothing when none is selected. Clearing selectedApp first
     * makes any late image or details callback for that app drop its result. The config update is
     * then stopped and restored, and the loading screen is reversed.
     */
    public void closeSearch()
    {
        if (selectedApp == null)
        {
            return;
        }

        selectedApp = null;

        AppConfig.getInstance().stopUpdate();
        AppConfig.getInstance().restore();

        hideLoadingAnimation();

        BaseRootActivity activity = AppDelegate.getInstance().getCurrentActivity();

        if (activity != null && activity instanceof SideMenuTabBarController)
        {
            SideMenuTabBarController tabBarController = (SideMenuTabBarController)activity;
            tabBarController.setUpdateDelay(0);
        }
    }

    /**
     * Switches to the result state with the same transition the search button runs from input
     * mode.
     */
    public void showResults()
    {
        resultsVisible = true;
        resultContainer.setVisibility(View.VISIBLE);
        hideSearchInput();
    }

    void onUpdateProgress(Intent intent)
    {
        // Reads the "Progress" extra, using 0 when the broadcast carries none.
        loadingProgress.setProgress(intent.getIntExtra("Progress", 0));
    }

    void onUpdateCancelled(Intent intent)
    {
        BaseRootActivity activity = AppDelegate.getInstance().getCurrentActivity();

        if (activity != null && activity instanceof SideMenuTabBarController)
        {
            SideMenuTabBarController tabBarController = (SideMenuTabBarController)activity;
            tabBarController.setUpdateDelay(0);
        }

        closeSearch();
    }

    /**
     * An empty AppConfig app id after an update means the load failed: the update delay is reset,
     * the search is closed and an error is shown. Otherwise the loaded app is handed to
     * MallManager, tracked and passed to PushRegistrar, and the screenshot is revealed.
     */
    void onUpdateComplete(Intent intent)
    {
        if (TextUtils.isEmpty(AppConfig.getInstance().getAppId()))
        {
            BaseRootActivity activity = AppDelegate.getInstance().getCurrentActivity();

            if (activity != null && activity instanceof SideMenuTabBarController)
            {
                SideMenuTabBarController tabBarController = (SideMenuTabBarController)activity;
                tabBarController.setUpdateDelay(0);
            }

            closeSearch();

            ErrorLogger.showError(getResources().getString(R.string.mall_load_error), getResources().getString(R.string.error));
        }
        else
        {
            MallManager.getInstance().setCurrentApp(screenshotBitmap, appIconBitmap, appDetails);
            MetricsTracker.getInstance().trackAppLoaded(appDetails.getAppId());
            PushRegistrar.getInstance().start(MallManager.getInstance().getCurrentApp());

            Rect visibleFrame = new Rect();
            getWindowVisibleDisplayFrame(visibleFrame);

            if (screenshotBitmap != null)
            {
                // Fades the status bar to the colour of the screenshot's top-left pixel; this step
                // is skipped when no screenshot has loaded.
                AnimationHelper.animateStatusBarTo(screenshotBitmap.getPixel(0, 0), 500, AppDelegate.getInstance().getCurrentActivity().getWindow());
            }

            if (completionHandler != null)
            {
                completionHandler.onAppShown();
            }

            int loadingDuration = 500;

            searchButtonImage.animate().setDuration(loadingDuration).alpha(0.0f).setListener(AnimationHelper.listenerForView(searchButtonImage));
            loadingContainer.animate().setDuration(loadingDuration).alpha(0.0f).setListener(AnimationHelper.listenerForView(loadingContainer));

            screenshotContainer.setVisibility(View.VISIBLE);
            // The screenshot starts one screen height below at 75% scale and rises to 30% of the
            // screen height; on a 1920px tall screen it moves from 1920px to 576px.
            screenshotContainer.setTranslationY(getResources().getDisplayMetrics().heightPixels);
            screenshotContainer.setScaleX(0.75f);
            screenshotContainer.setScaleY(0.75f);

            screenshotOverlay.setVisibility(View.VISIBLE);
            screenshotOverlay.setAlpha(0.01f);

            // setStartDelay(0) resets any delay left on this view's animator by earlier
            // animations.
            screenshotContainer.animate().setDuration(loadingDuration).setStartDelay(0).translationY(getResources().getDisplayMetrics().heightPixels * 0.3f).setInterpolator(AnimationHelper.decelerator).setListener(AnimationHelper.listenerForRunnable(new Runnable() {
                @Override
                public void run() {
                    selectedApp = null;
                }
            }));
        }

        // Clears the selection in both branches, so openApp accepts a new app at once and late
        // image callbacks for this app are ignored.
        selectedApp = null;
    }

    /**
     * Starts opening an app from a row tap, the Done key or startSearch. Installed apps are
     * reported and not loaded.
     */
    private void openApp(MallManager.App app)
    {
        ModuleController.hideKeyboard(loadingContainer);

        if (MallManager.getInstance().isAppInstalled(app.getId()))
        {
            completionHandler.onLoadError(app.getId());
            return;
        }

        // While another app is loading, this request is ignored; the selection is cleared by
        // closeSearch or onUpdateComplete.
        if (selectedApp != null)
        {
            return;
        }

        if (completionHandler != null)
        {
            completionHandler.onAppOpening();
        }

        //Load and show the loading screen
        selectedApp = app;
        // selectedApp must be set before these calls, because bindAppPreview reads it and the
        // details answer in onAppDetailsLoaded is checked against it.
        showLoadingAnimation();
        bindAppPreview();

        MallManager.getInstance().loadAppDetails(selectedApp.getId(), this);
    }

    /**
     * Shows the initializing overlay. The animated path fades from the current alpha to 1 and
     * makes the overlay visible when the fade starts; the other path sets both at once.
     */
    public void showInitializing(boolean animated)
    {
        final ViewGroup initContainer = (ViewGroup)findViewById(R.id.initializingContainer);

        if (animated)
        {
            initContainer.animate().alpha(1.0f).setDuration(500).setInterpolator(AnimationHelper.decelerator).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    initContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    initContainer.setAlpha(1.0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        else
        {
            initContainer.setAlpha(1.0f);
            initContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the initializing overlay, removing it from layout only when the fade to 0 ends.
     */
    public void hideInitializing(boolean animated)
    {
        final ViewGroup initContainer = (ViewGroup)findViewById(R.id.initializingContainer);

        if (animated)
        {
            initContainer.animate().alpha(0.0f).setDuration(500).setInterpolator(AnimationHelper.decelerator).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    initContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        else
        {
            initContainer.setAlpha(0.0f);
            initContainer.setVisibility(View.GONE);
        }
    }

    public void setCompletionHandler(CompletionListener completionHandler)
    {
        this.completionHandler = completionHandler;
    }

    public void setTransparentBackground()
    {
        // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
        {
            findViewById(R.id.mainContainer).setBackground(null);
        }
        else
        {
            findViewById(R.id.mainContainer).setBackgroundDrawable(null);
        }
    }


    /**
     * One list row: a section header when built with a title, otherwise an app row. isSection
     * depends only on whether title is non-null.
     */
    class SearchItem
    {
        private String title;
        private MallManager.App app;

        public SearchItem(MallManager.App app) {
            this.app = app;
        }

        public SearchItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public MallManager.App getApp() {
            return app;
        }

        public boolean isSection() {
            return title != null;
        }
    }

    /**
     * View holder for either row type, where viewType 0 is a header. Only the views of its own
     * type are looked up, and the rest stay null.
     */
    class ResultHolder extends RecyclerView.ViewHolder
    {
        private int viewType;

        public TextView nameView;
        public TextView urlView;
        public ImageView iconView;
        public ProgressBar iconProgress;
        public TextView sectionTitleView;
        /**
         * Icon request for the row; the adapter cancels it when the holder is bound again.
         */
        public com.android.volley.toolbox.ImageLoader.ImageContainer pendingImage;
        /**
         * App shown in this row, read at click time by the listener added in onCreateViewHolder.
         */
        public MallManager.App boundApp;

        public boolean isSection()
        {
            return viewType == 0;
        }

        public ResultHolder(View v, int viewType)
        {
            super(v);

            this.viewType = viewType;

            if (isSection())
            {
                sectionTitleView = (TextView) v.findViewById(R.id.lblSectionTitle);
            }
            else
            {
                iconView = (ImageView) v.findViewById(R.id.imgAppIcon);
                iconProgress = (ProgressBar) v.findViewById(R.id.imgProgressBar);
                nameView = (TextView) v.findViewById(R.id.lblAppName);
                urlView = (TextView) v.findViewById(R.id.lblStoreUrl);

                nameView.setTypeface(FontManager.getInstance().getTypeface("SystemLight"));
                urlView.setTypeface(FontManager.getInstance().getTypeface("SystemLight"));
            }

            // Stores the holder as the view's tag so the click listener can get back to it and its
            // current boundApp.
            v.setTag(this);
        }
    }

    /**
     * Adapter over the outer items list. View type 0 is a header and 1 is an app, which matches
     * ResultHolder.isSection.
     */
    class ResultAdapter extends RecyclerView.Adapter<ResultHolder>
    {
        private ResultAdapter()
        {
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ResultHolder holder, final int position)
        {
            if (holder.isSection())
            {
                holder.sectionTitleView.setText(items.get(position).getTitle());
            }
            else
            {
                // Cancels the request from this holder's previous binding before a new one starts.
                if (holder.pendingImage != null)
                    holder.pendingImage.cancelRequest();

                String title = items.get(position).getApp().getName();

                if (MallManager.getInstance().isAppInstalled(items.get(position).getApp().getId()))
                {
                    // Installed apps are marked in the title; tapping one leads openApp to report
                    // onLoadError instead of loading it.
                    title += " (Installed)";
                }

                holder.pendingImage = null;
                holder.nameView.setText(title);
                holder.urlView.setText(items.get(position).getApp().getStoreUrl());
                holder.iconView.setImageBitmap(null);
                holder.iconProgress.setVisibility(View.VISIBLE);
                holder.pendingImage = AssetLoader.getInstance().requestImage(items.get(position).getApp().getIconUrl(), new AssetLoader.ImageAssetLoaderDelegate() {
                    @Override
                    public void onImageLoaded(AssetLoader loader, Bitmap image, Object identifier) {
                        // position was captured at bind time. The icon is applied only while that
                        // position still exists and holds the same item the request was made for,
                        // so a replaced list does not get a stale icon.
                        if (position < items.size() && identifier == items.get(position))
                        {
                            holder.iconProgress.setVisibility(View.GONE);
                            holder.iconView.setImageBitmap(image);
                        }

                    }

                    @Override
                    public void onImageFailed(AssetLoader loader, int statusCode, Object identifier) {

                    }
                }, items.get(position), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

                holder.boundApp = items.get(position).getApp();
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).isSection() ? 0 : 1;
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ResultHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if (viewType == 0)
            {
                holder = new ResultHolder(inflater.inflate(R.layout.mall_search_result_section, parent, false), viewType);
            }
            else
            {
                View v = inflater.inflate(R.layout.mall_search_result, parent, false);
                // Each app row view gets this listener once, and it reads the holder from the tag
                // at click time, so it uses the app from the latest binding.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ResultHolder clickedHolder = (ResultHolder)view.getTag();
                        openApp(clickedHolder.boundApp);
                    }
                });

                holder = new ResultHolder(v, viewType);
            }

            return holder;
        }
    }
}
