/*
 * Shows the navigate menu, picking an online or an offline layout from the app's online status and
 * internet availability, and routes each menu click to a screen that chooses a destination. A
 * chosen place comes back through onActivityResult as a Parcelable under "dataArray" and is
 * forwarded under PLACE_TO_NAVIGATE to MapWorkflowActivity before this activity finishes. An
 * incoming intent that already carries "dataArray" takes the same route straight from onCreate.
 * The itemClicked flag lets one click act at a time; it is cleared on resume, on a result, and on
 * the paths that stay on this screen. The layout choice is redone in onCreate,
 * onConfigurationChanged and onResume, and the public static INTERNET_CONNECTION_LAYOUT_MODE keeps
 * the last choice beyond this instance.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

/**
 * Navigate menu activity offering the ways of choosing a destination, with an
 * online and an offline layout
 * 
 */
public class NavigateActivity extends BaseActivity {

    /** The internet connection layout mode. */
    public static byte INTERNET_CONNECTION_LAYOUT_MODE = -1;

    /** The constant used for moving data with intent extras */
    public static final String PLACE_TO_NAVIGATE = "placeToNavigate";

    /** The constant used for moving data with intent extras */
    public static final String FROM_NAVIGATE_MENU = "fromNavigateMenu";

    /**
     * Passed to setLayoutMode to show the online layout; setLayoutMode treats every other value,
     * including OFFLINE_OPTION, as offline.
     */
    public static final byte ONLINE_OPTION = 1;

    public static final byte OFFLINE_OPTION = 0;

    /**
     * Click guard: true from the first handled click until something resets it, so a double tap
     * cannot start two screens.
     */
    private boolean itemClicked;

