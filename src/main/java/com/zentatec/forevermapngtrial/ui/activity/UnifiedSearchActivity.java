package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

/**
 * This activity lets the user choose between the online and offline search options
 */
public class UnifiedSearchActivity extends BaseActivity {

    // constant used to know the current layout mode, online or offline
    public static final byte OFFLINE_OPTION = 0;

    public static final byte ONLINE_OPTION = 1;

    /**
     * Holds the option last passed to setLayoutMode; -1 until the first call.
     */
    public static byte INTERNET_CONNECTION_LAYOUT_MODE = -1;

    // item clicked boolean
    private boolean itemClicked;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // call super
        super.onCreate(savedInstanceState);
        // get the layout description
        setContentView(R.layout.navigate_activity);
        // hide both layouts
        findViewById(R.id.navigate_activity_online_layout).setVisibility(View.GONE);
        findViewById(R.id.navigate_activity_offline_layout).setVisibility(View.GONE);

        // set the online layout
        if (NetworkUtils.isApplicationInOnlineStatus(this) &&
                NetworkUtils.isInternetAvailable(this)) {
            // The online layout needs both the application's online status and an actual
            // connection.
            setLayoutMode(ONLINE_OPTION);
        } else {
            // set the offline layout
            setLayoutMode(OFFLINE_OPTION);
        }

        // set the itemClicked false initially
        itemClicked = false;

        // if the activity must be closed
        if (mustCloseAllActivities) {
            // check also if the sd card dialog has been shown
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // set the current activity
            currentActivity = this;
            // add activity on the list of activities
            BaseActivity.addActivity(this, UnifiedSearchActivity.class);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (!mustCloseAllActivities) {
            if (menuBarScrollView == null) {
                initializeMenuBar();
            }
            // The scroll position is read before setContentView replaces the menu views.
            int menuBarLastPositionY = menuBarScrollView.getScrollY();
            super.onConfigurationChanged(newConfig);
            setContentView(R.layout.navigate_activity);
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
        } else {
            super.onConfigurationChanged(newConfig);
        }
        // hide both layouts
        findViewById(R.id.navigate_activity_online_layout).setVisibility(View.GONE);
        // Runs in both branches, so the layout mode is rechecked after every configuration change.
        findViewById(R.id.navigate_activity_offline_layout).setVisibility(View.GONE);

        // set the online layout
        if (NetworkUtils.isApplicationInOnlineStatus(this) &&
                NetworkUtils.isInternetAvailable(this)) {
            setLayoutMode(ONLINE_OPTION);
        } else {
            // set the offline layout
            setLayoutMode(OFFLINE_OPTION);
        }
    }


    public void handleItemsClick(View v) {

        // Further taps are ignored until the flag is reset in onResume or after an online search
        // attempt, so a double tap starts only one activity.
        if (!itemClicked) {
            itemClicked = true;
            switch (v.getId()) {
                case R.id.coordinates_layout:
                    Intent nextIntent = new Intent(this, CoordinateSearchActivity.class);
                    // When not on the map, this screen and the other tracked activities are closed
                    // before the next search starts.
                    if (!isMap) {
                        finish();
                        BaseActivity.destroysActivities(false);
                    }
                    // Coordinate and address searches start with an empty workflow stack; category
                    // and local search keep it.
                    openedActivitiesStack.clear();
                    // The starting workflow differs per target: this class for coordinates, null
                    // for address search.
                    startingWorkflow = UnifiedSearchActivity.class;
                    wentThroughMapWhileSelectingSearchCenter = false;
                    startActivity(nextIntent);
                    break;
                case R.id.address_search_layout:
                    // Without both online status and connectivity, the onboard address search is
                    // opened instead.
                    if (NetworkUtils.isApplicationInOnlineStatus(this)
                            && NetworkUtils.isInternetAvailable(this)) {
                        nextIntent = new Intent(UnifiedSearchActivity.this,
                                AddressSearchActivity.class);
                    } else {
                        nextIntent = new Intent(UnifiedSearchActivity.this,
                                OnboardAddressSearchActivity.class);
                    }
                    if (!isMap) {
                        finish();
                        BaseActivity.destroysActivities(false);
                    }
                    openedActivitiesStack.clear();
                    startingWorkflow = null;
                    wentThroughMapWhileSelectingSearchCenter = false;
                    startActivity(nextIntent);
                    break;
                case R.id.category_search_layout:
                    nextIntent = new Intent(UnifiedSearchActivity.this, CategorySearchActivity.class);
                    if (!isMap) {
                        finish();
                        BaseActivity.destroysActivities(false);
                    }
                    wentThroughMapWhileSelectingSearchCenter = false;
                    startActivity(nextIntent);
                    break;
                case R.id.local_search_layout:
                    nextIntent = new Intent(UnifiedSearchActivity.this, LocalSearchActivity.class);
                    if (!isMap) {
                        finish();
                        BaseActivity.destroysActivities(false);
                    }
                    wentThroughMapWhileSelectingSearchCenter = false;
                    startActivity(nextIntent);
                    break;
                case R.id.tripadvisor_layout:
                    tryGoingToOnlineSearch(OnlineSearchActivity.class, ActivitiesRequestCodes.REQUEST_CODE_TRIPADVISOR_ACTIVITY);
                    // Reset at once because tryGoingToOnlineSearch may only show a dialog and stay
                    // on this screen.
                    itemClicked = false;
                    break;
                case R.id.foursquare_layout:
                    tryGoingToOnlineSearch(OnlineSearchActivity.class, ActivitiesRequestCodes.REQUEST_CODE_FOURSQUARE_ACTIVITY);
                    itemClicked = false;
                    break;
                default:
                    break;
            }
        }

    }


