/*
 * Provides a preference-screen base activity with a slide-in navigation menu, shared dialogs and
 * upkeep of local map data. onCreate applies the selected language, registers the activity as the
 * map framework's update listener and restores the menu scroll offset passed in the
 * "scrollBarPosition" extra, while onResume re-checks local map data. initializeMenuBar inflates
 * the menu bar on first use, and handleMenuAnimation moves it through slideAnimation. A menu item
 * click only records its target in nextActivityIntent, newActivityLaunched or backToMap, and the
 * close animation's end listener acts on it. The static scrollY and BaseActivity's static fields
 * are shared with other activities, so the menu position and the navigation state carry across
 * screen switches.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.http.sync.CheckBlogUpdatesTask;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ShakeListener;
import com.zentatec.ngx.SKMapUpdateListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Common elements of activities as menu bar and common button handlers
 * 
 */
public class PreferencesBaseActivity extends PreferenceActivity implements SKMapUpdateListener {
    
    /**
     * dialog used for the loading indicator and the market dialog
     */
    protected DialogView dialogView = new DialogView();
    
    /**
     * button which show current menu bar animation status
     */
    protected ImageView menuBarButton;
    
    /**
     * back button
     */
    protected ImageView backButton;
    
    /**
     * the layout of the menu bar
     */
    public RelativeLayout menuBar;
    
    // declare the animation listeners
    protected Animation.AnimationListener listenerOn;
    /**
     * listenerOff runs at the end of each slide-out and is where deferred screen switches happen.
     * Both listeners are created in initializeMenuBar and stay null until then.
     */
    protected Animation.AnimationListener listenerOff;
    
    /**
     * flag to specify if the menu bar animation is active
     */
    public boolean isStarted;
    
    /**
     * Part of the inflated menu layout. Its vertical offset is copied into the static scrollY at
     * several points, so the menu reopens at the same place on the next screen.
     */
    protected ScrollView menuBarScrollView;
    
    /**
     * instance of the current activity
     */
    protected Activity currentActivity;
    
    private static final String TAG = "PreferencesBaseActivity";
    
    /**
     * intent to store information for creating the next activity
     */
    public Intent nextActivityIntent;
    
    /**
     * flag to specify a new activity must be launched
     */
    public boolean newActivityLaunched;
    
    /**
     * flag that specifies the back to map action is launched
     */
    protected boolean backToMap;
    
    /**
     * number of pixels by which the menu bar scroll view has been scrolled vertically
     */
    protected static int scrollY = 0;
    
    /**
     * flag that specifies if the current activity is the map activity
     */
    protected boolean isMap;
    
    /**
     * flag that specifies that an animation has already started
     */
    private static boolean animationAlreadyStarted;
    
    /**
     * the view used to simulate the menu background animation
     */
    protected View menuBarBackground;
    
    /**
     * flag that indicates whether all activities must be closed (forced exit)
     */
    protected boolean mustCloseAllActivities;
    
    /**
     * the application preferences at the application level
     */
    public ApplicationPreferences preferences;
    
    /**
     * object that allows access to the application resources
     */
    protected ForeverMapApplication mapApp;
    
    /**
     * sd Card dialog
     */
    protected DialogView sdCardDialog;
    
    // check if the back button should be displayed
    private boolean isBackButtonShowing;
    
    // check if the current action is a slide back of the menu
    protected boolean menuIsSlidingBack;
    
    // check if the screen size is small or normal
    protected boolean runsOnSmallOrNormalScreen;
    
    // the layout containing the title of the screen
    private TextView activityTitle;
    
    // the separator between the title and application logo
    private ImageView separator;
    
