/*
 * Lets the user pick a location through one of several selection workflows and then either share
 * it or store it as the home or work place in application preferences. onCreate chooses a mode
 * from the static activityType and the "requestCode" intent extra. It then fills the details panel
 * from a place passed in the intent, from a saved home/work place, or from geocoding the current
 * position. handleItemsClick sends each click to selectPositionWorkflow, which opens a child
 * activity for a result; onActivityResult stores the returned Place and redraws it through
 * setDetailsSectionForSelectedPlace. The flags isAddressSaved, fromSettings and
 * activityResultReceived together decide what the bottom button does and whether later
 * current-position updates may replace a place the user already chose.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.search.SKAddress;

/**
 * Activity used to select a position and share it, or to save it as the home/work address.
 * <br/>
 * <br/>
 * 'share_activity.xml' has the design of this activity
 */
public class ShareActivity extends BaseActivity {

    /**
     * Activity types
     */
    public static final byte TYPE_CURRENT_POSITION = 0;
    /**
     * The values 0 to 8 match the index cases of selectPositionWorkflow, although the click
     * handler passes literal indices. Only TYPE_CURRENT_POSITION is compared with activityType
     * here; otherwise activityType is compared with 0 and with the home/work request codes.
     */
    public static final byte TYPE_FAVORITE = 1;
    public static final byte TYPE_RECENT = 2;
    public static final byte TYPE_ADDRESS = 3;
    public static final byte TYPE_LOCAL_SEARCH = 4;
    public static final byte TYPE_CONTACTS = 5;
    public static final byte TYPE_FROM_MAP = 6;
    public static final byte TYPE_FOURSQUARE_SEARCH = 7;
    public static final byte TYPE_TRIPADVISOR_SEARCH = 8;

    /**
     * Becomes true once a home or work place is stored or loaded. Together with fromSettings it
     * decides the bottom button's action, and it also stops the position selector from reopening
     * in home/work mode.
     */
    private boolean isAddressSaved;
    /**
     * initializeViews sets this to the save-home or save-work label. onCreate replaces it with the
     * delete label when a saved place is loaded. onConfigurationChanged reapplies it when no place
     * has been saved yet.
     */
    private String bottomButtonText;

    // when home address already exists in preferences, the activity is started
    // from preferences - fromSettings is set to true
    private boolean fromSettings;

    /**
     * The activity's type(home/work/etc)
     */
    public static int activityType;

    /**
     * Set to true only by the "current position" workflow. setUiForCurrentPosition reads it once
     * and resets it to false, so the extra details refresh happens at most once for each request.
     */
    public boolean mustShowCurrentPositionDetails;

    /**
     * place which has to be shared
     */
    private Place placeToShare;
    /**
     * Assigned only when the delete-confirmation dialog is built; until then it stays null, which
     * checkInternetConnection checks before dismissing it.
     */
    private DialogView dialogView;
    private TextView positionCategory;

    /**
     * true if ActivityResult is received, false otherwise
     */
    private boolean activityResultReceived;
    private TextView currentPos;
    private LinearLayout positionSelector;
    private Button shareButton;
    private Button bottomButton;
    private TextView positionDetailsName;
    private TextView positionDetailsAddress;
    private TextView positionDetailsCity;
    private TextView positionDetailsCountry;
    private ImageView poiIcon;
    private TextView sharePointText;
    private TextView sharePointAddress;
    private RelativeLayout sharePositionDetails;
    private ForeverMapApplication mapApp;
    private TextView selectPositionLabel;
    private RelativeLayout topBarDeleteButton;
    private ApplicationPreferences appPrefs;

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below, including the ones in
        // initializeViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        // When mustCloseAllActivities is set, all setup is skipped, so view fields such as
        // positionSelector stay null; onResume checks for that before using them.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = ShareActivity.this;
            BaseActivity.addActivity(this, ShareActivity.class);
            // A missing extra gives 0, which selects plain share mode, meaning the share button is
            // shown instead of the bottom button.
            int intentExtra = getIntent().getIntExtra("requestCode", 0);
            if (!openedActivitiesStack.isEmpty()) {
                // doesn't show the back button for the first activity from
                // the slide-menu which is started
                showBackButton(true);
                // Pushes only when this class is not already on top, so reopening it does not
                // stack duplicates. When it is on top and is the only entry, it is the root of the
                // workflow and gets no back button.
                if (openedActivitiesStack.peek() != ShareActivity.class) {
                    openedActivitiesStack.push(ShareActivity.class);
                } else if (openedActivitiesStack.size() <= 1) {
                    showBackButton(false);
                }
            } else {
                // With an empty stack this activity starts a new workflow. Any incoming
                // requestCode is discarded, so it always opens in share mode and becomes
                // startingWorkflow.
                intentExtra = 0;
                openedActivitiesStack.push(ShareActivity.class);
                startingWorkflow = ShareActivity.class;
                wentThroughMapWhileSelectingSearchCenter = false;
            }