    /**
     * Builds the screen, then either exits because of a forced close, forwards an incoming
     * destination to the map, or stays as the menu.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigate_activity);
        // Online needs both the application's online status and a live connection; failing either
        // one gives the offline layout.
        if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
            setLayoutMode(ONLINE_OPTION);
        } else {
            setLayoutMode(OFFLINE_OPTION);
        }
        // Both unified search panels start hidden whichever layout mode was chosen.
        findViewById(R.id.unified_search_online_layout).setVisibility(View.GONE);
        findViewById(R.id.unified_search_offline_layout).setVisibility(View.GONE);
        itemClicked = false;
        // On a forced close the SD card dialog is shown at most once; if it was already shown the
        // activity just finishes.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // Registration and title are skipped when closing, so a closing instance is never
            // recorded as current.
            currentActivity = this;
            addActivity(this, NavigateActivity.class);
            setActivityTitle(getResources().getString(R.string.menu_bar_item_navigate));
            // A destination passed in by the caller skips the menu: it goes to the map under
            // PLACE_TO_NAVIGATE and this screen finishes.
            if (getIntent().getParcelableExtra("dataArray") != null) {
                final Intent mapIntent = new Intent(NavigateActivity.this, MapWorkflowActivity.class);
                mapIntent.putExtra(PLACE_TO_NAVIGATE, (Parcelable) getIntent().getParcelableExtra("dataArray"));
                MapWorkflowActivity.setMapIntentData(mapIntent);
                startActivity(mapIntent);
                finish();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Holds the menu bar's scroll offset across setContentView, which replaces the views, so
        // the menu can be restored to the same position.
        int menuBarLastPositionY;
        if (!mustCloseAllActivities) {
            // The scroll view is built first if missing, so getScrollY below has a view to read.
            if (menuBarScrollView == null) {
                initializeMenuBar();
            }
            menuBarLastPositionY = menuBarScrollView.getScrollY();
            super.onConfigurationChanged(newConfig);
            setContentView(R.layout.navigate_activity);
            setActivityTitle(getResources().getString(R.string.menu_bar_item_navigate));
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
        } else {
            super.onConfigurationChanged(newConfig);
        }
        // The freshly inflated layout shows neither choice on its own, so the online or offline
        // mode is applied again after every configuration change.
        if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
            setLayoutMode(ONLINE_OPTION);
        } else {
            setLayoutMode(OFFLINE_OPTION);
        }
        findViewById(R.id.unified_search_online_layout).setVisibility(View.GONE);
        findViewById(R.id.unified_search_offline_layout).setVisibility(View.GONE);
    }

    /**
     * Handles the clicks on the navigate menu items; only the first click is
     * handled until the flag is reset.
     * 
     * @param view
     *            the clicked item
     */
    public void handleItemsClick(final View view) {
        // Only the first click acts; later clicks are ignored until itemClicked is cleared.
        if (!itemClicked) {
            itemClicked = true;
            final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
            switch (view.getId()) {
            case R.id.navigate_address_search_layout:
                /* start the online/offline address search form */
                Intent nextIntent;

                // Same online test as the layout: the online address search needs online status
                // and a connection, otherwise the onboard search opens.
                if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
                    nextIntent = new Intent(NavigateActivity.this, AddressSearchActivity.class);

                } else {
                    nextIntent = new Intent(NavigateActivity.this, OnboardAddressSearchActivity.class);
                }
                // The request code goes both in an extra and as the result code, so the child
                // knows why it was opened.
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;

            case R.id.navigate_favorites_layout:
                /* start the favorites list */
                nextIntent = new Intent(NavigateActivity.this, FavoritesActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;

            case R.id.navigate_recents_layout:
                /* start the recents list */
                nextIntent = new Intent(NavigateActivity.this, RecentsActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case R.id.navigate_local_search_layout:
                nextIntent = new Intent(NavigateActivity.this, LocalSearchActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case R.id.navigate_contacts_layout:
                /* start the contacts list */
                nextIntent = new Intent(NavigateActivity.this, ContactsActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                // Only the contacts screen also gets FROM_NAVIGATE_MENU set to true.
                nextIntent.putExtra(FROM_NAVIGATE_MENU, true);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case R.id.navigate_home_layout:
                /* start the map activity if a home address is present */
                final Place homePlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference(
                        "userHomePlace"));
                // A stored home place is used right away; without one the user is sent to
                // ShareActivity to choose it.
                if (homePlace != null) {
                    final byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                    // Only sound file status 3 goes straight to the map; any other status clears
                    // the guard, so the menu stays usable while the dialog or status screen is
                    // handled.
                    if (soundFilesStatus == 3) {
                        final Intent mapIntent = new Intent(NavigateActivity.this, MapWorkflowActivity.class);
                        mapIntent.putExtra(PLACE_TO_NAVIGATE, homePlace);
                        MapWorkflowActivity.setMapIntentData(mapIntent);
                        startActivity(mapIntent);
                        finish();
                    } else {
                        /* the sound files are not ready: offer the download or show its status */
                        itemClicked = false;
                        createDownloadSoundFilesDialogOrStartDownloadStatusActivity(homePlace, soundFilesStatus, false);
                    }
                } else {
                    /*
                     * if the home place is not saved go to share activity for
                     * this
                     */
                    nextIntent = new Intent(NavigateActivity.this, ShareActivity.class);
                    nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                    // The ShareActivity result returns through onActivityResult, where RESULT_OK
                    // navigates to the returned place like any other pick.
                    startActivityForResult(nextIntent, 13);
                }
                break;
            case R.id.navigate_work_layout:
                /* start the map activity if a work address is present */
                final Place workPlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference(
                        "userWorkPlace"));
                // Same flow as the home case, reading the "userWorkPlace" preference instead.
                if (workPlace != null) {
                    final byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                    if (soundFilesStatus == 3) {
                        final Intent mapIntent = new Intent(NavigateActivity.this, MapWorkflowActivity.class);
                        mapIntent.putExtra(PLACE_TO_NAVIGATE, workPlace);
                        MapWorkflowActivity.setMapIntentData(mapIntent);
                        startActivity(mapIntent);
                        finish();
                    } else {
                        /* the sound files are not ready: offer the download or show its status */
                        itemClicked = false;
                        createDownloadSoundFilesDialogOrStartDownloadStatusActivity(workPlace, soundFilesStatus, false);
                    }
                } else {
                    /*
                     * if the work place is not saved go to share activity for
                     * this
                     */
                    nextIntent = new Intent(NavigateActivity.this, ShareActivity.class);
                    nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                    startActivityForResult(nextIntent, 14);
                }
                break;
            case R.id.tripadvisor_layout:
                /* if internet is available go to the online search */

                tryGoingToOnlineSearch(OnlineSearchActivity.class, ActivitiesRequestCodes.REQUEST_CODE_TRIPADVISOR_ACTIVITY);

                itemClicked = false;
                break;

            case R.id.foursquare_layout:
                /* if internet is available go to the online search */

                tryGoingToOnlineSearch(OnlineSearchActivity.class, ActivitiesRequestCodes.REQUEST_CODE_FOURSQUARE_ACTIVITY);

                itemClicked = false;
                break;
            // An unknown view id leaves itemClicked true until the next result or resume.
            default:
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Makes this instance current again, since a child screen was in front.
        super.onActivityResult(requestCode, resultCode, data);
        currentActivity = NavigateActivity.this;
        // Any RESULT_OK, whatever the request code, reads the place from "dataArray" and hands it
        // to the map, then finishes.
        if (resultCode == RESULT_OK) {
            final Intent mapIntent = new Intent(NavigateActivity.this, MapWorkflowActivity.class);
            mapIntent.putExtra(PLACE_TO_NAVIGATE, (Parcelable) data.getParcelableExtra("dataArray"));
            MapWorkflowActivity.setMapIntentData(mapIntent);
            startActivity(mapIntent);
            finish();
        } else {
            // Returning from the upgrades screen takes this screen off the activity stack, if
            // present, before finishing.
            if (resultCode == OnboardAddressSearchActivity.RESULT_WENT_TO_UPGRADES) {
                if (!openedActivitiesStack.isEmpty()) {
                    openedActivitiesStack.pop();
                }
                finish();
            }
        }
        // Cleared on every result, so cancelling a child screen makes the menu clickable again.
        itemClicked = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Checks the connection again on every resume, as it may have changed while another screen
        // was in front.
        super.onResume();
        // check for active internet connection on resume
        if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
            setLayoutMode(ONLINE_OPTION);
        } else {
            setLayoutMode(OFFLINE_OPTION);
        }
        findViewById(R.id.unified_search_online_layout).setVisibility(View.GONE);
        findViewById(R.id.unified_search_offline_layout).setVisibility(View.GONE);
        // Keeps the soft keyboard hidden when returning from a search form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        itemClicked = false;
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // The forced close flag is read again from the "forcedExit" preference, as it may have
        // been set while this screen was in the background.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadStatusesActivityWhenFromNotification();
        // Resets the stack so this menu is its only entry and the start of the navigate workflow.
        openedActivitiesStack.clear();
        startingWorkflow = NavigateActivity.class;
        wentThroughMapWhileSelectingSearchCenter = false;
        openedActivitiesStack.push(NavigateActivity.class);
    }

    /**
     * @param option
     *            the internet connection layout option to be set
     */
    private void setLayoutMode(final byte option) {
        // Written before the views are changed, so it holds the chosen option even where both
        // branches fall back to offline.
        INTERNET_CONNECTION_LAYOUT_MODE = option;
        if (option == ONLINE_OPTION) {
            findViewById(R.id.navigate_activity_online_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.navigate_activity_offline_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.navigate_activity_online_layout).setVisibility(View.GONE);
            findViewById(R.id.navigate_activity_offline_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attempts to open the online search screen.
     * 
     * @param activityClass
     *            the class of the activity that will be started
     * @param activityToStart
     *            the identifier of the online search to be opened, passed to
     *            the started activity
     */
    private void tryGoingToOnlineSearch(final Class activityClass, final int activityToStart) {
        // Checks only the connection, not the application's online status as the layout choice
        // does.
        if (NetworkUtils.isInternetAvailable(this)) {
            // if the device is connected to the internet
            final Intent searchIntent = new Intent(NavigateActivity.this, activityClass);
            searchIntent.putExtra("onlineSearchActivity", activityToStart);
            startActivityForResult(searchIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
        } else {
            // if the device is not connected to the internet
            final DialogView dialog = new DialogView();
            // Without a connection a dialog offers Retry, which calls this method again and may
            // show a new dialog, or Offline, which only switches to the offline layout and opens
            // nothing.
            dialog.createDialog(NavigateActivity.this, (byte) 6, null,
                    getResources().getString(R.string.geocoder_dialog_title), new DialogHandler() {

                        @Override
                        public void handleDialog(final byte dialogIdentifier, final byte whichButton, final int... dataArray) {
                            if (whichButton == 11) {
                                // user pressed the Retry button
                                tryGoingToOnlineSearch(activityClass, activityToStart);
                            } else if (whichButton == 12) {
                                // user pressed the Offline button
                                setLayoutMode(OFFLINE_OPTION);
                            }
                        }
                    }, null, null, false, getResources().getString(R.string.retry_label),
                    getResources().getString(R.string.offline_mode));
        }
    }
}