    /**
     * {@inheritDoc}
     * 
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // Set before the forced-exit check, so the static dialog helpers (openMarketDialog,
        // goToMarket) and the map re-initialization in showOfflineModeDialog, which all read
        // BaseActivity.currentActivity, act on this activity even when it is about to finish.
        BaseActivity.currentActivity = this;
        // initialize the reference to the application object
        mapApp = (ForeverMapApplication) this.getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        // When the "forcedExit" preference is set, none of the setup in the else branch runs. For
        // this instance, currentActivity, the locale and the map listener then stay unset.
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        
        if (this.mustCloseAllActivities) {
            // The SD-card dialog's handlers set sdCardDialogAlreadyShown once it has been
            // answered, so new instances created after that close at once instead of showing the
            // dialog again.
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // Masks the size bits out of screenLayout, and only SMALL and NORMAL count as phone
            // size. A tablet reporting SCREENLAYOUT_SIZE_LARGE fails both comparisons, so
            // runsOnSmallOrNormalScreen stays false and the wide menu layout with its separate
            // background view and close button is used.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                runsOnSmallOrNormalScreen = true;
            }
            
            final ForeverMapApplication mapApp = (ForeverMapApplication) this.getApplication();
            
            // Rebuilds the resources' configuration with the app's selected language, so strings
            // loaded afterwards use that language rather than the system's. setLocale repeats the
            // same steps on configuration changes.
            final String languageCode = mapApp.getSelectedLanguage();
            final Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            final Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            
            // Registering as map update listener routes onNewVersionDetected and the other
            // callbacks at the end of this class to this activity. A RuntimeException from the
            // framework is only logged, and creation continues without the listener.
            if (mapApp.getFrameworkMapObject() != null) {
                try {
                    mapApp.getFrameworkMapObject().setMapUpdateListener(this);
                } catch (final RuntimeException ex) {
                    Logging.writeLog(TAG,
                            "Exception when setting the maps update listener on preferences base activity = "
                                    + ex.getMessage(), Logging.LOG_DEBUG);
                }
            }
            
            // handleMenuItemsClick uses this field as the Intent context and for its instanceof
            // checks. It is set only on the normal, non-forced path.
            currentActivity = this;
            // get the position of the scroll on the first load of activities in order to preserve the scroll
            // when switching between them
            final Intent intent = getIntent();
            if (intent != null) {
                // scrollY is static, so this replaces the offset left by the previous screen with
                // the one it passed. A launch without the extra resets it to 0.
                scrollY = getIntent().getIntExtra("scrollBarPosition", 0);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume because another activity may have taken over the static reference
        // while this one was in the background.
        BaseActivity.currentActivity = this;
        
        // old map data must be removed
        if (ForeverMapUtils.mustRemoveOldMapData) {
            Logging.writeLog(TAG, "Delete data dialog was shown but not by pressing the ok button !!!", Logging.LOG_DEBUG);
            
            // dismiss the Delete old map data dialog if it is already shown
            if (DialogView.deleteOldDataDialog != null && DialogView.deleteOldDataDialog.isShowing()) {
                // A delete-data dialog still showing at resume is dismissed, and its static
                // reference is cleared so later checks don't find it. An IllegalArgumentException
                // from dismissing a dialog whose window is already detached is only logged.
                try {
                    Logging.writeLog(TAG, "Delete data dialog is already shown => remove it !!!", Logging.LOG_DEBUG);
                    DialogView.deleteOldDataDialog.dismiss();
                    DialogView.deleteOldDataDialog = null;
                } catch (IllegalArgumentException ex) {
                    Logging.writeLog("DialogView", "Exception message = " + ex.getMessage(), Logging.LOG_DEBUG);
                }
            }
            
            // -1 means the version was not obtained. It stays -1 when the framework object is
            // still null after re-initialization, or when a RuntimeException other than the
            // initialization failure occurs, and then no preference update is scheduled.
            int localMapsVersion = -1;
            if (mapApp.getFrameworkMapObject() != null) {
                try {
                    // An initialization failure is recognized by the prefix of the cause's class
                    // name. Map data is then initialized again with this activity, and the version
                    // is read once more.
                    localMapsVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
                } catch (RuntimeException ex) {
                    Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(),
                            Logging.LOG_DEBUG);
                    // this represents an initialization exception that handles the context removal and needs to be
                    // spawned
                    if (ex.getCause() != null
                            && ex.getCause().toString() != null
                            && ex.getCause()
                                    .toString()
                                    .startsWith(
                                            "com.zentatec.ngx.exception.SKMapsInitializationException")) {
                        ForeverMapUtils.initializeMapData(this);
                        // try to obtain the local version number
                        if (mapApp.getFrameworkMapObject() != null) {
                            localMapsVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
                        }
                    }
                }
            } else {
                // no framework object available: initialize the map data again
                ForeverMapUtils.initializeMapData(this);
                
                // try to obtain the local version number
                if (mapApp.getFrameworkMapObject() != null) {
                    localMapsVersion = mapApp.getFrameworkMapObject().getLocalMapVersion();
                }
            }
            
            // if the maps version was obtained then update the version maps preference
            if (localMapsVersion != -1) {
                // Copied into a final local because the anonymous Runnable can only capture final
                // values.
                final int mapsVersion = localMapsVersion;
                // The Handler is bound to the main thread's looper, so the 100 ms delay lets
                // onResume return first. The update then runs on a new background thread, which
                // keeps updateMapsVersion off the UI thread. It reads currentActivity when it
                // runs, not when it was scheduled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                ForeverMapUtils
                                        .updateMapsVersion(currentActivity, mapsVersion, true, false);
                            }
                        }.start();
                    }
                }, 100);
            }
        }
        
    }
    
    /**
     * handles the back button click
     * 
     * @param v
     */
    public void backButtonHandler(final View v) {
        
        // While the menu is open, back only closes it, after saving the scroll offset so the next
        // opening restores it. The activity is not finished in that case.
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            scrollY = menuBarScrollView.getScrollY();
            handleMenuAnimation(false);
        } else if (NavigationWorkflow.FERRIES_SCREEN) {
            // On the ferries screen, back leads to the map with navigation to the stored
            // destination instead of a plain finish.
            goToMapAndStartNavigation();
        } else {
            finish();
        }
    }
    
    /**
     * The method remove the ConnectActivitiesToMap list, add the destination navigation place and set the
     * connectActivitiesToMapAction to the destination navigation action
     */
    private void goToMapAndStartNavigation() {
        // connectActivitiesToMap is replaced by a fresh list holding only the destination place,
        // and the static action is set to CONNECT_SETTINGS_TO_NAVIGATION before
        // MapWorkflowActivity starts. Clearing FERRIES_SCREEN makes a later back press take the
        // ordinary path.
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
        // remove the old values
        mapApp.connectActivitiesToMap = new ArrayList<>();
        mapApp.connectActivitiesToMap.add(mapApp.getDestinationNavigationPlace());
        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_SETTINGS_TO_NAVIGATION;
        NavigationWorkflow.FERRIES_SCREEN = false;
        // the map activity
        startActivity(new Intent(this, MapWorkflowActivity.class));
        finish();
        
    }
    
    @Override
    protected void onPause() {
        
        super.onPause();
        // Detaches this activity from the shared ShakeListener singleton while it is not in the
        // foreground.
        ShakeListener.getInstance().detachActivity();
        
    }
    
    /**
     * handles menu bar slide in/ slide out
     * 
     * @param isMenuButtonPressed
     */
    protected void handleMenuAnimation(final boolean isMenuButtonPressed) {
        
        // Inflation happens on first use, so every path into the animation works even if the menu
        // has never been opened.
        initializeMenuBar();
        
        // isStarted is true between an animation's start and end events. Requests arriving in that
        // window are ignored, so a second open or close can't overlap a running slide.
        if (isStarted == false) {
            // Opening needs both a hidden menu and a menu request. A close request (false) on a
            // hidden menu does nothing, and an open request (true) on a visible menu falls into
            // the close branch below.
            if (menuBar.getVisibility() == View.GONE && isMenuButtonPressed) {
                
                initializeTheSelectedMenuItem();
                // sets the flag specifying that the menu is not slide back action
                menuIsSlidingBack = false;
                
                // On wide screens, the close button replaces whichever header button is showing
                // (menu or back, per isBackButtonShowing), and the background view appears behind
                // the menu. On phones, the menu is instead raised above the other children of the
                // root layout.
                if (!runsOnSmallOrNormalScreen) {
                    final View closeMenu = findViewById(R.id.close_button);
                    closeMenu.setVisibility(View.VISIBLE);
                    if (!isBackButtonShowing) {
                        menuBarButton.setVisibility(View.GONE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                    menuBarBackground.setVisibility(View.VISIBLE);
                } else {
                    menuBar.bringToFront();
                }
                // The scroll bar stays hidden during the slide. The scroll view's touch listener
                // turns it back on once the user touches the list.
                menuBarScrollView.setVerticalScrollBarEnabled(false);
                
                // On the address search screen, the focused field is refocused and any
                // auto-complete drop-down gets zero height so it is not drawn over the menu. The
                // city row's selected state is read before the refocus and set again after it.
                if (currentActivity instanceof AddressSearchActivity) {
                    if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
                        final RelativeLayout cityRow = (RelativeLayout) findViewById(R.id.city_row);
                        final boolean citySelected = cityRow.isSelected();
                        final EditText focusedText = (EditText) getCurrentFocus();
                        focusedText.clearFocus();
                        focusedText.requestFocus();
                        if (focusedText instanceof AutoCompleteTextView) {
                            ((AutoCompleteTextView) focusedText).setDropDownHeight(0);
                        }
                        if (citySelected) {
                            cityRow.setSelected(true);
                        }
                    }
                }
                
                // slide in the menu bar, instantly in account activity after logout
                if (currentActivity instanceof AccountActivity && AccountActivity.loggedOut) {
                    // After logout, the slide runs from 0 to 0 over 1 ms, so the menu appears at
                    // once while listenerOn still fires and sets visibility and state. Otherwise
                    // it moves from minus its measured width to 0: a 300 px wide menu travels 300
                    // px in 250 ms, 1.2 px per ms.
                    slideAnimation(menuBar, 0, 0, 0, 0, 1, listenerOn);
                } else {
                    slideAnimation(menuBar, -menuBar.getMeasuredWidth(), 0, 0, 0, 250, listenerOn);
                }
                
                // show/ hide the new articles indicator of the blog item
                final String language = mapApp.getApplicationPreferences().getStringPreference(
                        "selectedLanguage");
                // The news indicator is handled only for supported languages. It is first set from
                // locally known state, then a background check starts if the app may use the
                // network. While the menu stays visible, updateBlogMenuItem can switch the dot
                // later.
                if (BlogActivity.isLanguageSupported(language)) {
                    
                    if (ForeverMapUtils.areNewBlogArticlesAvailable(this)) {
                        // show new articles indicator
                        ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.icon_menu_productupdate, 0, R.drawable.icon_menu_productupdate_dot, 0);
                    } else {
                        
                        ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.icon_menu_productupdate, 0, 0, 0);
                    }
                    if (hasAppAccesToInternet()) {
                        // check in background if there are new blog articles available
                        new CheckBlogUpdatesTask(false).execute();
                    }
                }
                
                // The My Maps view is looked up through the activity and may be null. When
                // present, it shows the dot while the "mapUpdateNeeded" preference, which
                // onNewVersionDetected sets, is true.
                final TextView myMapsOption = (TextView) findViewById(R.id.menu_bar_text_my_maps);
                
                if (myMapsOption != null) {
                    
                    final ForeverMapApplication mapApp = (ForeverMapApplication) this.getApplicationContext();
                    if (mapApp.getApplicationPreferences().getBooleanPreference("mapUpdateNeeded")) {
                        myMapsOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_mymaps, 0,
                                R.drawable.icon_menu_productupdate_dot, 0);
                    } else {
                        myMapsOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_mymaps, 0, 0, 0);
                    }
                }
                
            } else if (menuBar.getVisibility() != View.GONE) {
                // sets the flag specifying that the menu is slide back action
                menuIsSlidingBack = true;
                
                // reset the drop-down size when closing the menu while an AutoCompleteTextView is focused
                if (getCurrentFocus() != null && getCurrentFocus() instanceof AutoCompleteTextView) {
                    ((AutoCompleteTextView) getCurrentFocus()).setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                
                // Mirrors the opening branch: the close button goes and the hidden header button
                // comes back. The background view itself is hidden by listenerOff when the slide
                // starts.
                if (!runsOnSmallOrNormalScreen) {
                    final View closeMenu = findViewById(R.id.close_button);
                    closeMenu.setVisibility(View.GONE);
                    if (isBackButtonShowing) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        menuBarButton.setVisibility(View.VISIBLE);
                    }
                }
                // slide out the menu bar
                slideAnimation(menuBar, 0, -menuBar.getMeasuredWidth(), 0, 0, 200, listenerOff);
                // The offset is saved when the close starts and again in listenerOff when it ends,
                // so the next opening on any screen scrolls back to it.
                scrollY = menuBarScrollView.getScrollY();
            }
        }
    }
    
    /**
     * http request callback: updates the "Product Updates" menu item (whether it has the unread content icon or not)
     * 
     * @param newArticlesAvailable
     */
    public void updateBlogMenuItem(final boolean newArticlesAvailable) {
        
        // Only an open menu is updated here. A hidden menu gets its indicator recomputed the next
        // time handleMenuAnimation opens it.
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            
            if (newArticlesAvailable) {
                ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icon_menu_productupdate, 0, R.drawable.icon_menu_productupdate_dot, 0);
            } else {
                ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icon_menu_productupdate, 0, 0, 0);
            }
        }
    }
    
    /**
     * initializes menu bar layout
     */
    public void initializeMenuBar() {
        
        // Runs once per activity instance. menuBar stays non-null afterwards, so the inflation,
        // listeners and measurement below are never repeated.
        if (menuBar == null) {
            final LayoutInflater menuBarInflater = getLayoutInflater();
            
            final ForeverMapApplication mapApplication = (ForeverMapApplication) this.getApplication();
            // Sets the default locale before inflation. The resources configuration itself is
            // updated in onCreate and setLocale.
            final String languageCode = mapApplication.getSelectedLanguage();
            final Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            
            // Phones get the compact menu layout filling the root. Larger screens get the bar
            // layout placed below the top bar, plus a separate background view. The subclass
            // layout must contain layout_root, because the menu is added to it.
            menuBar = (RelativeLayout) menuBarInflater.inflate(
                    runsOnSmallOrNormalScreen ? R.layout.element_phone_menu : R.layout.element_menu_bar, null, false);
            
            final RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            if (!runsOnSmallOrNormalScreen) {
                // The background is added to the root before the menu, so the menu is drawn above
                // it. Touching the background closes the menu, and returning true consumes the
                // touch, so views under it don't receive it.
                menuBarBackground = menuBarInflater.inflate(R.layout.element_menu_bar_background, null, false);
                final RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                backgroundParams.addRule(RelativeLayout.BELOW, R.id.top_bar);
                ((RelativeLayout) this.findViewById(R.id.layout_root)).addView(menuBarBackground, backgroundParams);
                
                menuBarBackground.setVisibility(View.GONE);
                final View menuBarBackgroundView = findViewById(R.id.menu_bar_background_view);
                
                menuBarBackgroundView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        handleMenuAnimation(false);
                        return true;
                    }
                });
                
                menuParams.addRule(RelativeLayout.BELOW, R.id.top_bar);
            } else {
                final View clickView = findViewById(R.id.top_bar);
                clickView.setOnClickListener(null);
            }
            menuBar.setDrawingCacheEnabled(true);
            ((RelativeLayout) this.findViewById(R.id.layout_root)).addView(menuBar, menuParams);
            // Looked up through the activity only after the menu has been added to the root,
            // because the scroll view belongs to the inflated menu layout.
            menuBarScrollView = (ScrollView) findViewById(R.id.menu_bar_scroll_view);
            
            // In the trial build, the My Maps item is hidden and the upgrades entry gets a
            // different label.
            if ("trial".equals("trial")) {
                final RelativeLayout myMapLayout = (RelativeLayout) menuBar
                        .findViewById(R.id.menu_bar_item_map_my_maps);
                myMapLayout.setVisibility(View.GONE);
                final TextView tvUpgrades = (TextView) menuBar.findViewById(R.id.menu_bar_text_map_upgrades);
                tvUpgrades.setText(this.getResources().getString(R.string.downloads_upgrades_label_nook));
            }
            
            // When the selected language has no blog support, the help item, the product updates
            // item and the news header are hidden together.
            if (!BlogActivity.isLanguageSupported(((ForeverMapApplication) getApplicationContext())
                    .getApplicationPreferences().getStringPreference("selectedLanguage"))) {
                final RelativeLayout helpLayout = (RelativeLayout) menuBar.findViewById(R.id.menu_bar_item_more_help);
                helpLayout.setVisibility(View.GONE);
                menuBar.findViewById(R.id.menu_bar_item_product_updates).setVisibility(View.GONE);
                menuBar.findViewById(R.id.menu_bar_news_header).setVisibility(View.GONE);
            }
            
            // Records the scroll offset on each press and release. Returning false passes the
            // event on to the ScrollView, so scrolling still works.
            menuBarScrollView.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    
                    menuBarScrollView.setVerticalScrollBarEnabled(true);
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                        scrollY = menuBarScrollView.getScrollY();
                    }
                    return false;
                }
            });
            // Measuring with UNSPECIFIED lets the menu take its natural size. getMeasuredWidth
            // then gives the slide distance even before the first layout pass, and the menu starts
            // hidden.
            menuBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            menuBar.setVisibility(View.GONE);
            
            // menuBarButton is the header view from the activity layout, which setButtonsEnabled
            // turns off and on around animations.
            menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
            // Both listeners cope with an end event delivered before its start event. The end
            // handler then does the start work itself and sets the static animationAlreadyStarted,
            // and the late start handler only clears that flag instead of locking the buttons
            // again.
            listenerOn = new Animation.AnimationListener() {
                public void onAnimationStart(final Animation animation) {
                    
                    if (!animationAlreadyStarted) {
                        menuBar.setVisibility(View.VISIBLE);
                        setButtonsEnabled(false);
                        setMenuBarScrollPosition();
                        isStarted = true;
                    } else {
                        Logging.writeLog(TAG,
                                "Listener on ; on animation start ; animation start event is called after animation end event",
                                0);
                        animationAlreadyStarted = false;
                    }
                }
                
                public void onAnimationRepeat(final Animation animation) {
                    
                }
                
                public void onAnimationEnd(final Animation animation) {
                    
                    if (!isStarted) {
                        animationAlreadyStarted = true;
                        menuBar.setVisibility(View.VISIBLE);
                        setButtonsEnabled(false);
                        setMenuBarScrollPosition();
                        Logging.writeLog(TAG,
                                "Listener on ; on animation end ; animation end event is called before animation start event",
                                0);
                    }
                    // Every end re-enables the buttons and clears isStarted, which lets
                    // handleMenuAnimation accept the next request.
                    setButtonsEnabled(true);
                    isStarted = false;
                }
            };
            // Hides the background as the slide begins and the menu when it ends. A
            // TranslateAnimation without fillAfter returns the view to its layout position when
            // finished, so visibility must be set here.
            listenerOff = new Animation.AnimationListener() {
                public void onAnimationStart(final Animation animation) {
                    
                    if (!animationAlreadyStarted) {
                        setButtonsEnabled(false);
                        isStarted = true;
                        if (!runsOnSmallOrNormalScreen) {
                            menuBarBackground.setVisibility(View.GONE);
                        }
                    } else {
                        Logging.writeLog(TAG,
                                "Listener off ; on animation start ; animation start event is called after animation end event",
                                0);
                        animationAlreadyStarted = false;
                    }
                }
                
                public void onAnimationRepeat(final Animation animation) {
                    
                }
                
                public void onAnimationEnd(final Animation animation) {
                    
                    if (!isStarted) {
                        animationAlreadyStarted = true;
                        setButtonsEnabled(false);
                        if (!runsOnSmallOrNormalScreen) {
                            menuBarBackground.setVisibility(View.GONE);
                        }
                        Logging.writeLog(TAG,
                                "Listener off ; on animation end ; animation end event is called before animation start event",
                                0);
                    }
                    setButtonsEnabled(true);
                    menuBar.setVisibility(View.GONE);
                    isStarted = false;
                    
                    // if the new activity was launched in the previous method then starts the activity
                    if (newActivityLaunched) {
                        
                        // A launch deferred by handleMenuItemsClick or startDownloadActivity runs
                        // here, after the slide-out. Screens other than the map finish and call
                        // BaseActivity.destroysActivities(false), while the map screen stays
                        // alive. Shared navigation state is reset, and the current offset travels
                        // in the intent for the next screen's onCreate.
                        newActivityLaunched = false;
                        if (!isMap) {
                            currentActivity.finish();
                            BaseActivity.destroysActivities(false);
                        }
                        BaseActivity.openedActivitiesStack.clear();
                        BaseActivity.startingWorkflow = null;
                        // resets the wentThroughMapWhileSelectingSearchCenter on the methods used to change the
                        // search type
                        // if the current workflow doesn't support it
                        BaseActivity.wentThroughMapWhileSelectingSearchCenter = false;
                        nextActivityIntent.putExtra("scrollBarPosition", scrollY);
                        
                        startActivity(nextActivityIntent);
                        
                    } else if (backToMap) {
                        // backToMap is set by the Map item, the Free Drive item off the map, or
                        // handleMapButtonClick. It starts MapWorkflowActivity without finishing
                        // this activity.
                        backToMap = false;
                        final Intent intent = new Intent(PreferencesBaseActivity.this, MapWorkflowActivity.class);
                        startActivity(intent);
                    }
                    scrollY = menuBarScrollView.getScrollY();
                }
            };
        }
    }
    
    /**
     * scrolls menu bar to the previous scroll position ("scrollY")
     */
    private void setMenuBarScrollPosition() {
        
        // On the map screen, the menu always opens at the top and the scroll view is looked up
        // again. Elsewhere the restore is posted, so it runs after layout, when the content is
        // tall enough to take the saved offset.
        if (currentActivity instanceof MapWorkflowActivity) {
            menuBarScrollView = (ScrollView) findViewById(R.id.menu_bar_scroll_view);
            menuBarScrollView.scrollTo(0, 0);
        } else {
            menuBarScrollView.post(new Runnable() {
                public void run() {
                    menuBarScrollView.scrollTo(0, scrollY);
                }
            });
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        
        // Removes the PreferencesActivity entry from BaseActivity's tracked activities before the
        // platform teardown runs.
        BaseActivity.removeActivity(PreferencesActivity.class);
        super.onDestroy();
    }
    
    /**
     * checks if the device has GPS
     * 
     * @return true if the device has GPS, false otherwise
     */
    protected boolean hasGpsModule() {
        
        // Lists every provider, enabled or not. A device with only network and passive providers
        // returns false, while one with a gps provider returns true even if GPS is switched off.
        final LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (final String provider : mLocationManager.getAllProviders()) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * handles the menu button click
     * 
     * @param v
     */
    public void menuButtonHandler(final View v) {
        
        // The keyboard is hidden before the menu slides in.
        hideKeyboard();
        handleMenuAnimation(true);
    }
    
    /**
     * hides the virtual keyboard
     */
    public void hideKeyboard() {
        
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        final View focusedView = getCurrentFocus();
        if (focusedView != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
    
    /**
     * enables/disables buttons that start the animation for menu bar
     * 
     * @param enable
     */
    public void setButtonsEnabled(final Boolean enable) {
        
        // menuBarButton is null until initializeMenuBar or showBackButton has looked it up. The
        // Boolean argument is unboxed for setEnabled, so a null argument throws a
        // NullPointerException.
        if (menuBarButton != null) {
            menuBarButton.setEnabled(enable);
        }
    }
    
    /**
     * handles the clicks on the menu bar items
     * 
     * @param v
     */
    public void handleMenuItemsClick(final View v) {
        
        // Clicks arriving while the menu slides back are ignored. menuIsSlidingBack is cleared the
        // next time the menu opens.
        if (!menuIsSlidingBack) {
            
            final ForeverMapApplication mapApp = (ForeverMapApplication) this.getApplication();
            // if the menu is not in slide back mode then the action should be executed
            // set the flag that specifies if the menu should be closed at the end of this method call
            boolean menuMustTurnBack = true;
            
            // Most items follow one pattern. If the current screen is not the target, the target
            // intent is recorded and newActivityLaunched is set, and listenerOff starts it after
            // the menu closes. Choosing the screen already shown just closes the menu.
            switch (v.getId()) {
                case R.id.menu_bar_item_map:
                    // The Map item clears the navigation stack and asks for a return to the map
                    // through backToMap rather than an intent.
                    if (!(currentActivity instanceof MapWorkflowActivity)) {
                        BaseActivity.openedActivitiesStack.clear();
                        BaseActivity.startingWorkflow = null;
                        backToMap = true;
                        newActivityLaunched = false;
                    }
                    break;
                case R.id.menu_bar_item_navigate:
                    if (!(currentActivity instanceof NavigateActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, NavigateActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_free_drive:
                    
                    // Free drive resets shared navigation state in every case. Off the map, it
                    // leaves the start to MapWorkflowActivity through the static connect action.
                    // On the map, it begins at once.
                    newActivityLaunched = false;
                    BaseActivity.openedActivitiesStack.clear();
                    BaseActivity.startingWorkflow = null;
                    // resets the wentThroughMapWhileSelectingSearchCenter on the methods used to change the
                    // search type
                    // if the current workflow doesn't support it
                    BaseActivity.wentThroughMapWhileSelectingSearchCenter = false;
                    if (!(currentActivity instanceof MapWorkflowActivity)) {
                        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_MENU_TO_FREE_DRIVE;
                        backToMap = true;
                    } else {
                        backToMap = false;
                        ((MapWorkflowActivity) currentActivity).beginFreeDrive();
                    }
                    break;
                case R.id.menu_bar_item_functions_search:
                    if (!(currentActivity instanceof UnifiedSearchActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, UnifiedSearchActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_functions_route:
                    if (!(currentActivity instanceof RoutingActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, RoutingActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_share_location:
                    if (!(currentActivity instanceof ShareActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, ShareActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_lists_recents:
                    if (!(currentActivity instanceof RecentsActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, RecentsActivity.class);
                    }
                    break;
                
                case R.id.menu_bar_item_lists_favorites:
                    if (!(currentActivity instanceof FavoritesActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, FavoritesActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_lists_contacts:
                    if (!(currentActivity instanceof ContactsActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, ContactsActivity.class);
                        nextActivityIntent.putExtra("requestCode", 3);
                    }
                    break;
                case R.id.menu_bar_item_product_updates:
                    if (!(currentActivity instanceof BlogActivity)) {
                        nextActivityIntent = new Intent(currentActivity, BlogActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                case R.id.menu_bar_item_map_upgrades:
                    // in case of the trial version, show the Market dialog
                    if ("trial".equals("trial")) {
                        openMarketDialog(false);
                        break;
                    }
                    // The download entry point is stored in the application before
                    // startDownloadActivity(false), which only records the intent. The screen then
                    // opens after the menu closes.
                    if (!(currentActivity instanceof DownloadActivity) && mapApp.getDownloadEntryPoint() == 4) {
                        mapApp.setDownloadEntryPoint((byte) 4);
                        startDownloadActivity(false);
                    } else if (!(currentActivity instanceof DownloadActivity && mapApp.getDownloadEntryPoint() == 2)) {
                        mapApp.setDownloadEntryPoint((byte) 2);
                        startDownloadActivity(false);
                    }
                    break;
                case R.id.menu_bar_item_map_my_maps:
                    // My Maps stores entry point 1 and reopens DownloadActivity unless that screen
                    // is already showing with the same entry point.
                    if (!(currentActivity instanceof DownloadActivity && mapApp.getDownloadEntryPoint() == 1)) {
                        mapApp.setDownloadEntryPoint((byte) 1);
                        startDownloadActivity(false);
                    }
                    break;
                case R.id.menu_bar_item_map_downloads_status:
                    if (!(currentActivity instanceof DownloadStatusesActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, DownloadStatusesActivity.class);
                        nextActivityIntent.putExtra("fromApplicationMenu", true);
                    }
                    break;
                case R.id.menu_bar_item_more_settings:
                    if (!(currentActivity instanceof PreferencesActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, PreferencesActivity.class);
                        // The settings screen gets the current offset here, and listenerOff writes
                        // the extra again with the offset as it stands at the end of the slide.
                        nextActivityIntent.putExtra("scrollBarPosition", scrollY);
                    }
                    break;
                case R.id.menu_bar_item_more_osm:
                    if (!(currentActivity instanceof OSMActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, OSMActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_more_login:
                    if (!(currentActivity instanceof AccountActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(currentActivity, AccountActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_more_help:
                    if (!(currentActivity instanceof HelpActivity)) {
                        nextActivityIntent = new Intent(currentActivity, HelpActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                case R.id.menu_bar_item_more_feedback:
                    if (!(currentActivity instanceof FeedbackActivity)) {
                        nextActivityIntent = new Intent(currentActivity, FeedbackActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                case R.id.menu_bar_item_more_reported_bugs:
                    if (!(currentActivity instanceof ReportedBugsActivity)) {
                        nextActivityIntent = new Intent(currentActivity, ReportedBugsActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                case R.id.menu_bar_item_more_about:
                    if (!(currentActivity instanceof AboutActivity)) {
                        nextActivityIntent = new Intent(currentActivity, AboutActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
            }
            // Saved before closing, so the close animation and the next screen work from the
            // offset the user left.
            scrollY = menuBarScrollView.getScrollY();
            
            // Closing the menu is what triggers the deferred launch, because listenerOff acts on
            // the flags set in the switch above.
            if (menuMustTurnBack) {
                handleMenuAnimation(false);
            }
            
            // The settings item keeps its highlight when it is the one clicked. For any other
            // item, the highlight moves from settings to the clicked view, and that id is stored
            // in the application.
            if (R.id.menu_bar_item_more_settings != v.getId()) {
                // don't remove the selector for the setting's menu item
                this.findViewById(R.id.menu_bar_item_more_settings).setBackgroundResource(
                        R.drawable.menu_bar_item_selector);
                
                v.setBackgroundResource(R.drawable.menu_bar_indicator_selector);
                // sets the last selected item id in order to reinitialize the menu for the current activity
                // when the menu is opened
                mapApp.setLastSelectedMenuItemId(v.getId());
            }
            
            // On the map screen in onboard address browser mode, a menu choice also switches the
            // map back to plain map mode.
            if (currentActivity instanceof MapWorkflowActivity) {
                final ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
                if (app.isInOnboardAddressBrowserMode()) {
                    ((MapWorkflowActivity) currentActivity).changeUiToMapMode();
                }
            }
        }
    }
    
    /**
     * check if the app has access to Internet
     * 
     * @return true if network connectivity is enabled in the preferences, Internet is available and WiFi is enabled
     */
    public boolean hasAppAccesToInternet() {
        
        // All three checks must pass, and they run in order with short-circuiting: if the
        // "networkConnectivityStatusEnabled" preference is off, the network utilities are never
        // called. WiFi must be enabled as well, so mobile data alone returns false.
        return ((ForeverMapApplication) this.getApplication()).getApplicationPreferences().getBooleanPreference(
                "networkConnectivityStatusEnabled")
                && NetworkUtils.isInternetAvailable(this) && NetworkUtils.isWiFiEnabled(this);
    }
    
    /**
     * sets the current locale
     */
    public void setLocale() {
        
        final ForeverMapApplication mapApp = (ForeverMapApplication) this.getApplication();
        final String languageCode = mapApp.getSelectedLanguage();
        final Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }
    
    /**
     * method called when a changes occurs in the application configuration
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        
        // Applies the chosen language again after each configuration change, so it stays in effect
        // after rotation or other changes.
        super.onConfigurationChanged(newConfig);
        setLocale();
    }
    
    /**
     * starts DownloadActivity
     * 
     * @param notFromMenuBar
     *            true if the activity should be started immediately (not from the menu bar)
     */
    public void startDownloadActivity(final boolean notFromMenuBar) {
        
        // With notFromMenuBar false, only the intent and flag are set, and listenerOff starts the
        // screen after the menu closes. With true, the screen starts immediately.
        newActivityLaunched = true;
        nextActivityIntent = new Intent(currentActivity, DownloadActivity.class);
        
        if (notFromMenuBar) {
            startActivity(nextActivityIntent);
        }
    }
    
    public void showLoadingIndicator(final String loadingTitle, final String loadingMessage) {
        
        // Wide screens show only the message, while phones also pass the title. Both use dialog
        // type 7 on the shared dialogView field, which DisableLoadingIndicator dismisses.
        if (!runsOnSmallOrNormalScreen) {
            dialogView.createDialog(PreferencesBaseActivity.this, (byte) 7, null,
                    loadingMessage, null, null, null, false, (String[]) null);
        } else {
            dialogView.createDialog(PreferencesBaseActivity.this, (byte) 7, loadingTitle,
                    loadingMessage, null, null, null, false, (String[]) null);
        }
    }
    
    public void DisableLoadingIndicator() {
        
        dialogView.dismiss();
    }
    
    /**
     * handles Map button click
     * 
     * @param v
     */
    public void handleMapButtonClick(final View v) {
        
        // Resetting scrollY makes the next menu open at the top. The flags are set after the close
        // has started, which works because listenerOff reads them only when the animation ends.
        scrollY = 0;
        handleMenuAnimation(false);
        if (!isMap) {
            backToMap = true;
            newActivityLaunched = false;
        } else {
            final ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
            if (app.isInOnboardAddressBrowserMode()) {
                ((MapWorkflowActivity) currentActivity).changeUiToMapMode();
            }
        }
    }
    
    /**
     * show the on sdcard mounted dialog
     */
    protected void showSDCardMountedDialog() {
        
        // The static sdCardIsShowing flag keeps a single dialog across all activities, so a second
        // caller while it is set shows nothing.
        if (!BaseActivity.sdCardIsShowing) {
            BaseActivity.sdCardIsShowing = true;
            
            sdCardDialog = new DialogView();
            final Resources resources = getResources();
            final String message = resources.getString(R.string.message_exit_usb,
                    resources.getString(R.string.app_name));
            sdCardDialog.createDialog(PreferencesBaseActivity.this, (byte) 6,
                    resources.getString(R.string.title_exit_usb), message, new DialogHandler() {
                        
                        @Override
                        public void handleDialog(final byte dialogType, final byte dialogResponseCode,
                                final int... dialogExtraInfo) {
                            // Response code 11 stops the download and install threads while
                            // holding the selectedResources lock, the same lock the offline dialog
                            // uses when changing resource states. It then marks the dialog as
                            // answered and calls BaseActivity.destroysActivities(true).
                            if (dialogResponseCode == 11) {
                                synchronized (DownloadActivity.selectedResources) {
                                    if (DownloadActivity.downloadThread != null) {
                                        DownloadActivity.downloadThread.forceToStop();
                                    }
                                    if (DownloadActivity.installThread != null) {
                                        DownloadActivity.installThread.forceToStop();
                                    }
                                }
                                
                                BaseActivity.sdCardDialogAlreadyShown = true;
                                DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                                PreferencesBaseActivity.this.finish();
                                BaseActivity.destroysActivities(true);
                            }
                        }
                    }, null, null, false, resources.getString(R.string.exit_label));
            
            // The back and search keys act like the exit answer and are consumed. Any other key
            // returns false and gets the dialog's default handling.
            sdCardDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    
                    boolean consumed = false;
                    
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        synchronized (DownloadActivity.selectedResources) {
                            if (DownloadActivity.downloadThread != null) {
                                DownloadActivity.downloadThread.forceToStop();
                            }
                            if (DownloadActivity.installThread != null) {
                                DownloadActivity.installThread.forceToStop();
                            }
                        }
                        BaseActivity.sdCardDialogAlreadyShown = true;
                        DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                        finish();
                        BaseActivity.destroysActivities(true);
                        consumed = true;
                    }
                    return consumed;
                    
                }
            });
            
        }
        
    }
    
    /**
     * handles the back and menu key presses
     * 
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        
        // With the menu open, back just closes it. Otherwise back goes to the map screen or, on
        // the ferries screen, starts navigation to the stored destination. The ferries branch and
        // every other key fall through to super.onKeyDown, whose result is returned.
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
                return consumed;
            } else if (!NavigationWorkflow.FERRIES_SCREEN) {
                finish();
                startActivity(new Intent(this, MapWorkflowActivity.class));
                return consumed;
            } else {
                goToMapAndStartNavigation();
            }
        }
        
        // The menu key toggles the menu. When the menu has never been inflated,
        // handleMenuAnimation(true) inflates and opens it, so the scroll view exists before
        // scrollY is read afterwards.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuBar == null) {
                handleMenuAnimation(true);
            } else if (menuBar.getVisibility() == View.VISIBLE) {
                handleMenuAnimation(false);
            } else {
                handleMenuAnimation(true);
            }
            hideKeyboard();
            
            scrollY = menuBarScrollView.getScrollY();
        }
        consumed = super.onKeyDown(keyCode, event);
        return consumed;
    }
    
    public void setActivityTitle(final String title) {
        
        // The title and separator views are looked up once and cached. A null title hides both,
        // and any non-null title shows them.
        if (activityTitle == null) {
            activityTitle = (TextView) findViewById(R.id.activity_title);
            separator = (ImageView) findViewById(R.id.separator);
        }
        if (title == null) {
            activityTitle.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
            activityTitle.setVisibility(View.VISIBLE);
            activityTitle.setText(title);
        }
    }
    
    /**
     * shows back button if the activity is launched with intent
     * 
     * @param showIt
     *            true if the back button should be shown, false if the menu button should be shown
     */
    public void showBackButton(final boolean showIt) {
        
        // Both header buttons are looked up again on each call. The flag set here decides whether
        // menuBackButtonHandler goes back or opens the menu, and which button handleMenuAnimation
        // hides and restores on wide screens.
        isBackButtonShowing = showIt;
        
        menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
        backButton = (ImageView) findViewById(R.id.back_button);
        
        if (showIt) {
            menuBarButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            menuBarButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * handle the menu/ back button click depending on the activity opening mode
     * 
     * @param v
     */
    public void menuBackButtonHandler(final View v) {
        
        if (isBackButtonShowing) {
            backButtonHandler(v);
        } else {
            menuButtonHandler(v);
        }
    }
    
    /**
     * handle the menu ui initialization in order to highlight the selected item specific to the current activity
     */
    public void initializeTheSelectedMenuItem() {
        
        // add the select drawable for the More item
        menuBar.findViewById(R.id.menu_bar_item_more_settings).setBackgroundResource(
                R.drawable.menu_bar_indicator_selector);
    }
    
    /**
     * handle the dialog used to inform the user about the offline mode and give him the possibility to go back to the
     * online mode
     * 
     * @param downloadOperation
     *            true if the user paused the downloading process
     */
    public void showOfflineModeDialog(final boolean downloadOperation) {
        
        // Uses a new local DialogView rather than the dialogView field, so this dialog is separate
        // from the loading indicator. Response code 11 dismisses this instance.
        final DialogView dialogView = new DialogView();
        final Resources resources = getResources();
        dialogView.createDialog(PreferencesBaseActivity.this, (byte) 6, null,
                resources.getString(R.string.application_offline_toast_message), new DialogHandler() {
                    
                    @Override
                    public void handleDialog(final byte dialogType, final byte dialogResponseCode,
                            final int... dialogExtraInfo) {
                        // go back to the online mode
                        if (dialogResponseCode == 12) {
                            
                            final ForeverMapApplication mapApp = (ForeverMapApplication) PreferencesBaseActivity.this
                                    .getApplicationContext();
                            final ApplicationPreferences preferences = mapApp.getApplicationPreferences();
                            // Response code 12 turns on the framework's online mode and saves the
                            // network preference. It uses the same initialization-failure recovery
                            // as onResume, with map data re-initialized for
                            // BaseActivity.currentActivity.
                            if (mapApp.getFrameworkMapObject() != null) {
                                try {
                                    mapApp.getFrameworkMapObject().setOnlineMode(true);
                                    preferences.setPreference("networkConnectivityStatusEnabled",
                                            true);
                                    preferences.savePreferences();
                                } catch (final RuntimeException ex) {
                                    Logging.writeLog(TAG,
                                            "Exception when executing framework operations = " + ex.getMessage(),
                                            Logging.LOG_DEBUG);
                                    // this represents an initialization exception that handles the context removal and
                                    // needs to be spawned
                                    if (ex.getCause() != null
                                            && ex.getCause().toString() != null
                                            && ex.getCause()
                                                    .toString()
                                                    .startsWith(
                                                            "com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                        ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                        if (mapApp.getFrameworkMapObject() != null) {
                                            mapApp.getFrameworkMapObject().setOnlineMode(true);
                                            preferences
                                                    .setPreference(
                                                            "networkConnectivityStatusEnabled",
                                                            true);
                                            preferences.savePreferences();
                                        }
                                    }
                                }
                            } else {
                                // no framework object available: initialize the map data again
                                ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                if (mapApp.getFrameworkMapObject() != null) {
                                    mapApp.getFrameworkMapObject().setOnlineMode(true);
                                    preferences.setPreference(
                                            "networkConnectivityStatusEnabled", true);
                                    preferences.savePreferences();
                                }
                            }
                            // The connection start time is recorded, then a new
                            // ResourcesDownloadThread is created and started, whether or not
                            // online mode could be set above.
                            ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                            DownloadActivity.downloadThread = new ResourcesDownloadThread();
                            DownloadActivity.downloadThread.start();
                            
                        } else if (dialogResponseCode == 11) {
                            // close the dialog
                            dialogView.dismiss();
                            // When a download was paused, only the first resource in state 2 is
                            // moved to state 4, under the selectedResources lock, and the static
                            // thread reference is cleared.
                            if (downloadOperation) {
                                synchronized (DownloadActivity.selectedResources) {
                                    // stop the downloading process
                                    for (final DownloadResource map : DownloadActivity.selectedResources) {
                                        if (map.getState() == 2) {
                                            map.setState((byte) 4);
                                            break;
                                        }
                                    }
                                    DownloadActivity.downloadThread = null;
                                }
                            }
                        }
                    }
                }, null, null, false, resources.getString(R.string.cancel_label),
                resources.getString(R.string.ok_label));
    }
    
    /**
     * Opens Market Dialog for trial version when user tries to upgrade
     * 
     * @param closeCurrentActivity
     *            flag set to true if current activity should be closed
     */
    public static void openMarketDialog(final boolean closeCurrentActivity) {
        
        // Picks the dialog text from the trial check, then uses the dialogView of the current
        // activity. That activity must be a PreferencesBaseActivity because of the cast.
        String message;
        if ("trial".equals("trial")) {
            message = BaseActivity.currentActivity.getResources().getString(
                    R.string.free_dialog_message_category_light_google);
        } else {
            message = BaseActivity.currentActivity.getResources().getString(R.string.full_version_text);
        }
        
        if (BaseActivity.currentActivity != null) {
            ((PreferencesBaseActivity) (BaseActivity.currentActivity)).dialogView.createDialog(
                    BaseActivity.currentActivity, (byte) 6,
                    BaseActivity.currentActivity.getResources().getString(R.string.full_version_title), message,
                    new DialogHandler() {
                        
                        @Override
                        public void handleDialog(final byte dialogType, final byte dialogResponseCode,
                                final int... dialogExtraInfo) {
                            // Response code 12 opens the store page through goToMarket. Every
                            // response dismisses the dialog, and closeCurrentActivity also
                            // finishes the current activity.
                            if (dialogResponseCode == 12) {
                                goToMarket();
                            }
                            ((PreferencesBaseActivity) (BaseActivity.currentActivity)).dialogView.dismiss();
                            if (closeCurrentActivity) {
                                BaseActivity.currentActivity.finish();
                            }
                        }
                    }, null, null, false,
                    BaseActivity.currentActivity.getString(R.string.cancel_label),
                    BaseActivity.currentActivity.getString(R.string.market_label));
            
        }
    }
    
    /**
     * Opens Market for trial version when user tries to upgrade
     */
    private static void goToMarket() {
        
        BaseActivity.currentActivity.finish();
        final Intent browse = new Intent(Intent.ACTION_VIEW);
        // The ComponentName only supplies this app's package name, from which the id in the market
        // URI is cut.
        final ComponentName comp = new ComponentName(BaseActivity.currentActivity, BaseActivity.class);
        // The package name must contain "trial", otherwise indexOf returns -1 and substring
        // throws. For com.zentatec.forevermapngtrial the market id becomes
        // com.zentatec.forevermapng.
        browse.setData(Uri.parse("market://details?id="
                + comp.getPackageName().substring(0, comp.getPackageName().indexOf("trial"))));
        BaseActivity.currentActivity.startActivity(browse);
    }
    
    /**
     * this method is handling the sliding ui animation of the menu bar and other sliding views
     * 
     * @param node
     * @param xFromDelta
     * @param xToDelta
     * @param yFromDelta
     * @param yToDelta
     * @param timer
     * @param listener
     */
    public static void slideAnimation(final ViewGroup node, final int xFromDelta, final int xToDelta,
            final int yFromDelta, final int yToDelta, final int timer, final Animation.AnimationListener listener) {
        
        // A null node does nothing. The deltas are pixel offsets from the view's layout position,
        // covered at constant speed by the linear interpolator: 0 to -300 over 200 ms moves 1.5 px
        // per ms. Without fillAfter the view returns to place when done, so the listeners set the
        // final visibility.
        if (node != null) {
            final TranslateAnimation item = new TranslateAnimation(xFromDelta, xToDelta, yFromDelta, yToDelta);
            item.setDuration(timer);
            item.setInterpolator(new LinearInterpolator());
            if (listener != null) {
                item.setAnimationListener(listener);
            }
            node.startAnimation(item);
        }
    }
    
    /**
     * No action is needed when the map version is set.
     */
    @Override
    public void onMapVersionSet() {
        
    }
    
    /**
     * Persists "mapUpdateNeeded", so the next time the menu opens, the My Maps item shows the
     * update dot.
     */
    @Override
    public void onNewVersionDetected(final int newVersion) {
        
        Logging.writeLog(TAG, "New maps version was detected: PreferencesBaseActivity", Logging.LOG_DEBUG);
        
        // update application preferences
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        final ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
        appPrefs.setPreference("mapUpdateNeeded", true);
        appPrefs.savePreferences();
    }
    
    @Override
    public void onNoNewVersionDetected() {
        
        // Only logged. "mapUpdateNeeded" is left as it was.
        Logging.writeLog(TAG, "New maps version was not detected: PreferencesBaseActivity", Logging.LOG_DEBUG);
    }
    
    @Override
    public void onVersionFileDownloadTimeout() {
        
        // A timeout on the version file is only logged and leaves "mapUpdateNeeded" unchanged.
        Logging.writeLog(TAG, "New maps version was not detected: PreferencesBaseActivity", Logging.LOG_DEBUG);
    }
    
}