            mapApp = (ForeverMapApplication) getApplicationContext();
            appPrefs = mapApp.getApplicationPreferences();

            // set the activity title
            setActivityTitle(getResources().getString(R.string.menu_bar_item_share_location));

            // When another workflow started first, only a nonzero extra replaces the static
            // activityType. A reopening without the extra therefore keeps the previous mode, for
            // example home selection started from preferences.
            if (startingWorkflow == ShareActivity.class) {
                activityType = intentExtra;
            } else if (intentExtra != 0) {
                activityType = intentExtra;
            }

            // initialize all activity's views
            initializeViews();

            /**
             * Getting saved preferences for home and work
             */
            Place homeAddress = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference("userHomePlace"));
            // Both values are decoded up front. A null result counts as "nothing saved" in the
            // branch test below.
            Place workAddress = Place.getFromPreferenceString(mapApp.getApplicationPreferences().getStringPreference("userWorkPlace"));

            // There are three sources, tried in order: a place passed in the intent, the saved
            // home/work place for the requested mode, and otherwise a geocoded current position.
            // Example: home mode with no saved home place fails the second test and falls through
            // to geocoding, so the user picks a new place.
            if (getIntent().getParcelableExtra("dataArray") != null) {
                placeToShare = getIntent().getParcelableExtra("dataArray");
                setDetailsSectionForSelectedPlace();
            } else if (activityType != 0 && (activityType != ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE || homeAddress != null) && (activityType != ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE || workAddress != null)) {
                if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                    placeToShare = homeAddress;
                    selectPositionLabel.setText(getString(R.string.selected_home_address));
                } else {
                    placeToShare = workAddress;
                    selectPositionLabel.setText(getString(R.string.selected_work_address));
                }
                setDetailsSectionForSelectedPlace();
                // fromSettings turns the bottom button into a delete action. The top-bar delete
                // button is hidden because the bottom button already does that job.
                isAddressSaved = true;
                bottomButtonText = this.getString(R.string.delete_label);
                fromSettings = true;
                topBarDeleteButton.setVisibility(View.GONE);
            } else {
                // The geocoded position is shown without the extra refresh that the explicit
                // "current" button asks for.
                isAddressSaved = false;
                fromSettings = false;
                mustShowCurrentPositionDetails = false;
                geocodeCurrentPosition();
            }

            // A nonzero type means home/work mode: the bottom button replaces the share button and
            // shows the label prepared above.
            if (activityType != 0) {
                shareButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.VISIBLE);
                bottomButton.setText(bottomButtonText);
            } else {
                shareButton.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.GONE);
            }

            /**
             * Check if the application has Internet connection. If the application is offline, the first dialog about the application going from Online to Offline will be shown.
             */
            if (activityType == TYPE_CURRENT_POSITION) {
                checkInternetConnection();
            }
            findViewById(R.id.top_bar).bringToFront();
            findViewById(R.id.recents_button).setSelected(true);
            // Both flags are cleared first and then at most the one matching the mode is set, so
            // after onCreate at most one of them is true.
            mapApp.setSelectWorkAddressFromAnotherWorkflow(false);
            mapApp.setSelectHomeAddressFromAnotherWorkflow(false);
            if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                mapApp.setSelectHomeAddressFromAnotherWorkflow(true);
                mapApp.setSelectWorkAddressFromAnotherWorkflow(false);
            } else if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) {
                mapApp.setSelectWorkAddressFromAnotherWorkflow(true);
                mapApp.setSelectHomeAddressFromAnotherWorkflow(false);
            }
        }

    }

    /**
     * Initializes all the views of the activity
     */
    public void initializeViews() {
        // Also called from onConfigurationChanged after the layout is re-inflated, so every view
        // reference here must be looked up again each time.
        ForeverMapApplication app = (ForeverMapApplication) getApplication();
        // select position workflow
        selectPositionLabel = (TextView) findViewById(R.id.select_position_label);
        positionSelector = (LinearLayout) findViewById(R.id.position_select_workflow);
        // In home/work mode the local search and contacts entries are forced visible. The next
        // call may hide local search again when the app is online.
        if (activityType != 0) {
            positionSelector.findViewById(R.id.local_search_button).setVisibility(View.VISIBLE);
            positionSelector.findViewById(R.id.local_search_button_textview).setSelected(true);
            positionSelector.findViewById(R.id.contacts_button).setVisibility(View.VISIBLE);
            positionSelector.findViewById(R.id.contacts_button_textview).setSelected(true);
        }
        setLocalSearchOptionsVisibilities();
        currentPos = (TextView) findViewById(R.id.current_pos_id);

        // The selected state is set only when the layout shows this view.
        if (currentPos.getVisibility() == View.VISIBLE) {
            currentPos.setSelected(true);
        }
        sharePointText = (TextView) findViewById(R.id.selected_position_text_view);
        sharePointAddress = (TextView) findViewById(R.id.selected_position_address);
        sharePointText.setSelected(true);
        sharePositionDetails = (RelativeLayout) findViewById(R.id.share_position_details);
        sharePointText.setTypeface(app.getTypeFace());
        sharePointAddress.setTypeface(app.getTypeFace());
        positionDetailsName = (TextView) findViewById(R.id.poi_name);
        positionCategory = (TextView) findViewById(R.id.category_name);
        positionDetailsAddress = (TextView) findViewById(R.id.poi_details_address_textView);
        positionDetailsCity = (TextView) findViewById(R.id.poi_details_town_textView);
        positionDetailsCountry = (TextView) findViewById(R.id.poi_details_country_textView);
        poiIcon = (ImageView) findViewById(R.id.poi_type_image);
        positionDetailsName.setTypeface(app.getTypeFaceBold());
        positionDetailsAddress.setTypeface(app.getTypeFaceBold());
        positionDetailsCity.setTypeface(app.getTypeFace());

        shareButton = (Button) findViewById(R.id.share_button);
        bottomButton = (Button) findViewById(R.id.bottom_button);
        // The top-bar delete button is used only in home/work mode; onCreate, the save action and
        // deleteSavedAddress toggle its visibility.
        topBarDeleteButton = (RelativeLayout) findViewById(R.id.topRightButtonRelLayout);

        // home/work address selection: set the title and the bottom button text
        if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
            showBackButton(true);
            setActivityTitle(getResources().getString(R.string.select_home_activity_title));
            bottomButtonText = getString(R.string.button_save_home_address);
        } else if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) {
            showBackButton(true);
            setActivityTitle(getResources().getString(R.string.select_work_activity_title));
            bottomButtonText = getString(R.string.button_save_work_address);
        }
    }

    /**
     * Sets the place to share. If an activity result was previously handled, the place is not set.
     */
    public void setPlaceToShare(Place placeToShare) {
        // Once a child activity has returned a place, later calls cannot overwrite it. The guard
        // is lifted only by clicking the selected-position row or by deleteSavedAddress.
        if (!activityResultReceived) {
            this.placeToShare = placeToShare;
        }
    }

    /**
     * Checks if the application has Internet connection. If the application is offline, the first dialog about the application going from Online to Offline will be shown.
     */
    private void checkInternetConnection() {
        // Device connectivity is checked before the application's own online status, so the
        // no-internet dialog wins when both are off.
        if (!NetworkUtils.isInternetAvailable(ShareActivity.this)) {
            createNoInternetConnectionDialog(false, false);
        } else if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
            ((BaseActivity) currentActivity).showOfflineModeDialog(false, false, false);
        } else {
            // When both checks pass, any open dialog held in dialogView is closed. It is null in a
            // freshly created activity.
            if (dialogView != null) {
                dialogView.dismiss();
            }
        }
    }

    /**
     * starts the selected workflow to select a new position
     *
     * @param index
     */
    private void selectPositionWorkflow(int index) {
        // The index follows the TYPE_ constants. Index 0 geocodes in place with no intent, index 6
        // starts the map without a result, and every other case is started for a result below.
        Intent intent = null;
        switch (index) {
            case 0:
                // current position
                mustShowCurrentPositionDetails = true;
                geocodeCurrentPosition();
                break;
            case 1:
                // favorites
                intent = new Intent(ShareActivity.this, FavoritesActivity.class);
                break;
            case 2:
                // recents
                intent = new Intent(ShareActivity.this, RecentsActivity.class);
                break;
            case 3:
                // address search
                if (NetworkUtils.isApplicationInOnlineStatus(ShareActivity.this) && NetworkUtils.isInternetAvailable(ShareActivity.this)) {
                    intent = new Intent(ShareActivity.this, AddressSearchActivity.class);
                } else {
                    intent = new Intent(ShareActivity.this, OnboardAddressSearchActivity.class);
                }
                break;
            case 4:
                // local search
                intent = new Intent(ShareActivity.this, LocalSearchActivity.class);
            break;
            case 5:
                // contacts
                intent = new Intent(ShareActivity.this, ContactsActivity.class);
                break;
            case 6:
                // from map
                intent = new Intent(ShareActivity.this, MapWorkflowActivity.class);
                startActivity(intent);
                break;
            case 7:
                // foursquare
                intent = new Intent(ShareActivity.this, OnlineSearchActivity.class);
                // Both online-search entries open the same activity, and this extra tells it which
                // provider to use.
                intent.putExtra("onlineSearchActivity", ActivitiesRequestCodes.REQUEST_CODE_FOURSQUARE_ACTIVITY);
                break;
            case 8:
                // tripadvisor
               intent = new Intent(ShareActivity.this, OnlineSearchActivity.class);
                intent.putExtra("onlineSearchActivity", ActivitiesRequestCodes.REQUEST_CODE_TRIPADVISOR_ACTIVITY);
                break;
		default:
			break;
        }
        // Index 0 is excluded because it built no intent, and index 6 because its activity was
        // already started without a result.
        if (index != 0 && index != 6) {
            // set a request code to recognize the calling activity
            intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
            startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
        }
    }

    /**
     * Sets the UI elements for the current position
     */
    public void setUiForCurrentPosition() {
        // Views may only be touched on the UI thread, so the work is posted there and the method
        // can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // skip if activity result was received
                if (!activityResultReceived) {
                    // activityResultReceived stops a late current-position update from replacing a
                    // place the user picked in a child activity.
                    if (placeToShare != null) {
                        sharePointText.setText(placeToShare.getDisplayedName());
                        setAddressField(placeToShare, sharePointAddress);
                        setDetailsSectionForSelectedPlace();
                        if (mustShowCurrentPositionDetails) {
                            mustShowCurrentPositionDetails = false;
                            // setUiForSelectedLocation only calls
                            // setDetailsSectionForSelectedPlace again, so the flag causes one
                            // extra refresh of the details panel.
                            setUiForSelectedLocation();
                        }
                    } else {
                        // With no place, the header falls back to the generic current-position
                        // label and the address line is hidden.
                        Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG)
                                .show();
                        sharePointText.setText(getString(R.string.current_position_label));
                        sharePointAddress.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Handles the clicks on items from Share Activity
     *
     * @param v
     */
    public void handleItemsClick(View v) {
        closeMenuIfOpen(v);
        // force UI restoration (if a previous activity was "from map")
        mapApp.connectActivitiesToMap = null;
        ForeverMapApplication.connectActivitiesToMapAction = 0;

        switch (v.getId()) {
            case R.id.share_button:
                // Sharing needs a place; without one the user only gets a toast.
                if (placeToShare != null) {
                    sharePlace(placeToShare);
                } else {
                    Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.current_button:
                // close the position selector and show the details section
                animatePositionSelector(false);
                selectPositionWorkflow(0);
                break;

            case R.id.from_map_button:
                // The map action depends on the mode: home, work, or plain share.
                wentThroughMapWhileSelectingSearchCenter = true;
                if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_HOME_ADDRESS_TO_MAP;
                } else if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) {
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_WORK_ADDRESS_TO_MAP;
                } else {
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_SHARE_TO_MAP;
                }
                selectPositionWorkflow(6);
                break;

            case R.id.address_button:
                selectPositionWorkflow(3);
                break;

            case R.id.local_search_button:
                selectPositionWorkflow(4);
                break;

            case R.id.tripadvisor_search_button:
                selectPositionWorkflow(8);
                break;

            case R.id.foursquare_search_button:
                selectPositionWorkflow(7);
                break;

            case R.id.contacts_button:
                // select from contacts
                selectPositionWorkflow(5);
                break;

            case R.id.recents_button:
                // recent searches
                selectPositionWorkflow(2);
                break;

            case R.id.favorites_button:
                // favorites
                selectPositionWorkflow(1);
                break;

            case R.id.selected_position_layout:
                // close/open the position selector
                activityResultReceived = false;
                // The selector opens only in share mode or when no home/work place is saved, and
                // it closes only when a place exists. Example: home mode with a saved place
                // ignores the click.
                if (positionSelector.getVisibility() == View.GONE) {
                    if (activityType == 0 || !isAddressSaved) {
                        animatePositionSelector(true);
                    }
                } else if (placeToShare != null) {
                    animatePositionSelector(false);
                } else {
                    Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
                    sharePointText.setText(getString(R.string.current_position_label));
                    sharePointAddress.setVisibility(View.GONE);
                }
                currentPos.setSelected(true);
                sharePointText.setSelected(true);
                break;
            case R.id.topRightButton:
                // delete position
                dialogView = new DialogView();
                String dialogTitle, dialogMessage;
                if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                    dialogTitle = getString(R.string.delete_home_dialog_title);
                    dialogMessage = getString(R.string.delete_home_dialog_message);
                } else {
                    dialogTitle = getString(R.string.delete_work_dialog_title);
                    dialogMessage = getString(R.string.delete_work_dialog_message);
                }
                // In the handler, buttonID 12 deletes the saved place and 11 only dismisses the
                // dialog.
                dialogView.createDialog(this, (byte) 6, dialogTitle, dialogMessage, new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogID, byte buttonID, int... buttonTypes) {
                        if (buttonID == 12) {
                            deleteSavedAddress();
                        } else if (buttonID == 11) {
                            dialogView.dismiss();
                        }
                    }
                }, null, null, true, getString(R.string.cancel_label), getString(R.string.ok_label));
                break;

            case R.id.bottom_button:
                // saves the selected address, deletes the saved one, or launches the navigation to the saved address
                if (!isAddressSaved || fromSettings) {
                    if (!fromSettings) {
                        // save address
                        if (placeToShare != null) {
                            // Every mode other than home is stored under the work key.
                            if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                                appPrefs.setPreference("userHomePlace", placeToShare.toPreferenceString());
                                selectPositionLabel.setText(getString(R.string.selected_home_address));
                                Toast.makeText(this, getString(R.string.home_saved_toast_message), Toast.LENGTH_SHORT).show();
                            } else {
                                appPrefs.setPreference("userWorkPlace", placeToShare.toPreferenceString());
                                selectPositionLabel.setText(getString(R.string.selected_work_address));
                                Toast.makeText(this, getString(R.string.work_saved_toast_message), Toast.LENGTH_SHORT).show();
                            }
                            // setPreference alone does not persist the value; savePreferences
                            // writes it out.
                            appPrefs.savePreferences();
                            // The button's next press navigates, and the top-bar delete button
                            // becomes the way to remove the place.
                            bottomButton.setText(getString(R.string.take_me_there));
                            isAddressSaved = true;
                            topBarDeleteButton.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        deleteSavedAddress();
                    }
                    break;
                }

                // Navigation starts directly only when the status equals 3. Any other status is
                // passed to the base-class helper, which either shows a download dialog or opens
                // the download status screen.
                byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                if (soundFilesStatus == 3) {
                    Intent intent = new Intent(this, MapWorkflowActivity.class);
                    intent.putExtra("placeToNavigate", placeToShare);
                    // The intent carries the place as an extra and is also handed to
                    // MapWorkflowActivity through setMapIntentData; this activity then finishes.
                    MapWorkflowActivity.setMapIntentData(intent);
                    startActivity(intent);
                    finish();
                } else {
                    createDownloadSoundFilesDialogOrStartDownloadStatusActivity(placeToShare, soundFilesStatus, false);
                }
                break;
		default:
			break;
        }
    }

    /**
     * Makes the position selector elements visible/invisible (with animations)
     *
     * @param mode
     */
    private void animatePositionSelector(boolean mode) {
        // When opening, the selector becomes visible at once and the details panel is hidden when
        // the animation starts. When closing, both changes wait for the animation to end, so the
        // selector stays visible while it slides away.
        if (mode) {
            positionSelector.setVisibility(View.VISIBLE);
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    sharePositionDetails.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
            };
            this.animateUpDownPositionSelector(true, positionSelector, listener);
        } else {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    positionSelector.setVisibility(View.GONE);
                    // set ui for new position
                    sharePositionDetails.setVisibility(View.VISIBLE);
                }
            };
            this.animateUpDownPositionSelector(false, positionSelector, listener);

        }
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
                // Only the presence of data decides whether the place changes; returning without
                // data keeps the current place.
                if (data != null) {
                    placeToShare = (Place) data.getParcelableExtra("dataArray");
                    // Setting the flag before the redraw stops current-position callbacks from
                    // overwriting this choice.
                    activityResultReceived = true;
                    setUiForSelectedLocation();
                    // Visibility is switched directly here without animatePositionSelector's
                    // animation.
                    positionSelector.setVisibility(View.GONE);
                    sharePositionDetails.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the UI elements for the new location
     */
    private void setUiForSelectedLocation() {
        setDetailsSectionForSelectedPlace();
    }

    /**
     * Fills the details section with the data of the place to share
     */
    protected void setDetailsSectionForSelectedPlace() {
            // placeToShare must be non-null. Category IDs 1 to 8 get a category icon and the
            // string resource named "category_" plus the ID, for example "category_4" for 4; any
            // other ID gets a fixed icon and no category line.
            if (placeToShare.getCategoryID() == 3 || placeToShare.getCategoryID() == 5 || placeToShare.getCategoryID() == 1 ||
                    placeToShare.getCategoryID() == 6 || placeToShare.getCategoryID() == 4 ||
                    placeToShare.getCategoryID() == 8 || placeToShare.getCategoryID() == 7 ||
                    placeToShare.getCategoryID() == 2) {
                positionCategory.setVisibility(View.VISIBLE);
                poiIcon.setImageResource(Place.getImageResourceId(placeToShare.getCategoryID(), this, false, true, false));
                // set category name
                positionCategory.setText(getResources().getIdentifier("category_" + Integer.toString(placeToShare.getCategoryID()),
                        "string", this.getPackageName()));
            } else {
                poiIcon.setImageResource(R.drawable.icon_cat_210);
                positionCategory.setVisibility(View.GONE);
            }
            positionDetailsName.setText(placeToShare.getDisplayedName());
            // This changes the Place object itself, so anything that later shares or saves it sees
            // the displayed name as its name.
            placeToShare.setName(placeToShare.getDisplayedName());
            // The three fields are cleared first so lines from an earlier place do not stay when
            // the new one lacks them.
            positionDetailsAddress.setText("");
            positionDetailsCity.setText("");
            positionDetailsCountry.setText("");
            // Each structured line is shown only when its main part exists, with the secondary
            // part added when present. Example: street "Main" with a null number shows just
            // "Main"; a null city leaves the city line empty even if a postal code exists.
            if (placeToShare.getAddress() != null) {
                SKAddress address = placeToShare.getAddress();
                if (address.getStreet() != null) {
                    if (address.getNumber() != null) {
                        positionDetailsAddress.setText(address.getStreet() + " " + address.getNumber());
                    } else {
                        positionDetailsAddress.setText(address.getStreet());
                    }
                }
                if (address.getCity() != null) {
                    if (address.getPostalCode() != null) {
                        positionDetailsCity.setText(address.getPostalCode() + " " + address.getCity());
                    } else {
                        positionDetailsCity.setText(address.getCity());
                    }
                }
                if (address.getCountryName() != null) {
                    if (address.getState() != null) {
                        positionDetailsCountry.setText(address.getState() + " " + address.getCountryName());
                    } else {
                        positionDetailsCountry.setText(address.getCountryName());
                    }
                }
            } else {
                // Without a structured address the formatted text is split on newlines. Two lines
                // fill address and city, one line fills address only, and three or more leave all
                // three fields empty.
                String[] add = placeToShare.getFormattedAddress().split("\n");
                if (add.length == 2) {
                    positionDetailsAddress.setText(add[0]);
                    positionDetailsCity.setText(add[1]);
                } else if (add.length == 1) {
                    positionDetailsAddress.setText(add[0]);
                }
            }
            // set corresponding address text
            setAddressField(placeToShare, sharePointAddress);
            sharePointText.setText(placeToShare.getDisplayedName());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
        // The forced-exit preference is read again on each resume because it may have changed
        // while this activity was in the background.
        mustCloseAllActivities = app.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = ShareActivity.this;
        }
        startDownloadStatusesActivityWhenFromNotification();
        // positionSelector is null when onCreate skipped setup. Otherwise the search buttons are
        // refreshed because connectivity may have changed while the user was away.
        if (positionSelector != null) {
            setLocalSearchOptionsVisibilities();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this class from BaseActivity's activity registry, matching the addActivity call
        // in onCreate.
        BaseActivity.removeActivity(ShareActivity.class);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // skip the view restoration when all activities must be closed
        if (!mustCloseAllActivities) {
            // The menu bar must exist before its scroll offset can be read and restored after
            // re-inflation.
            if (menuBarScrollView == null) {
                initializeMenuBar();
            }
            // save the scroll position for the custom menu
            int menuBarLastPositionY = menuBarScrollView.getScrollY();

            // save activities fields
            int temp = positionSelector.getVisibility();
            // Selector visibility and header text are captured before setContentView replaces
            // every view, because the new views start from the layout defaults.
            String shareText = sharePointText.getText().toString();

            super.onConfigurationChanged(newConfig);

            // Re-inflating drops all old view references, so initializeViews has to rebind them
            // right after.
            setContentView(R.layout.share_activity);
            // re-initialize the views of the activity
            initializeViews();

            findViewById(R.id.top_bar).bringToFront();
            if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                showBackButton(true);
                setActivityTitle(getResources().getString(R.string.select_home_activity_title));
                bottomButtonText = getString(R.string.button_save_home_address);
            } else if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) {
                showBackButton(true);
                setActivityTitle(getResources().getString(R.string.select_work_activity_title));
                bottomButtonText = getString(R.string.button_save_work_address);
            } else {
                setActivityTitle(getResources().getString(R.string.menu_bar_item_share_location));
            }
            // restore activity fields
            sharePointText.setText(shareText);
            // The details panel is rebuilt only when a place exists, since
            // setDetailsSectionForSelectedPlace cannot handle null.
            if (placeToShare != null) {
                setDetailsSectionForSelectedPlace();
            }
            // restore the position selector after the screen has been rotated
            if (temp == View.VISIBLE) {
                positionSelector.setVisibility(View.VISIBLE);
                sharePositionDetails.setVisibility(View.GONE);
            } else {
                positionSelector.setVisibility(View.GONE);
                sharePositionDetails.setVisibility(View.VISIBLE);
            }

            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);

            findViewById(R.id.recents_button).setSelected(true);
            // restore bottom button (its text and visibility)
            if (activityType != 0) {
                shareButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.VISIBLE);
                if (isAddressSaved && !fromSettings) {
                    bottomButton.setText(getString(R.string.take_me_there));
                    topBarDeleteButton.setVisibility(View.VISIBLE);
                } else if (!fromSettings) {
                    bottomButton.setText(bottomButtonText);
                } else {
                    bottomButton.setText(getString(R.string.delete_label));
                }
                // The "selected" label is reapplied only when a place is saved; otherwise the
                // layout's default text stays.
                if (isAddressSaved && activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                    selectPositionLabel.setText(ShareActivity.this.getString(R.string.selected_home_address));
                } else if (isAddressSaved && activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) {
                    selectPositionLabel.setText(ShareActivity.this.getString(R.string.selected_work_address));
                }
            } else {
                shareButton.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.GONE);
            }
        } else {
            // In forced-exit state no views are rebuilt and only the base class handles the
            // change.
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Delete saved address from preferences and change the UI to be able to select a new home/work address
     */
    private void deleteSavedAddress() {
        // Writing null removes the stored place. As with saving, any mode other than home is
        // treated as work.
        if (activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
            appPrefs.setPreference("userHomePlace", (String) null);
            bottomButton.setText(getString(R.string.button_save_home_address));
        } else {
            appPrefs.setPreference("userWorkPlace", (String) null);
            bottomButton.setText(getString(R.string.button_save_work_address));
        }
        appPrefs.savePreferences();
        selectPositionLabel.setText(getString(R.string.select_position));
        // The selector reappears so a new place can be chosen. Clearing all three flags puts the
        // bottom button back into save mode and lets current-position updates through again.
        sharePositionDetails.setVisibility(View.GONE);
        positionSelector.setVisibility(View.VISIBLE);
        topBarDeleteButton.setVisibility(View.GONE);
        isAddressSaved = false;
        fromSettings = false;
        activityResultReceived = false;
    }

    /**
     * Finishes the current activity and starts the previous one on the stack of opened activities. If the stack is empty, the superclass's behaviour is performed.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is rebuilt from the shared stack instead of the system back stack.
        // Example: [Preferences, Share] pops to [Preferences] and starts preferences. [Share]
        // alone is not popped, matches the root test, is cleared, and opens the map.
        CustomMapOperations.getInstance().clearSearchResults(true);
        if (!openedActivitiesStack.isEmpty()) {
            if (openedActivitiesStack.size() > 1) {
                openedActivitiesStack.pop();
            }
            finish();
            if (openedActivitiesStack.peek() == ShareActivity.class && openedActivitiesStack.size() <= 1) {
                openedActivitiesStack.clear();
                startActivity(new Intent(this, MapWorkflowActivity.class));
            } else {
                Intent intent = new Intent(this, openedActivitiesStack.peek());
                // The menu scroll offset is passed on so the next activity can restore it.
                intent.putExtra("scrollBarPosition", scrollY);
                startActivity(intent);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finishes the current activity and starts the previous one on the stack of opened activities. If the stack is empty, the superclass's behaviour is performed.
     */
    @Override
    public void backButtonHandler(View v) {
        // Same stack logic as onBackPressed, used for the on-screen back button.
        CustomMapOperations.getInstance().clearSearchResults(true);
        if (!openedActivitiesStack.isEmpty()) {
            if (openedActivitiesStack.size() > 1) {
                openedActivitiesStack.pop();
            }
            finish();
            if (openedActivitiesStack.peek() == ShareActivity.class && openedActivitiesStack.size() <= 1) {
                openedActivitiesStack.clear();
                startActivity(new Intent(this, MapWorkflowActivity.class));
            } else {
                Intent intent = new Intent(this, openedActivitiesStack.peek());
                intent.putExtra("scrollBarPosition", scrollY);
                startActivity(intent);
            }
        } else {
            super.backButtonHandler(v);
        }
    }

    /**
     * Sets the corresponding visibility for local search buttons, depending on application's online status
     */
    public void setLocalSearchOptionsVisibilities() {
        // Counts as offline when either the app's online status or the device connection is off.
        // Offline shows only onboard local search; online shows the two online-search buttons
        // instead.
        boolean isOffline = (!NetworkUtils.isApplicationInOnlineStatus(this)) || (!NetworkUtils.isInternetAvailable(this));
        if (isOffline) {
            positionSelector.findViewById(R.id.local_search_button).setVisibility(View.VISIBLE);
            positionSelector.findViewById(R.id.tripadvisor_search_button).setVisibility(View.GONE);
            positionSelector.findViewById(R.id.foursquare_search_button).setVisibility(View.GONE);
        } else {
            positionSelector.findViewById(R.id.local_search_button).setVisibility(View.GONE);
            positionSelector.findViewById(R.id.tripadvisor_search_button).setVisibility(View.VISIBLE);
            positionSelector.findViewById(R.id.foursquare_search_button).setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed in home/work mode when the workflow started from preferences.
        // The back key closes the menu bar first, then the search dialog, and only then navigates
        // back.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ((activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE || activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) && (startingWorkflow == PreferencesActivity.class)) {
                return handled;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
                // The scroll offset is saved before the menu closes so it can be passed on when
                // navigating later.
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
                return handled;
            } else if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
                dismissSearchDialog();
                return handled;
            } else {
                onBackPressed();
                return handled;
            }
        }
        // All other keys, and the menu key in any other mode, go to the base class.
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

}