    /*
     * (non-Javadoc)
     *
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {

        // call super
        super.onResume();
        // Keeps the soft keyboard hidden whenever the screen returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // set the itemClicked false initially
        itemClicked = false;
        // get the main application object
        ForeverMapApplication foreverMapapp = (ForeverMapApplication) getApplicationContext();
        // get the mustCloseAllActivities field saved in preferences
        mustCloseAllActivities = foreverMapapp.getApplicationPreferences().getBooleanPreference(
                "forcedExit");

        // check if the activity must be closed
        if (mustCloseAllActivities) {
            // check also if the sd card dialog has been shown
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // set the itemClicked false initially
        itemClicked = false;
        // hide both layouts
        findViewById(R.id.navigate_activity_online_layout).setVisibility(View.GONE);
        findViewById(R.id.navigate_activity_offline_layout).setVisibility(View.GONE);

        // set the online layout
        if (NetworkUtils.isApplicationInOnlineStatus(this) &&
                NetworkUtils.isInternetAvailable(this)) {
            setLayoutMode(ONLINE_OPTION);
        } else {
            // set the offline layout
            setLayoutMode(OFFLINE_OPTION);
        }

        startDownloadStatusesActivityWhenFromNotification();

        // reset the static fields used to handle the workflow
        if (!openedActivitiesStack.isEmpty()) {
            openedActivitiesStack.clear();
        }
        startingWorkflow = UnifiedSearchActivity.class;
        wentThroughMapWhileSelectingSearchCenter = false;
        openedActivitiesStack.push(UnifiedSearchActivity.class);
    }

    @Override
    public void onBackPressed() {
        if(!openedActivitiesStack.isEmpty()){
            // Removes this screen's entry before going back to the map.
            openedActivitiesStack.pop();
        }
        // The map is started explicitly before this activity finishes.
        startActivity(new Intent(this, MapWorkflowActivity.class));
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {

        // remove this activity from the list of opened activities
        BaseActivity.removeActivity(UnifiedSearchActivity.class);

        // call the super implementation
        super.onDestroy();
    }


    /**
     * Sets the layout according to the value given as parameter and to the
     * internet connection status
     * @param option can be {@link #OFFLINE_OPTION} or {@link #ONLINE_OPTION}
     */
    private void setLayoutMode(byte option) {
        // Recorded before the views change, so the field always reflects the requested option.
        INTERNET_CONNECTION_LAYOUT_MODE = option;
        if (option == ONLINE_OPTION) {
            findViewById(R.id.unified_search_online_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.unified_search_offline_layout).setVisibility(View.GONE);
            setActivityTitle(getResources().getString(R.string.online_search_label));
        } else { // OFFLINE MODE
            findViewById(R.id.unified_search_offline_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.unified_search_online_layout).setVisibility(View.GONE);
            setActivityTitle(getResources().getString(R.string.offline_search_label));
        }
    }


    /**
     * If the internet connection is available it will start online search
     * according to the parameter it receives, otherwise it will notify the user
     * about the internet connection
     */
    private void tryGoingToOnlineSearch(final Class activityClass,
                                        final int activityToStart) {

        if (NetworkUtils.isInternetAvailable(this)) {
            if (!isMap) {
                finish();
                BaseActivity.destroysActivities(false);
            }
            startingWorkflow = UnifiedSearchActivity.class;
            wentThroughMapWhileSelectingSearchCenter = false;
            Intent i = new Intent(this, activityClass);
            // The code passed by the caller reaches the started activity under
            // "onlineSearchActivity".
            i.putExtra("onlineSearchActivity", activityToStart);
            startActivity(i);
        } else {
            // Without a connection, a dialog offers a retry, which calls this method again with
            // the same arguments, or a switch to the offline layout.
            DialogView dialog = new DialogView();
            dialog.createDialog(this, (byte) 6,
                    getResources().getString(R.string.no_Internet_Connection_Label),
                    getResources().getString(R.string.internet_required_message),
                    new DialogHandler() {
                        @Override
                        public void handleDialog(byte dialogType, byte action,
                                                 int... args) {
                            // 12: retry, 11: switch to the offline search
                            if (action == 12) {
                                tryGoingToOnlineSearch(activityClass, activityToStart);
                            } else if (action == 11) {
                                setLayoutMode(OFFLINE_OPTION);
                            }
                        }
                    }, null, null, true, getResources().getString(R.string.offline_search_label), getResources().getString(R.string.retry_label));
        }
    }
}
