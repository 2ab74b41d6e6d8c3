/*
 * Shared base for the app's screens, built on static state that every subclass reads and writes:
 * currentActivity, a class-keyed map of opened activities, a stack of activity classes for back
 * navigation, and the last two user positions with their times. initializeMenuBar builds the side
 * menu lazily and handleMenuAnimation slides it. Menu clicks only queue nextActivityIntent or set
 * backToMap, and the slide-out listener does the navigation once the animation ends. Dialog
 * helpers send the user's choice to whichever subclass is currentActivity through instanceof
 * checks. Key handling, sharing, favorites, recents, geocoding, billing bookkeeping and map
 * version callbacks also live here.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.RecentFavoriteDAO;
import com.zentatec.forevermapngtrial.google.billing.IabResult;
import com.zentatec.forevermapngtrial.google.billing.Inventory;
import com.zentatec.forevermapngtrial.http.billing.BillingThread;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.http.sync.CheckBlogUpdatesTask;
import com.zentatec.forevermapngtrial.http.sync.CreateFavoriteTask;
import com.zentatec.forevermapngtrial.http.sync.DeleteFavoriteTask;
import com.zentatec.forevermapngtrial.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapngtrial.location.SkyhookLocationThread;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.receiver.ChangeMapStyleAutoReceiver;
import com.zentatec.forevermapngtrial.ui.custom.adapter.DownloadListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.VerticalSeekBar;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.GeocoderListener;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ResourcesInstallThread;
import com.zentatec.forevermapngtrial.util.ShakeListener;
import com.zentatec.forevermapngtrial.util.SkbGeocoder;
import com.zentatec.ngx.SKMapUpdateListener;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKPlace;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Base activity for all activities used in the application
 */

public class BaseActivity extends FragmentActivity implements SKMapUpdateListener {

    private static final String TAG = "BaseActivity";

    /**
     * Tag to be used to show log information about the process of connecting to the billing server
     */
    public static final String BILLING_TAG = "BillingThread";
    /**
     * States for the connection to the google billing server
     */
    public static final byte BILLING_SERVER_NO_RESPONSE = -1;
    /**
     * These are the values of connectionToBillingServer on the splash or initial setup screen,
     * read through getConnectionToBillingServerStatus. handleBillingServerConnectionProblems waits
     * for the billing thread only on the no-response value. Only the success value moves the flow
     * past the no connection screen; the error value, and a response that never arrives, both lead
     * to initializeNoConnectionScreen.
     */
    public static final byte BILLING_SERVER_CONNECTION_SUCCESSFULL = 1;
    public static final byte BILLING_SERVER_CONNECTION_ERROR = 0;

    /**
     * Extension for the downloaded file
     */
    public static final String DOWNLOAD_SKM_FILE_EXTENSION = ".skm";
    /**
     * File name suffixes kept as public constants for the download and install code; nothing in
     * this class reads them.
     */
    public final static String DOWNLOAD_TXG_FILE_EXTENSION = ".txg";
    public final static String DOWNLOAD_ZIP_FILE_EXTENSION = ".zip";
    public static final String ZIP_NGI_FILE_EXTENSION = ".ngi";
    public static final String ZIP_NGI_DAT_FILE_EXTENSION = ".ngi.dat";

    public static final String SOUNDS_UPDATE_WAS_DONE = "soundsUpdateWasMade";
    /**
     * Intent extra key. handleMenuItemsClick puts it as true on the download statuses intent when
     * that screen is opened from the side menu, so the statuses screen can tell it apart from
     * other launches.
     */
    public static final String FROM_APPLICATION_MENU = "fromApplicationMenu";

    /**
     * Entry points of the download activity
     */
    public static final byte INSTALLED_MAPS_POINT = 3;
    /**
     * Download entry points are stored with setDownloadEntryPoint before DownloadActivity starts.
     * handleMenuItemsClick compares the stored value so it does not relaunch the same entry.
     * initSelectedElementForTheFirstTime highlights the My Maps row only for MY_MAPS_POINT and the
     * Upgrades row for every other point.
     */
    public static final byte DOWNLOAD_STATES_BY_REGION_POINT = 4;
    public static final byte COUNTRIES_MAPS_POINT = 5;
    public static final byte CONTINENTS_MAPS_POINT = 6;
    public static final byte MY_MAPS_POINT = 1;
    public static final byte UPGRADES_POINT = 2;
    /**
     * Cleared here each time openedActivitiesStack is cleared. While it is true, the hardware back
     * key relaunches the class on top of the stack even when the current screen is not the map.
     */
    public static boolean wentThroughMapWhileSelectingSearchCenter;
    /**
     * a stack to manage the opened activities
     */
    public static Stack<Class<? extends Activity>> openedActivitiesStack = new Stack<Class<? extends Activity>>();
    /**
     * activity workflow which was initially started
     */
    public static Class<? extends Activity> startingWorkflow = null;
    public static final float DEFAULT_ACCURACY = 70.0F;
    /**
     * volatile, so a value written by a location or background thread becomes visible to other
     * threads without locking. It starts at the same 70 as DEFAULT_ACCURACY.
     */
    public static volatile float currentAccuracy = 70;
    /**
     * time when the last user position was received
     */
    public static volatile long lastUserPositionTime;
    public static int NO_MAP_DATA_RESPONSE = 2;
    /**
     * main keys and context attributes which are used in multiple places in the application
     */
    public static final String INTERNET_AVAILABLE = "internetAvailable";
    /**
     * ADDRESS_CONTEXT and LOCAL_SEARCH_CONTEXT are compared, ignoring case, with
     * hardCodeMenuPressedContext in closeAllActivitiesExceptMap. The match decides whether the
     * address search or local search screen may reduce the activity list to the map.
     */
    public static final String ADDRESS_CONTEXT = "address";
    public static final String LOCAL_SEARCH_CONTEXT = "localSearch";
    public static final String DISTANCE = "distance";

    /**
     * Animations listeners for showing the menu animation
     */
    private Animation.AnimationListener listenerOn;
    /**
     * Both listeners stay null until initializeMenuBar runs. listenerOn makes the menu visible
     * when the slide-in starts. listenerOff hides the menu when the slide-out ends, then performs
     * any navigation queued by a menu click.
     */
    private Animation.AnimationListener listenerOff;
    /**
     * Coordinates of the last position received from map
     */
    public static volatile SKPosition lastUserPosition;
    /**
     * Coordinates and time of the position received before the last one
     */
    public static volatile SKPosition previousUserPosition;
    /**
     * updatePositions fills these from the old last position and time each time it accepts a new
     * position, so previous and last describe two consecutive accepted updates.
     */
    public static volatile long previousUserPositionTime;
    /**
     * the running Skyhook location thread, null if none runs
     */
    public static SkyhookLocationThread skyhookLocationsThread;
    /**
     * the number of times the current billing request was retried
     */
    public int noOfRequests;
    /**
     * Boolean specifying if current screen is a map or not.
     */
    protected boolean isMap;
    /**
     * The top bar title view
     */
    private TextView activityTitle;
    /**
     * Search types
     */
    public static final byte LOCAL_SEARCH_TYPE = 0;
    public static final byte ADDRESS_SEARCH_TYPE = 1;
    public static final byte CATEGORY_SEARCH_TYPE = 2;
    public static final byte TRIP_ADVISOR_SEARCH_TYPE = 3;
    public static final byte FOURSQUARE_SEARCH_TYPE = 4;

    /**
     * Request code of the PendingIntent aimed at ChangeMapStyleAutoReceiver.
     * setAlarmForDayNightMode builds the same code and target each time, so the rebuilt
     * PendingIntent matches the one it cancelled just before.
     */
    public static final int ALARM_DAY_NIGHT_PENDING_INTENT_ID = 1770771;
    /**
     * Both stay null until setAlarmForDayNightMode first runs. They belong to the activity
     * instance, so the cancel in that method reaches only an alarm this same instance set.
     */
    public AlarmManager alarmManager;
    public PendingIntent pendingAlarmIntent;

    /**
     * Minimum ids for favorites, search results and recents
     */
    public final static int FAVORITES_MIN_ID = 7;
    /**
     * Id bands. buildSearchResultsMap numbers search results upward from SEARCH_RESULTS_MIN_ID.
     * addOrUpdateRecent treats a place id below RECENT_MIN_ID as not being a recent's own id and
     * then matches recents by mercator coordinates instead of by id.
     */
    public final static int SEARCH_RESULTS_MIN_ID = 50000000;
    public final static int RECENT_MIN_ID = 100000000;
    /**
     * the current activity that is displayed in the application
     */
    public static Activity currentActivity;
    /**
     * The LinkedHashMap keeps insertion order and holds one activity per class. Registering a
     * second instance of the same class replaces the first, so destroysActivities would finish
     * only the latest. Only isAddressSeachActivityOpened synchronizes on it.
     */
    private static Map<Class<? extends Activity>, Activity> openedActivities = new LinkedHashMap<Class<? extends Activity>, Activity>();
    /**
     * Intent of the created activity on a click on a menu button
     */
    public Intent nextActivityIntent;
    /**
     * boolean which expresses if a new activity class start must pe performed
     */
    public boolean newActivityLaunched;
    /**
     * boolean which expresses if the application must return to the map after the menu closes.
     */
    private boolean backToMap;
    /**
     * boolean which expresses if all activities must be closed
     */
    public static boolean mustCloseAllActivities;
    /**
     * onCreate sets letMapActivityOpened and sdCardDialogAlreadyShown together with
     * mustCloseAllActivities when the map data or map objects are gone. Code outside this class
     * reads them.
     */
    public static boolean letMapActivityOpened;
    /**
     * Guard for showSDCardMountedDialog. Once it is set, no further SD card dialog is created from
     * any activity, and nothing in this class clears it.
     */
    public static boolean sdCardIsShowing;
    /**
     * a boolean to know that the sd card dialog was already shown
     */
    public static boolean sdCardDialogAlreadyShown;
    public static boolean sdCardOperationDuringSplashScreen;
    /**
     * true if the device has a small or normal screen
     */
    protected boolean runsOnSmallOrNormalScreen;
    /**
     * the menu scroll positions
     */
    protected static int prefScrollY, scrollY;
    /**
     * Null until initializeMenuBar inflates it. reinitializeTheMenuAfterConfigurationChanged sets
     * it back to null so the next initialization inflates a fresh menu for the new configuration.
     */
    public RelativeLayout menuBar;
    /**
     * Static, so it refers to the scroll view of whichever activity built or scrolled its menu
     * last. initializeMenuBar and setMenuBarScrollPosition reassign it from the current layout.
     */
    public static ScrollView menuBarScrollView;
    /**
     * true if a download package was selected
     */
    protected boolean downloadPackageSelected;
    /**
     * One instance per activity, reused for the loading indicator, the market dialog, the out of
     * space dialog and the sound files prompt. DisableLoadingIndicator and
     * liteDialogNegativeAction therefore dismiss whatever dialog it currently shows.
     */
    protected DialogView dialogView = new DialogView();
    /**
     * Static handshake between the start and end callbacks of both menu listeners. The end
     * callback sets it when it arrives before the start callback, and the late start callback then
     * only resets it.
     */
    private static boolean animationAlreadyStarted;
    protected RelativeLayout searchDialog;
    /**
     * Horizontal list elements
     */
    protected RelativeLayout horizontalListLayout;
    /**
     * Read by menuButtonHandler. When the horizontal list is hidden on the map, the north
     * indicator is shown again only if this flag is true.
     */
    protected boolean isNorthIndicatorVisible;
    protected SKRouteManager skRouteManager;
    /**
     * The highlighted menu row. handleMenuItemsClick moves the highlight only when a row is
     * already set here and the clicked row has a different id.
     */
    private RelativeLayout currentSelectedMenuElement;
    /**
     * hardcode menu pressed
     */
    protected static String hardCodeMenuPressedContext;
    /**
     * Set by the hardware menu key in onKeyDown and used once by closeAllActivitiesExceptMap,
     * which clears it before reducing the activity list.
     */
    protected static boolean hardCodeMenuPressed;
    /**
     * back button of the current activity
     */
    private ImageView backButton;
    /**
     * menu button of the current activity
     */
    private ImageView menuBarButton;
    /**
     * view that represents the background shown behind the menu
     */
    private View menuBarBackground;
    /**
     * Records which top-bar button is visible. showBackButton writes it, and on large screens the
     * menu slide code uses it to choose whether the back button or the menu button is hidden
     * during the slide-in and shown again after.
     */
    private boolean isBackButtonShowing;
    /**
     * boolean which is true if the pressed button was "add a new element"
     */
    public boolean addNewPressed;
    /**
     * boolean which is true if the menu is currently sliding back
     */
    private boolean menuIsSlidingBack;
    /**
     * the separator shown next to the activity title
     */
    private ImageView separator;
    /**
     * True from the start callback to the end callback of a menu slide. handleMenuAnimation
     * ignores requests while it is true, so a second tap during an animation does nothing.
     */
    public boolean isStarted;
    /**
     * the view which is shown when the rate app dialog is shown
     */
    protected View rateAppLayout;
    /**
     * destination used when navigation starts after downloading the sound files
     */
    private Place naviDestinationPlace;


    /**
     * Runs a linear translation by the given deltas for duration milliseconds; a null layout is
     * skipped. A view animation does not move the view's layout position, so the listeners must
     * set visibility themselves. Example: the menu slide-in uses fromX = minus the menu width and
     * toX = 0 over 250 ms.
     */
    public static void slideAnimation(final ViewGroup layout, int fromXDelta, int toXDelta, int fromYDelta, int toYDelta, int duration,
                                      Animation.AnimationListener animationListenerOn) {
        if (layout != null) {
            TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
            animation.setDuration(duration);
            LinearInterpolator li = new LinearInterpolator();
            animation.setInterpolator(li);
            if (animationListenerOn != null) {
                animation.setAnimationListener(animationListenerOn);
            }
            layout.startAnimation(animation);
        }
    }

    /**
     * Updates position and the currentTime in which we received the position.
     */
    public static void updatePositions(SKPosition position, boolean mustUpdatePositions) {
        // With the flag false nothing changes; with it true, position must be non-null. The first
        // accepted call only fills the last position. Later calls move last into previous first.
        // Coordinates are copied into a new SKPosition, so later changes to the caller's object do
        // not reach these fields.
        if (mustUpdatePositions) {
            if (lastUserPosition == null) {
                Logging.writeLog(TAG, "Last user position was null", 3);
                lastUserPosition = new SKPosition(position.getLatitude(), position.getLongitude());
                lastUserPositionTime = System.currentTimeMillis();
                Logging.writeLog(TAG, "Last user position: latitude = " + lastUserPosition.getLatitude() + " ; longitude = " + lastUserPosition.getLongitude() + " at time = " + lastUserPositionTime , 3);
            } else {
                // The previous pair must be taken before last is overwritten; in the other order,
                // previous and last would be the same object. Times come from
                // System.currentTimeMillis at reception, not from the fix itself.
                previousUserPosition = lastUserPosition;
                previousUserPositionTime = lastUserPositionTime;
                lastUserPosition = new SKPosition(position.getLatitude(), position.getLongitude());
                lastUserPositionTime = System.currentTimeMillis();
                Logging.writeLog(TAG, "Last user position: latitude = " + lastUserPosition.getLatitude() + " ; longitude = " + lastUserPosition.getLongitude() + " at time = " + lastUserPositionTime , 3);
            }
        }
    }

    /**
     * Adds the opened activity to the current activity list which will be closed when the exit application operation will be done.
     */
    public static void addActivity(Activity activity, Class<? extends Activity> activityClass) {
        // Keyed by class, so registering a class again replaces the instance stored for it.
        openedActivities.put(activityClass, activity);
    }

    public static boolean containsActivity(Class<? extends Activity> activityClass) {
        return openedActivities.containsKey(activityClass);
    }

    /**
     * Removes a class from current activity list.
     */
    public static void removeActivity(Class<? extends Activity> activityClass) {
        // Does nothing when the class is not registered; the remaining entries keep their order.
        openedActivities.remove(activityClass);
    }

    /**
     * Terminates all activities opened which are stored in the current activity list (except the map when terminateAll is false).
     *
     * @param terminateAll
     */
    public static void destroysActivities(boolean terminateAll) {
        // With terminateAll, every stored activity is finished and the map emptied. Otherwise
        // every non-map activity is finished, a stored map activity becomes currentActivity, and
        // after clearing, currentActivity is registered again as the only entry under
        // MapWorkflowActivity.
        if (terminateAll) {
            for (Activity activity : openedActivities.values()) {
                activity.finish();
            }
            openedActivities.clear();
        } else {
            for (Activity activity : openedActivities.values()) {
                if (!(activity instanceof MapWorkflowActivity)) {
                    activity.finish();
                } else {
                    currentActivity = activity;
                }
            }
            openedActivities.clear();
            addActivity(currentActivity, MapWorkflowActivity.class);
        }
    }

    /**
     * Performs hard code menu operations.
     */
    public static void closeAllActivitiesExceptMap(BaseActivity parent) {
        // Acts only when a hardware menu press is pending and its context matches the screen:
        // local search context on LocalSearchActivity, address context on AddressSearchActivity.
        // Example: a context of "LOCALSEARCH" on LocalSearchActivity matches because the
        // comparison ignores case. The flag is cleared before only the map is kept.
        if (hardCodeMenuPressedContext != null) {
            if ((parent instanceof LocalSearchActivity && hardCodeMenuPressedContext.equalsIgnoreCase(LOCAL_SEARCH_CONTEXT) || parent instanceof AddressSearchActivity
                    && hardCodeMenuPressedContext.equalsIgnoreCase(ADDRESS_CONTEXT))
                    && hardCodeMenuPressed) {
                hardCodeMenuPressed = false;
                destroysActivities(false);
            }
        }
    }

    /**
     * Returns true if the address search activity is opened
     */
    public static boolean isAddressSeachActivityOpened() {
        boolean isOpened = false;
        // Holds the map's lock while scanning, so code locking the same map cannot change it
        // during the iteration. The loop stops at the first AddressSearchActivity found.
        synchronized (openedActivities) {
            for (Activity activity : openedActivities.values()) {
                if (activity instanceof AddressSearchActivity) {
                    isOpened = true;
                    break;
                }
            }
        }
        return isOpened;
    }

    /**
     * Returns the last user position or null if it was not set.
     */
    public static SKPosition getCurrentPosition() {
        // Returns the lastUserPosition object itself, not a copy; it is null until updatePositions
        // first runs with its flag set.
        SKPosition current = null;
        if (lastUserPosition != null) {
            current = lastUserPosition;
        }
        return current;
    }

    /**
     * Opens the dialog that redirects the user to Google Play Store in order to download the full version of the application.
     */
    public static void openMarketDialog(final boolean closeActivity) {
        String dialogMessage;

        if ("trial".equals("trial")) {
            dialogMessage = currentActivity.getResources().getString(R.string.free_dialog_message_category_light_google);
        } else {
            dialogMessage = currentActivity.getResources().getString(R.string.full_version_text);
        }

        // The dialog is built on currentActivity's own dialogView. The handler opens the store on
        // choice 12, dismisses the dialog for every choice, and then finishes currentActivity when
        // closeActivity is true. The Upgrades menu item passes false, so the current screen stays
        // open.
        if (currentActivity != null) {
            ((BaseActivity) currentActivity).dialogView.createDialog(currentActivity, (byte) 6,
                    currentActivity.getResources().getString(R.string.full_version_title), dialogMessage, new DialogHandler() {
                        @Override
                        public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                            if (choice == 12) {
                                goToMarket();
                            }

                            ((BaseActivity) currentActivity).dialogView.dismiss();

                            if (closeActivity) {
                                currentActivity.finish();
                            }
                        }
                    }, null, null, false, currentActivity.getString(R.string.cancel_label), currentActivity.getString(R.string.market_label));
        }
    }

    /**
     * Opens the store page of the full version (the package name without the "trial" suffix).
     */
    private static void goToMarket() {
        // Finishes the current screen first, then opens the store page for a package id cut just
        // before the first "trial". Example: "a.b.apptrial" gives "a.b.app". The package name must
        // contain "trial"; otherwise indexOf returns -1 and substring throws.
        currentActivity.finish();
        Intent browse = new Intent(Intent.ACTION_VIEW);
        ComponentName componentName = new ComponentName(currentActivity, BaseActivity.class);
        browse.setData(Uri.parse("market://details?id="
                + componentName.getPackageName().substring(0, componentName.getPackageName().indexOf("trial"))));
        currentActivity.startActivity(browse);
    }

    /**
     * Opens a dialog which is shown when a sound file failed the validation.
     * Based on the selected option, the current sound file is downloaded again or the download/installation process continues.
     *
     * @param isDownloadOperation if the current operation is download
     */
    public static void displaySoundFilesValidationDialog(final boolean isDownloadOperation) {
        final DialogView dialogView = new DialogView();
        final Resources resources = currentActivity.getResources();

        // Choice 12 resumes the worker with tryAgain false and choice 11 with tryAgain true, and
        // each dismisses the dialog. Any other choice sends no notify and leaves the dialog open.
        dialogView.createDialog(currentActivity, (byte) 6, "Sound file invalid", "Sound file is invalid. Do you want to redownload it ?",
                new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                        if (choice == 12) {
                            wakeUpSoundFilesThread(isDownloadOperation, false);
                            dialogView.dismiss();
                        } else if (choice == 11) {
                            wakeUpSoundFilesThread(isDownloadOperation, true);
                            dialogView.dismiss();
                        }
                    }
                }, null, null, false, resources.getString(R.string.retry_label), resources.getString(R.string.cancel_label));
    }

    private static void wakeUpSoundFilesThread(boolean isDownloadOperation, boolean tryAgainToDownloadCurrentFile) {
        // The decision flag is written before notify and the notify runs inside the monitor of the
        // object the worker waits on, so the woken thread reads the new value. notify wakes a
        // single waiting thread. isDownloadOperation chooses between the download thread's and the
        // install thread's statics.
        if (isDownloadOperation) {
            ResourcesDownloadThread.tryAgainToDownloadCurrentSoundFile = tryAgainToDownloadCurrentFile;
            synchronized (ResourcesDownloadThread.soundFilesValidationObject) {
                ResourcesDownloadThread.soundFilesValidationObject.notify();
            }
        } else {
            ResourcesInstallThread.tryAgainToDownloadCurrentSoundFile = tryAgainToDownloadCurrentFile;
            synchronized (ResourcesInstallThread.soundFilesValidationObject) {
                ResourcesInstallThread.soundFilesValidationObject.notify();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Small and normal size classes use the phone menu layout, which has no close button.
        // Large and extra large screens keep the default false and get the tablet menu with its
        // background overlay.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            runsOnSmallOrNormalScreen = true;
        }
        // Set before anything else, so the static helpers called below, and any dialog opened
        // during creation, act on this activity.
        currentActivity = this;
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences preferences = forevermapApp.getApplicationPreferences();

        // The splash screen skips crash reporting and the map update listener. Every other screen
        // starts Crashlytics and passes the preference values to it as crash keys.
        if (!(currentActivity instanceof SplashActivity)) {
            // initialize Crashlytics
            ForeverMapApplication.isCrashlyticsInitialized = true;
            Crashlytics.start(this);
            ForeverMapUtils.setCrashlyticsKeys(preferences);

            // The update listener is registered only after the first run, outside
            // DownloadActivity, and only when the map framework object exists. A RuntimeException
            // from the framework is logged so creation continues.
            if (!preferences.getBooleanPreference("firstRun") && !(currentActivity instanceof DownloadActivity) && forevermapApp.getFrameworkMapObject() != null) {
                try {
                    // check for new version of maps
                    forevermapApp.getFrameworkMapObject().setMapUpdateListener(this);
                } catch (RuntimeException ex) {
                    Logging.writeLog(TAG, "Exception when setting the maps update listener on base activity = " + ex.getMessage(), Logging.LOG_DEBUG);
                }
            }
        }

        // An intent from the download notification sets "setMap" to false, which also keeps the
        // map-object check below from requesting a restart.
        if (getIntent() != null && getIntent().getBooleanExtra("fromDownloadNotification", false)) {
            preferences.setPreference("setMap", false);
            preferences.savePreferences();
        }

        // Recovery check for screens other than the splash. If the textures path is gone, or the
        // map view or framework object is gone while "setMap" is still true, three flags are set
        // together; code outside this class uses them to close the activities and restart the
        // flow.
        if (!(currentActivity instanceof SplashActivity) && !mustCloseAllActivities) {
            if (ForeverMapUtils.getFullTexturesPath(this) == null) {
                Logging.writeLog(TAG, "The application data was destroyed  => splash activity must be started !!!", Logging.LOG_DEBUG);
                mustCloseAllActivities = true;
                sdCardDialogAlreadyShown = true;
                letMapActivityOpened = true;
            } else if ((forevermapApp.getMapView() == null || forevermapApp.getFrameworkMapObject() == null) && preferences.getBooleanPreference("setMap")) {
                Logging.writeLog(TAG, "Map surface view and/or library and/or map render was destroyed, but some application activities are still alive => finish all activities and restart map activity !!!", Logging.LOG_DEBUG);
                mustCloseAllActivities = true;
                sdCardDialogAlreadyShown = true;
                letMapActivityOpened = true;
            }
        }

        // A saved "forcedExit" preference can also request closing everything. It never clears a
        // flag already set by the checks above.
        if (!mustCloseAllActivities) {
            mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        }

        // The splash screen resets sdCardDialogAlreadyShown so the SD card dialog may appear again
        // later; every other screen applies the chosen language.
        if (currentActivity instanceof SplashActivity) {
            sdCardDialogAlreadyShown = false;
        } else {
            setLocale();
        }

        isBackButtonShowing = false;
        Intent intent = getIntent();
        // Restores the menu scroll offset carried in "scrollBarPosition", which listenerOff puts
        // on the intent when a menu item launches a screen. Without that extra the offset falls
        // back to 0.
        if (intent != null) {
            scrollY = intent.getIntExtra("scrollBarPosition", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume because going back to this screen leaves currentActivity pointing at
        // the screen that was on top before.
        currentActivity = this;
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences preferences = forevermapApp.getApplicationPreferences();
        // While an old-data removal is pending, a visible delete dialog is dropped and the local
        // maps version is read. A failure whose cause's class name starts with the
        // maps-initialization exception triggers initializeMapData and one more read. The value
        // stays -1 when no version could be read.
        if (ForeverMapUtils.mustRemoveOldMapData) {
            Logging.writeLog(TAG, "Delete data dialog was shown but not the ok button was not pressed !!!", Logging.LOG_DEBUG);
            if (DialogView.deleteOldDataDialog != null && DialogView.deleteOldDataDialog.isShowing()) {
                try {
                    Logging.writeLog(TAG, "Delete data dialog is already shown => remove it !!!", Logging.LOG_DEBUG);
                    DialogView.deleteOldDataDialog.dismiss();
                    DialogView.deleteOldDataDialog = null;
                } catch (IllegalArgumentException ex) {
                    Logging.writeLog("DialogView", "Exception message = " + ex.getMessage(), Logging.LOG_DEBUG);
                }
            }

            // if the framework was not initialized => initialize framework and map data in order to get the local maps version
            int localMapsVersion = -1;
            if (forevermapApp.getFrameworkMapObject() != null) {
                try {
                    localMapsVersion = forevermapApp.getFrameworkMapObject().getLocalMapVersion();
                } catch (RuntimeException ex) {
                    Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                    if (ex.getCause() != null && ex.getCause().toString() != null && ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                        ForeverMapUtils.initializeMapData(this);
                        if (forevermapApp.getFrameworkMapObject() != null) {
                            localMapsVersion = forevermapApp.getFrameworkMapObject().getLocalMapVersion();
                        }
                    }
                }
            } else {
                // framework was not initialized
                ForeverMapUtils.initializeMapData(this);
                if (forevermapApp.getFrameworkMapObject() != null) {
                    localMapsVersion = forevermapApp.getFrameworkMapObject().getLocalMapVersion();
                }
            }

            // A version was read. After 100 ms on this thread's looper, a new thread calls
            // updateMapsVersion so that work stays off the main thread. currentActivity is read
            // when the thread runs, so it may already be a later screen.
            if (localMapsVersion != -1) {
                final int mapsVersion = localMapsVersion;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                ForeverMapUtils.updateMapsVersion(currentActivity, mapsVersion, true, false);
                            }
                        }.start();
                    }
                }, 100);
            }
        }

        // Window flags follow the preferences on every resume, so a settings change applies as
        // soon as any screen is shown again.
        if (!preferences.getBooleanPreference("displayFullscreen")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // check if display is always on
        if (preferences.getBooleanPreference("allowScreenTimeout")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The shake listener is attached only while screen captures are allowed. onPause always
        // detaches it, so only the resumed activity holds it.
        if (!preferences.getBooleanPreference("allowScreenCaptures")) {
            ShakeListener.getInstance().detachActivity();
        } else {
            ShakeListener.getInstance().attachActivity(this);
        }
    }

    /**
     * Sets an alarm which changes the map style at the next day/night switch (8:00 and 20:00).
     */
    public void setAlarmForDayNightMode() {
        Logging.writeLog(TAG, "startAutoDayNightMode isDayTime= " + ForeverMapUtils.isDaytime(), Logging.LOG_DEBUG);

        // Cancels an alarm this instance set earlier, if any, so this instance keeps at most one
        // pending style change.
        if (alarmManager != null && pendingAlarmIntent != null) {
            alarmManager.cancel(pendingAlarmIntent);
        }
        pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), ALARM_DAY_NIGHT_PENDING_INTENT_ID, new Intent(BaseActivity.this,
                ChangeMapStyleAutoReceiver.class), 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Date currentDate = new Date();
        Calendar mapStyleChangeCalendar = Calendar.getInstance();
        mapStyleChangeCalendar.setTime(currentDate);

        // Next switch time. When isDaytime is false, an hour from 20 to 23 moves to the next day
        // and then to 08:00, and any other hour keeps today at 08:00; when it is true, today at
        // 20:00 is used. Examples: night at 21:30 gives next day 08:00:00, night at 03:10 gives
        // same day 08:00:00, day at 14:00 gives 20:00:00.
        if (!ForeverMapUtils.isDaytime()) {
            int hourOfDay = ForeverMapUtils.getHourOfDay();

            if (hourOfDay < 24 && hourOfDay >= 20) {
                mapStyleChangeCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            mapStyleChangeCalendar.set(Calendar.HOUR_OF_DAY, 8);
        } else {
            mapStyleChangeCalendar.set(Calendar.HOUR_OF_DAY, 20);
        }
        // Minutes and seconds are set to zero, while the milliseconds keep the value of the
        // current time taken above.
        mapStyleChangeCalendar.set(Calendar.MINUTE, 0);
        mapStyleChangeCalendar.set(Calendar.SECOND, 0);
        // RTC fires at a wall-clock time and does not wake a sleeping device, so the receiver runs
        // at or after the computed time.
        alarmManager.set(AlarmManager.RTC, mapStyleChangeCalendar.getTimeInMillis(), pendingAlarmIntent);
    }

    @Override
    protected void onPause() {
        // hide the keyboard
        hideKeyboard();
        // The keyboard is hidden while the focused view is still attached, then the shake listener
        // is released before the framework pause runs.
        ShakeListener.getInstance().detachActivity();
        super.onPause();
    }

    /**
     * Slides the menu in or out and switches the menu/back buttons accordingly.
     */
    protected void handleMenuAnimation(boolean slideOn) {
        // Calls initializeMenuBar first, so menuBar, the listeners and the button references
        // exist. A slide-in happens only when the menu is GONE and slideOn is true. Any call while
        // the menu is visible slides it out, whatever slideOn is, which makes menuButtonHandler a
        // toggle.
        initializeMenuBar();
        if (!isStarted) {
            // the slide menu is not in animation
            if (menuBar.getVisibility() == View.GONE && slideOn) {
                // the menu is hidden and must slide in
                // the selected menu element must be specified based on the current activity
                initializeTheSelectedMenuItem();
                // Clearing this flag lets handleMenuItemsClick respond again; it has been blocked
                // since the last slide-out began.
                menuIsSlidingBack = false;
                // On large screens the close button takes the place of whichever top-bar button is
                // showing, and the background overlay appears. On small screens the full-size menu
                // is brought in front of the other views.
                if (!runsOnSmallOrNormalScreen) {
                    // on larger screens there is a close button for the menu
                    findViewById(R.id.close_button).setVisibility(View.VISIBLE);
                    if (!isBackButtonShowing) {
                        menuBarButton.setVisibility(View.GONE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                    menuBarBackground.setVisibility(View.VISIBLE);
                } else {
                    menuBar.bringToFront();
                }
                // disable vertical scroll bar from menu bar scroll view
                menuBarScrollView.setVerticalScrollBarEnabled(false);
                // On the address search screen the focused field is focused again, and an
                // auto-complete field gets a drop-down height of 0, so its suggestions stay
                // collapsed while the menu is open; the slide-out sets WRAP_CONTENT again. The
                // city row's selected state is saved before the focus change and set back after
                // it.
                if (currentActivity instanceof AddressSearchActivity) {
                    if (getCurrentFocus() != null) {
                        if (getCurrentFocus() instanceof EditText) {
                            RelativeLayout cityRow = (RelativeLayout) findViewById(R.id.city_row);
                            boolean cityRowSelected = cityRow.isSelected();
                            EditText currentEditText = (EditText) getCurrentFocus();
                            currentEditText.clearFocus();
                            currentEditText.requestFocus();
                            if (currentEditText instanceof AutoCompleteTextView) {
                                ((AutoCompleteTextView) currentEditText).setDropDownHeight(0);
                            }
                            if (cityRowSelected) {
                                cityRow.setSelected(true);
                            }
                        }
                    }
                }
                // check if the logout was done
                if (currentActivity instanceof AccountActivity && AccountActivity.loggedOut) {
                    // After a logout the slide-in is a zero-distance 1 ms animation, so the menu
                    // appears at once while listenerOn still runs its start and end steps.
                    slideAnimation(menuBar, 0, 0, 0, 0, 1, listenerOn);
                } else {
                    // Slides in from one menu width to the left. The width comes from measure(0,
                    // 0) in initializeMenuBar, because the GONE menu has no laid-out width.
                    slideAnimation(menuBar, -menuBar.getMeasuredWidth(), 0, 0, 0, 250, listenerOn);
                }
                // update the indicator of the Product Updates item from menu
                String selectedLanguage = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getStringPreference(
                        "selectedLanguage");
                // The Product Updates dot and the blog check run only for languages the blog
                // supports. With internet access CheckBlogUpdatesTask is started;
                // updateBlogMenuItem can then change the dot while the menu stays visible.
                boolean isSupportedLanguage = BlogActivity.isLanguageSupported(selectedLanguage);
                if (isSupportedLanguage) {
                    if (ForeverMapUtils.areNewBlogArticlesAvailable(this)) {
                        // add the dot indicator to the view
                        ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_productupdate, 0,
                                R.drawable.icon_menu_productupdate_dot, 0);
                    } else {
                        ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_productupdate, 0, 0, 0);
                    }
                    if (hasAppAccesToInternet()) {
                        // check for Blog updates
                        new CheckBlogUpdatesTask(false).execute();
                    }
                }

                // The My Maps dot follows "mapUpdateNeeded", which onNewVersionDetected sets. The
                // row is looked up with a null check because not every layout shows it.
                TextView myMapsOption = (TextView) findViewById(R.id.menu_bar_text_my_maps);
                if (myMapsOption != null) {
                    ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
                    if (forevermapApp.getApplicationPreferences().getBooleanPreference("mapUpdateNeeded")) {
                        // add the dot indicator to the view
                        myMapsOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_mymaps, 0, R.drawable.icon_menu_productupdate_dot, 0);
                    } else {
                        myMapsOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_mymaps, 0, 0, 0);
                    }
                }

            } else if (menuBar.getVisibility() != View.GONE) {
                // the menu is already showing
                menuIsSlidingBack = true;
                // Slide-out begins. menuIsSlidingBack now blocks menu item clicks until the next
                // slide-in, and a focused auto-complete field gets its normal drop-down height
                // back.
                if (getCurrentFocus() != null) {
                    if (getCurrentFocus() instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) getCurrentFocus()).setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
                if (!runsOnSmallOrNormalScreen) {
                    findViewById(R.id.close_button).setVisibility(View.GONE);
                    if (isBackButtonShowing) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        menuBarButton.setVisibility(View.VISIBLE);
                    }
                }
                // listenerOff hides the menu and performs queued navigation when this 200 ms slide
                // ends. The scroll offset is saved now so the next menu opens at the same place.
                slideAnimation(menuBar, 0, -menuBar.getMeasuredWidth(), 0, 0, 200, listenerOff);
                scrollY = menuBarScrollView.getScrollY();
            }
        }
    }

    /**
     * Loads the menu item for blog articles
     */
    public void updateBlogMenuItem(boolean areBlogUpdates) {
        // Changes the dot only on a visible menu; a hidden or unbuilt menu gets the right dot at
        // its next slide-in.
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            if (areBlogUpdates) {
                // add the dot indicator to the view
                ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_productupdate, 0, R.drawable.icon_menu_productupdate_dot, 0);
            } else {
                ((TextView) menuBar.findViewById(R.id.menu_bar_news_text)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_productupdate, 0, 0, 0);
            }
        }
    }

    /**
     * Initializes menu bar views for each screen.
     */
    public void initializeMenuBar() {
        // The menu is built once per activity, while menuBar is null; later calls return
        // immediately.
        if (menuBar == null) {
            // The default locale is set from the app's language before inflating, so the menu
            // texts and formats follow the selected language.
            Locale.setDefault(new Locale(((ForeverMapApplication) getApplication()).getSelectedLanguage()));
            LayoutInflater inflater = getLayoutInflater();
            // Phone layout on small and normal screens. Otherwise the tablet layout is used,
            // placed below the top bar with a separate background overlay.
            menuBar = (RelativeLayout) inflater.inflate(runsOnSmallOrNormalScreen ? R.layout.element_phone_menu : R.layout.element_menu_bar, null, false);
            RelativeLayout.LayoutParams menuBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Large screens only: the overlay is added below the top bar and stays hidden until a
            // slide-in. The quick search button closes the menu and opens the unified search, and
            // a touch on the overlay closes the menu and consumes the touch.
            if (!runsOnSmallOrNormalScreen) {
                menuBarBackground = inflater.inflate(R.layout.element_menu_bar_background, null, false);
                RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                backgroundLayoutParams.addRule(RelativeLayout.BELOW, R.id.top_bar);
                ((RelativeLayout) findViewById(R.id.layout_root)).addView(menuBarBackground, backgroundLayoutParams);
                menuBarBackground.setVisibility(View.GONE);

                // menu quick search button listener
                RelativeLayout menuBarQuickSearchView = (RelativeLayout) findViewById(R.id.menu_quick_search_button);
                if (menuBarQuickSearchView != null) {
                    menuBarQuickSearchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleMenuAnimation(false);
                            Intent intent = new Intent(BaseActivity.this, UnifiedSearchActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                View menuBarBackgroundView = findViewById(R.id.menu_bar_background_view);
                menuBarBackgroundView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        handleMenuAnimation(false);
                        return true;
                    }
                });
                // The tablet menu sits below the top bar so the top bar stays reachable. The phone
                // menu fills the root, and the top bar's click listener is removed.
                menuBarLayoutParams.addRule(RelativeLayout.BELOW, R.id.top_bar);
            } else {
                // disable all click operations under top bar
                findViewById(R.id.top_bar).setOnClickListener(null);
            }
            menuBar.setDrawingCacheEnabled(true);
            // add the menu bar in the root layout
            ((RelativeLayout) findViewById(R.id.layout_root)).addView(menuBar, menuBarLayoutParams);

            // Looked up through the activity after the menu has been added to the root, because
            // the scroll view is inside the inflated menu.
            menuBarScrollView = (ScrollView) findViewById(R.id.menu_bar_scroll_view);

            if ("trial".equals("trial")) {
                // the my maps item is hidden
                RelativeLayout ourMapLayout = (RelativeLayout) menuBar.findViewById(R.id.menu_bar_item_map_my_maps);
                // The My Maps row is hidden and the Upgrades row relabelled, so the menu shows a
                // single download entry, which handleMenuItemsClick sends to the market dialog.
                ourMapLayout.setVisibility(View.GONE);

                // change the menu label
                TextView tvUpgrades = (TextView) menuBar.findViewById(R.id.menu_bar_text_map_upgrades);
                tvUpgrades.setText(this.getResources().getString(R.string.downloads_upgrades_label_nook));
            }

            String selectedLanguage = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getStringPreference("selectedLanguage");
            boolean isSupportedLanguage = BlogActivity.isLanguageSupported(selectedLanguage);
            // For languages the blog does not support, the Help row, the Product Updates row and
            // the news header are hidden, the same check that skips the blog update in
            // handleMenuAnimation.
            if (!isSupportedLanguage) {
                // the help and news items are hidden
                RelativeLayout helpLayout = (RelativeLayout) menuBar.findViewById(R.id.menu_bar_item_more_help);
                helpLayout.setVisibility(View.GONE);
                menuBar.findViewById(R.id.menu_bar_item_product_updates).setVisibility(View.GONE);
                menuBar.findViewById(R.id.menu_bar_news_header).setVisibility(View.GONE);
            }

            // Returning false lets the scroll view handle the touch itself. The listener only
            // turns on the scroll bar, which the slide-in turned off, and records the offset on
            // down and up events.
            menuBarScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    menuBarScrollView.setVerticalScrollBarEnabled(true);
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                        // update the scroll position
                        scrollY = menuBarScrollView.getScrollY();
                    }
                    return false;
                }
            });
            // measure the menu so that its width is known for the slide animation
            menuBar.measure(0, 0);
            // GONE is the closed state that handleMenuAnimation tests. The width measured on the
            // line above is the slide distance.
            menuBar.setVisibility(View.GONE);
            menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
            // menu on listener initialization
            listenerOn = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Normal order: the start callback shows the menu, disables the menu button,
                    // restores the scroll offset and sets isStarted. If the end callback already
                    // ran, it has done these steps and set animationAlreadyStarted, so this late
                    // start only clears that flag.
                    if (!BaseActivity.animationAlreadyStarted) {
                        menuBar.setVisibility(View.VISIBLE);
                        setButtonsEnabled(false);
                        // set menu bar scroll position
                        setMenuBarScrollPosition();
                        isStarted = true;
                    } else {
                        Logging.writeLog(TAG, "Listener on ; on animation start ; " + "animation start event is called after animation end event", 0);
                        BaseActivity.animationAlreadyStarted = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // isStarted still false here means the start callback has not run. The end
                    // callback then does the start work itself and sets animationAlreadyStarted
                    // for the start callback that follows. It always enables the button again and
                    // clears isStarted.
                    if (!isStarted) {
                        BaseActivity.animationAlreadyStarted = true;
                        menuBar.setVisibility(View.VISIBLE);
                        setButtonsEnabled(false);
                        // set menu bar scroll position
                        setMenuBarScrollPosition();
                        Logging.writeLog(TAG, "Listener on ; on animation end ; " + "animation end event is called before animation start event", 0);
                    }
                    setButtonsEnabled(true);
                    isStarted = false;
                }
            };

            // menu off listener initialization
            listenerOff = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Same handshake for the slide-out. The start callback disables the menu
                    // button and hides the tablet overlay; a start arriving after the end only
                    // clears the flag.
                    if (!BaseActivity.animationAlreadyStarted) {
                        setButtonsEnabled(false);
                        isStarted = true;
                        if (!runsOnSmallOrNormalScreen) {
                            menuBarBackground.setVisibility(View.GONE);
                        }
                    } else {
                        Logging.writeLog(TAG, "Listener off ; on animation start ; " + "animation start event is called after animation end event", 0);
                        BaseActivity.animationAlreadyStarted = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end arrived before the start. The overlay is hidden here; then the menu
                    // is hidden and queued navigation runs as usual.
                    if (!isStarted) {
                        BaseActivity.animationAlreadyStarted = true;
                        setButtonsEnabled(false);
                        if (!runsOnSmallOrNormalScreen) {
                            menuBarBackground.setVisibility(View.GONE);
                        }
                        Logging.writeLog(TAG, "Listener off ; on animation end ; " + "animation end event is called before animation start event", 0);
                    }
                    setButtonsEnabled(true);
                    menuBar.setVisibility(View.GONE);
                    isStarted = false;
                    // Queued navigation. On a non-map screen, this screen and every other non-map
                    // activity are finished; on the map nothing is finished. The stack and
                    // workflow are reset, the latest scroll offset overwrites any earlier
                    // "scrollBarPosition" extra, and the intent starts. With backToMap set
                    // instead, the map starts without finishing anything.
                    if (BaseActivity.this.newActivityLaunched) {
                        newActivityLaunched = false;
                        if (!isMap) {
                            // destroys current activity
                            currentActivity.finish();
                            destroysActivities(false);
                        }
                        openedActivitiesStack.clear();
                        startingWorkflow = null;
                        wentThroughMapWhileSelectingSearchCenter = false;
                        nextActivityIntent.putExtra("scrollBarPosition", scrollY);
                        startActivity(nextActivityIntent);
                    } else if (BaseActivity.this.backToMap) {
                        backToMap = false;
                        Intent intent = new Intent(BaseActivity.this, MapWorkflowActivity.class);
                        startActivity(intent);
                    }
                    // Saved after navigation, so a menu opened again on this activity starts at
                    // the same offset.
                    scrollY = menuBarScrollView.getScrollY();
                }
            };
        }
    }

    private void setMenuBarScrollPosition() {
        // The map's menu always opens at the top. Other screens restore scrollY through post, so
        // the scroll runs after the pending layout pass has sized the content.
        if (currentActivity instanceof MapWorkflowActivity) {
            menuBarScrollView = (ScrollView) findViewById(R.id.menu_bar_scroll_view);
            menuBarScrollView.scrollTo(0, 0);
        } else {
            menuBarScrollView.post(new Runnable() {
                @Override
                public void run() {
                    menuBarScrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * Shows the menu bar without animation and scrolls it to the given position
     *
     * @param lastMenuBarPositionY the scroll position of the menu
     */
    public void setMenuBarVisible(final int lastMenuBarPositionY) {
        // Shows the menu without animation, as after a configuration change, so isStarted and the
        // listeners are not involved. The scroll is posted the same way as in
        // setMenuBarScrollPosition.
        initializeMenuBar();
        initializeTheSelectedMenuItem();
        menuBar.setVisibility(View.VISIBLE);
        if (!runsOnSmallOrNormalScreen) {
            menuBarBackground.setVisibility(View.VISIBLE);
        }

        menuBarScrollView.post(new Runnable() {
            @Override
            public void run() {
                menuBarScrollView.scrollTo(0, lastMenuBarPositionY);
            }
        });
    }

    /**
     * Enables or disables the menu button
     */
    public void setButtonsEnabled(Boolean value) {
        // Affects only the menu button and skips a null reference. The Boolean is unboxed, so a
        // null argument would throw.
        if (menuBarButton != null) {
            menuBarButton.setEnabled(value);
        }
    }

    public void handleMapButtonClick(View view) {
        // The map button resets the menu offset and slides the menu out. Off the map, backToMap
        // makes listenerOff start the map; on the map it only leaves the onboard address mode.
        scrollY = 0;
        handleMenuAnimation(false);
        if (!isMap) {
            backToMap = true;
            newActivityLaunched = false;
        } else {
            // the map button was clicked so if it is in the onboard address display mode it must return to normal map mode
            ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
            if (forevermapApp.isInOnboardAddressBrowserMode()) {
                ((MapWorkflowActivity) currentActivity).changeUiToMapMode();
            }
        }
    }

    /**
     * Redirects to the activity corresponding to the selected menu element
     */
    public void handleMenuItemsClick(View view) {
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplication();
        if (!menuIsSlidingBack) {
            // Ignored during a slide-out. connectActivitiesToMapAction is cleared first, and each
            // case only sets flags; the screen change happens in listenerOff. Clicking the row of
            // the screen already shown queues nothing, so the menu just closes.
            ForeverMapApplication.connectActivitiesToMapAction = 0;
            boolean handleMenuBackButton = true;

            switch (view.getId()) {
                case R.id.menu_bar_item_map:
                    if (!(currentActivity instanceof MapWorkflowActivity)) {
                        backToMap = true;
                        newActivityLaunched = false;
                        openedActivitiesStack.clear();
                        startingWorkflow = null;
                        wentThroughMapWhileSelectingSearchCenter = false;
                    }
                    break;
                case R.id.menu_bar_item_navigate:
                    // start only if the current activity is not the correspondent one to be opened
                    if (!(currentActivity instanceof NavigateActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, NavigateActivity.class);
                    }
                    break;
                // Free drive resets the navigation stack. Off the map it records
                // CONNECT_MENU_TO_FREE_DRIVE and returns to the map through backToMap; on the map
                // free drive begins at once with no screen change.
                case R.id.menu_bar_item_free_drive:
                    newActivityLaunched = false;
                    openedActivitiesStack.clear();
                    startingWorkflow = null;
                    wentThroughMapWhileSelectingSearchCenter = false;
                    if (!(currentActivity instanceof MapWorkflowActivity)) {
                        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_MENU_TO_FREE_DRIVE;
                        backToMap = true;
                    } else {
                        backToMap = false;
                        ((MapWorkflowActivity) currentActivity).beginFreeDrive();
                    }
                    break;
                case R.id.menu_bar_item_product_updates:
                    if (!(currentActivity instanceof BlogActivity)) {
                        nextActivityIntent = new Intent(this, BlogActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                case R.id.menu_bar_item_functions_search:
                    if (!(currentActivity instanceof UnifiedSearchActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, UnifiedSearchActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_functions_route:
                    if (!(currentActivity instanceof RoutingActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, RoutingActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_share_location:
                    if (!(currentActivity instanceof ShareActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, ShareActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_lists_recents:
                    if (!(currentActivity instanceof RecentsActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, RecentsActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_lists_favorites:
                    if (!(currentActivity instanceof FavoritesActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, FavoritesActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_lists_contacts:
                    if (!(currentActivity instanceof ContactsActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, ContactsActivity.class);
                        nextActivityIntent.putExtra("requestCode", 3);
                    }
                    break;
                case R.id.menu_bar_item_map_upgrades:
                    if ("trial".equals("trial")) {
                        // Passing false keeps the current screen open after the market dialog
                        // closes.
                        openMarketDialog(false);
                    } else {
                        // Download entry choice. If the stored entry is states-by-region and that
                        // screen is not shown, the relaunch keeps that entry. Otherwise the
                        // upgrades entry is used, unless DownloadActivity is already showing it.
                        if (!(currentActivity instanceof DownloadActivity) && forevermapApp.getDownloadEntryPoint() == DOWNLOAD_STATES_BY_REGION_POINT && !DownloadActivity.isDownloadStatesByRegionScreenShown) {
                            forevermapApp.setDownloadEntryPoint(DOWNLOAD_STATES_BY_REGION_POINT);
                            startDownloadActivity(false);
                        } else if (!(currentActivity instanceof DownloadActivity) || forevermapApp.getDownloadEntryPoint() != UPGRADES_POINT) {
                            forevermapApp.setDownloadEntryPoint(UPGRADES_POINT);
                            startDownloadActivity(false);
                        }
                    }
                    break;
                case R.id.menu_bar_item_map_my_maps:
                    // DownloadActivity is relaunched for My Maps unless it is already the current
                    // screen with MY_MAPS_POINT stored.
                    if (!(currentActivity instanceof DownloadActivity) || forevermapApp.getDownloadEntryPoint() != MY_MAPS_POINT) {
                        forevermapApp.setDownloadEntryPoint(MY_MAPS_POINT);
                        startDownloadActivity(false);
                    }
                    break;
                case R.id.menu_bar_item_map_downloads_status:
                    if (!(currentActivity instanceof DownloadStatusesActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, DownloadStatusesActivity.class);
                        nextActivityIntent.putExtra(FROM_APPLICATION_MENU, true);
                    }
                    break;

                case R.id.menu_bar_item_more_settings:
                    if (!(currentActivity instanceof PreferencesActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, PreferencesActivity.class);
                        // scrollY here still holds the value from before this click. The line
                        // after the switch updates it, and listenerOff writes the newest value
                        // into the same extra just before launching.
                        nextActivityIntent.putExtra("scrollBarPosition", scrollY);
                    }
                    break;
                case R.id.menu_bar_item_more_osm:
                    if (!(currentActivity instanceof OSMActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, OSMActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_more_login:
                    if (!(currentActivity instanceof AccountActivity)) {
                        newActivityLaunched = true;
                        nextActivityIntent = new Intent(this, AccountActivity.class);
                    }
                    break;
                case R.id.menu_bar_item_more_help:
                    if (!(currentActivity instanceof HelpActivity)) {
                        nextActivityIntent = new Intent(this, HelpActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                // feedback submenu
                case R.id.menu_bar_item_more_feedback:
                    if (!(currentActivity instanceof FeedbackActivity)) {
                        nextActivityIntent = new Intent(this, FeedbackActivity.class);
                        newActivityLaunched = true;
                    }
                    break;

                case R.id.menu_bar_item_more_reported_bugs:
                    if (!(currentActivity instanceof ReportedBugsActivity)) {
                        nextActivityIntent = new Intent(this, ReportedBugsActivity.class);
                        newActivityLaunched = true;
                    }
                    break;
                case R.id.menu_bar_item_more_about:
                    if (!(currentActivity instanceof AboutActivity)) {
                        nextActivityIntent = new Intent(this, AboutActivity.class);
                        newActivityLaunched = true;
                    }
                    break;

                default:

                    break;
            }
            // memorize the scroll position in order to set it when a new menu bar appears
            prefScrollY = 0;
            // prefScrollY is reset and the current scroll offset stored, so the next screen's menu
            // can open where this one was left.
            scrollY = menuBarScrollView.getScrollY();
            // The highlight moves only when a row is already highlighted and the clicked row
            // differs. The new id is stored in the application, where
            // initializeTheSelectedMenuItem reads it when a menu opens again.
            if (currentSelectedMenuElement != null) {
                if (currentSelectedMenuElement.getId() != view.getId()) {
                    currentSelectedMenuElement.setBackgroundResource(R.drawable.menu_bar_item_selector);
                    currentSelectedMenuElement = (RelativeLayout) view;
                    currentSelectedMenuElement.setBackgroundResource(R.drawable.menu_bar_indicator_selector);
                    forevermapApp.setLastSelectedMenuItemId(view.getId());
                }
            }

            // Starts the slide-out; any queued navigation waits until listenerOff ends it.
            if (handleMenuBackButton) {
                handleMenuAnimation(false);
            }
            // On the map, any item leaves the onboard address mode. On other screens, search
            // results are cleared from the map when a screen change is queued.
            if (currentActivity instanceof MapWorkflowActivity) {
                // if it is in the onboard address display mode it must return to normal map mode
                ForeverMapApplication forevermapApp2 = (ForeverMapApplication) getApplicationContext();
                if (forevermapApp2.isInOnboardAddressBrowserMode()) {
                    ((MapWorkflowActivity) currentActivity).changeUiToMapMode();
                }
            } else if (BaseActivity.this.newActivityLaunched || backToMap) {
                // clear search results from the map
                CustomMapOperations.getInstance().clearSearchResults(true);
            }

        }
    }

    /**
     * Hides the search dialog if it exists
     */
    public void dismissSearchDialog() {
        if (searchDialog != null) {
            searchDialog.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the hardware back, menu and volume keys
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key priority: an open menu closes, then a visible search dialog hides, then the
        // stack is used, except on the download, download statuses and initial setup screens.
        // Cases not consumed fall to the end of the method and reach the framework handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // handle menu bar
            if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
                // The offset is saved before the menu closes.
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
                return true;
            } else if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
                // search layout displayed
                dismissSearchDialog();
                return true;
            } else if (!openedActivitiesStack.isEmpty() && !(currentActivity instanceof DownloadActivity) && !(currentActivity instanceof DownloadStatusesActivity)
                    && !(currentActivity instanceof InitialSetupActivity)) {


                // Pops the current screen's class. If the stack is then empty, the workflow is
                // over: the map is started and the current screen finished.
                openedActivitiesStack.pop();

                if (openedActivitiesStack.isEmpty()) {
                    startingWorkflow = null;
                    wentThroughMapWhileSelectingSearchCenter = false;
                    startActivity(new Intent(this, MapWorkflowActivity.class));
                    currentActivity.finish();
                    return true;
                }

                // On the map, or after the map was used to pick a search center, the class now on
                // top is started without another pop. Example: stack [RoutingActivity,
                // ShareActivity] on the map; back pops ShareActivity and starts RoutingActivity.
                // Other screens fall through to the framework's default back handling.
                if (currentActivity instanceof MapWorkflowActivity || wentThroughMapWhileSelectingSearchCenter) {
                    ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
                    Intent in;
                    in = new Intent(this, openedActivitiesStack.peek());
                    // ShareActivity gets the home or work request code when one of those
                    // selections is pending. When neither is pending it gets no request code here,
                    // while backButtonHandler passes 0.
                    if (openedActivitiesStack.peek() == ShareActivity.class) {
                        if (forevermapApp.isSelectHomeAddressFromAnotherWorkflow()) {
                            in.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                        } else if (forevermapApp.isSelectWorkAddressFromAnotherWorkflow()) {
                            in.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                        }
                    }
                    startActivity(in);
                    return true;
                }
            }
        }

        // Menu key: consumed with no action in pre-navigation or on the post-navigation screen.
        // Outside drive mode it toggles the menu. In drive mode it starts tapping mode only when
        // none of the listed modes is active; otherwise it falls through to the framework.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (NavigationWorkflow.PRE_NAVIGATION_MODE || NavigationWorkflow.POST_NAVIGATION_SCREEN_VISIBLE) {
                return true;
            } else if (!NavigationWorkflow.DRIVE_MODE) {

                // Records the hardware press for closeAllActivitiesExceptMap and hides the
                // horizontal list and the search dialog, so the menu is the only overlay left.
                hardCodeMenuPressed = true;
                if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
                    horizontalListLayout.setVisibility(View.GONE);
                }
                // check if the menu is shown in order to hide it or hidden in order to show it
                if (menuBar == null) {
                    handleMenuAnimation(true);
                } else {
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        handleMenuAnimation(false);
                    } else {
                        handleMenuAnimation(true);
                    }
                }
                // disable the map search dialog when hardcode menu is pressed
                if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
                    dismissSearchDialog();
                }
                hideKeyboard();
                addNewPressed = false;
                scrollY = menuBarScrollView.getScrollY();
                return true;
            } else if (!NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.PANNING_MODE && !NavigationWorkflow.SETTINGS_MODE && !NavigationWorkflow.TAPPING_MODE
                    && !NavigationWorkflow.ROUTE_INFO_MODE && !NavigationWorkflow.ROADBLOCK_MODE && !NavigationWorkflow.MAIN_REPORT_MODE) {
                NavigationWorkflow.getInstance().startTappingMode();
                return true;
            }

        }

        // Volume up in drive mode adjusts the player's muted state. In navigation settings it also
        // moves the slider up by one and returns false, so the system still changes the volume.
        // SeekBar.setProgress clamps at the bar's maximum.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (NavigationWorkflow.DRIVE_MODE) {
                ((AndroidAudioPlayer) AndroidAudioPlayer.getInstance()).adjustMutedState(true);
            }
            if (NavigationWorkflow.DRIVE_MODE && NavigationWorkflow.SETTINGS_MODE) {
                NavigationWorkflow.volumeKeyPressed = true;
                if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    SeekBar volumeSeekbar = (SeekBar) findViewById(R.id.navigation_settings_volume);
                    int volumeProgress = volumeSeekbar.getProgress();
                    volumeProgress++;
                    volumeSeekbar.setProgress(volumeProgress);
                } else {
                    VerticalSeekBar volumeSeekbar = (VerticalSeekBar) findViewById(R.id.navigation_settings_volume_vertical);
                    int volumeProgress = volumeSeekbar.getProgress();
                    volumeProgress++;
                    volumeSeekbar.setProgressAndThumb(volumeProgress);
                }
                return false;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (NavigationWorkflow.DRIVE_MODE) {
                ((AndroidAudioPlayer) AndroidAudioPlayer.getInstance()).adjustMutedState(false);
            }
            if (NavigationWorkflow.DRIVE_MODE && NavigationWorkflow.SETTINGS_MODE) {
                NavigationWorkflow.volumeKeyPressed = true;
                if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    SeekBar volumeSeekbar = (SeekBar) findViewById(R.id.navigation_settings_volume);
                    int volumeProgress = volumeSeekbar.getProgress();
                    volumeProgress--;
                    volumeSeekbar.setProgress(volumeProgress);
                } else {
                    VerticalSeekBar volumeSeekbar = (VerticalSeekBar) findViewById(R.id.navigation_settings_volume_vertical);
                    int volumeProgress = volumeSeekbar.getProgress();
                    // The vertical slider is kept from going below 0 here; the portrait SeekBar
                    // clamps at 0 on its own.
                    if (volumeProgress > 0) {
                        volumeProgress--;
                        volumeSeekbar.setProgressAndThumb(volumeProgress);
                    }
                }
                return false;
            }

        }
        // Mute in navigation settings sets the slider to 0 and returns false. Every other key, and
        // any case not handled above, goes to the framework.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            if (NavigationWorkflow.DRIVE_MODE && NavigationWorkflow.SETTINGS_MODE) {
                if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    SeekBar volumeSeekbar = (SeekBar) findViewById(R.id.navigation_settings_volume);
                    volumeSeekbar.setProgress(0);
                } else {
                    VerticalSeekBar volumeSeekbar = (VerticalSeekBar) findViewById(R.id.navigation_settings_volume_vertical);
                    volumeSeekbar.setProgressAndThumb(0);
                }
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The back button handler. Closes the current activity or opens the previous one from the opened activities stack.
     */
    public void backButtonHandler(View view) {
        // On-screen back: pre-navigation is cancelled, drive mode goes to
        // navigationBackButtonHandler, and the reported bugs screen closes its details view; all
        // other cases use the stack.
        if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
            NavigationWorkflow.getInstance().cancelPreNavigation();
        } else if (NavigationWorkflow.DRIVE_MODE) {
            navigationBackButtonHandler();
        } else if (currentActivity instanceof ReportedBugsActivity) {
            // removes the bug details screen
            ((ReportedBugsActivity) currentActivity).removeBugDetailsScreen();
        } else {
            // Clears the pending map action and sets RESULT_CANCELED, so a caller waiting for a
            // result sees a cancel.
            ForeverMapApplication.connectActivitiesToMapAction = 0;
            setResult(RESULT_CANCELED);

            if (!openedActivitiesStack.isEmpty()) {
                openedActivitiesStack.pop();
            }

            // On the map, back never finishes the activity. Example: stack [RoutingActivity,
            // FavoritesActivity]; the pop leaves RoutingActivity, which starts, and the back
            // button stays. With stack [FavoritesActivity], the pop empties it and the menu button
            // returns. Off the map the screen finishes.
            if (currentActivity instanceof MapWorkflowActivity) {
                if (!openedActivitiesStack.isEmpty()) {
                    ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
                    Intent in;
                    in = new Intent(this, openedActivitiesStack.peek());
                    if (openedActivitiesStack.peek() == ShareActivity.class) {
                        if (forevermapApp.isSelectHomeAddressFromAnotherWorkflow()) {
                            in.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                        } else if (forevermapApp.isSelectWorkAddressFromAnotherWorkflow()) {
                            in.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                        } else {
                            // 0 when neither a home nor a work selection is pending.
                            in.putExtra("requestCode", 0);
                        }
                    }
                    startActivity(in);
                    showBackButton(true);
                } else {
                    showBackButton(false);
                }
            } else {
                finish();
            }
        }
    }

    /**
     * The back button handler for the navigation. Cancels the current operation inside the navigation.
     */
    public void navigationBackButtonHandler() {
        Logging.writeLog(TAG, "navigationBackButtonHandler", Logging.LOG_DEBUG);

        // Checked in priority order: disclaimer, tapping, route info, road blocks, settings,
        // panning, overview, main report, map bug report, free drive. Only when none matches is
        // the exit dialog shown. When several flags are set together, this order decides which
        // overlay closes first.
        if (NavigationWorkflow.getInstance().noPositionAndNavigationDisclaimer.getVisibility() == View.VISIBLE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler cancelNoPositionAndNavigationDisclaimer", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelNoPositionAndNavigationDisclaimer();
        } else if (NavigationWorkflow.TAPPING_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler TAPPING_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelTappingMode();
        } else if (NavigationWorkflow.ROUTE_INFO_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler ROUTE_INFO_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelRouteInfoMode();
        } else if (NavigationWorkflow.ROADBLOCK_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler ROADBLOCK_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelRoadBlocksMode();
        } else if (NavigationWorkflow.SETTINGS_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler SETTINGS_MODE", Logging.LOG_DEBUG);
            if (NavigationWorkflow.getInstance().fromPanning) {
                NavigationWorkflow.getInstance().cancelSettingsMode(true);
            } else {
                NavigationWorkflow.getInstance().cancelSettingsMode(false);
            }
        } else if (NavigationWorkflow.PANNING_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler PANNING_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelPanningMode();
        } else if (NavigationWorkflow.OVERVIEW_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler OVERVIEW_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelOverviewMode();
        } else if (NavigationWorkflow.MAIN_REPORT_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler MAIN_REPORT_MODE", Logging.LOG_DEBUG);
            // Inside the main report, the active sub-mode closes first. With no sub-mode set, the
            // whole report mode closes.
            if (NavigationWorkflow.MAP_BUG_FEEDBACK_MODE) {
                NavigationWorkflow.getInstance().cancelMapBugFeedbackMode();
            } else if (NavigationWorkflow.MAP_BUG_SPEED_LIMIT_REPORT) {
                NavigationWorkflow.getInstance().cancelMapBugSpeedLimitReportMode();
            } else if (NavigationWorkflow.SPEEDCAM_TYPE_SPEED_REPORT_MODE) {
                NavigationWorkflow.getInstance().cancelSpeedcamTypeSpeedReportMode();
            } else if (NavigationWorkflow.MOBILE_SPEEDCAM_REPORT_MODE) {
                NavigationWorkflow.getInstance().cancelReportSpeedcamMode(false);
            } else if (NavigationWorkflow.STATIC_SPEEDCAM_REPORT_MODE) {
                NavigationWorkflow.getInstance().cancelReportSpeedcamMode(true);
            } else if (NavigationWorkflow.REPORT_MAP_BUG_MODE) {
                NavigationWorkflow.getInstance().cancelReportMapBugMode();
            } else {
                NavigationWorkflow.getInstance().cancelMainReportMode();
            }
        } else if (NavigationWorkflow.REPORT_MAP_BUG_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler REPORT_MAP_BUG_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelReportMapBugMode();
        } else if (NavigationWorkflow.FREE_DRIVE_MODE) {
            Logging.writeLog(TAG, "navigationBackButtonHandler FREE_DRIVE_MODE", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().cancelFreeDriveMode();
        } else {
            Logging.writeLog(TAG, "navigationBackButtonHandler showExitNavigationDialog", Logging.LOG_DEBUG);
            NavigationWorkflow.getInstance().showExitNavigationDialog();
        }
    }

    /**
     * Shows, hides the back button or the menu button based on the boolean parameter's value.
     *
     * @param shouldShow boolean specifying if the back button must be shown or not.
     */
    public void showBackButton(boolean shouldShow) {

        // The views are looked up on every call, so this works before initializeMenuBar has run
        // and after a configuration change.
        isBackButtonShowing = shouldShow;
        menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
        backButton = (ImageView) findViewById(R.id.back_button);
        if (shouldShow) {
            menuBarButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            menuBarButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a boolean specifying if the back button is shown or not.
     */
    public boolean isBackButtonShowing() {
        return isBackButtonShowing;
    }

    /**
     * Handler for deleting the text from edit text component.
     */
    public void deleteButtonHandler(View view) {

        // The rotate-back animation is loaded on every call but used only when clearing the user
        // field also clears a non-empty password; the password icon then returns to the add image.
        // Each case moves focus back to the cleared field.
        Animation rotateBackAnimation = AnimationUtils.loadAnimation(this, R.anim.add_remove_icon_rotation_back);
        switch (view.getId()) {
            case R.id.delete_button_right:
                EditText editText = (EditText) findViewById(R.id.txt_query_appdata);
                editText.setText(null);
                if (currentActivity instanceof LocalSearchActivity) {
                    editText.setHint(R.string.search_bar_label);
                }
                editText.requestFocus();
                break;

            case R.id.delete_button_user:
                EditText usernameEditText = (EditText) findViewById(R.id.username_field);
                usernameEditText.setText(null);
                EditText passEditText = (EditText) findViewById(R.id.password_field);
                ImageView passButton = (ImageView) findViewById(R.id.delete_button_pass);
                if (passEditText.length() != 0) {
                    passEditText.setText(null);
                    passButton.startAnimation(rotateBackAnimation);
                    passButton.setImageResource(R.drawable.icon_add);
                }
                usernameEditText.requestFocus();
                break;

            case R.id.delete_button_pass:
                passEditText = (EditText) findViewById(R.id.password_field);
                passEditText.setText(null);
                passEditText.requestFocus();
                break;

            case R.id.delete_button_email:
                AutoCompleteTextView emailEditText = (AutoCompleteTextView) findViewById(R.id.email_field);
                emailEditText.setText(null);
                emailEditText.requestFocus();
                break;

            default:
                break;
        }
    }

    /**
     * the menu button handler
     */
    public void menuButtonHandler(View view) {

        // Hides the search dialog and the horizontal list, and on the map shows the north
        // indicator again when it was visible before. The menu is toggled only when no rate-app
        // layout exists or it is not visible.
        if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
            dismissSearchDialog();
        }
        if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
            horizontalListLayout.setVisibility(View.GONE);
            if (isNorthIndicatorVisible && currentActivity instanceof MapWorkflowActivity) {
                ((MapWorkflowActivity) currentActivity).setNorthIndicator(true);
            }
        }
        if (rateAppLayout == null || rateAppLayout.getVisibility() != View.VISIBLE) {
            hideKeyboard();
            addNewPressed = false;
            handleMenuAnimation(true);
        }
    }

    /**
     * Hides the visible keyboard.
     */
    public void hideKeyboard() {
        // Uses the focused view's window token; with no focused view nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Displays a dialog with the offline mode message. On confirmation the application is switched to online mode and the interrupted operation is resumed.
     *
     * @param stateIsDownloading
     */
    public void showOfflineModeDialog(final boolean stateIsDownloading, final boolean isUpdate, final boolean isFreeDrive) {
        // Asks to switch to online mode. Choice 12 turns the framework online, saves
        // "networkConnectivityStatusEnabled" and resumes the interrupted operation according to
        // the flags. Choice 11 runs per-screen cancel steps.
        final DialogView dialogView = new DialogView();
        final Resources resources = getResources();
        dialogView.createDialog(this, (byte) 6, null, resources.getString(R.string.application_offline_toast_message), new DialogHandler() {
            @Override
            public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                if (choice == 12) {
                    ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
                    ApplicationPreferences preferences = forevermapApp.getApplicationPreferences();
                    if (forevermapApp.getFrameworkMapObject() != null) {
                        try {
                            forevermapApp.getFrameworkMapObject().setOnlineMode(true);
                            preferences.setPreference("networkConnectivityStatusEnabled", true);
                            preferences.savePreferences();
                        } catch (RuntimeException ex) {
                            Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                            // An initialization failure is recognised by its cause's class name;
                            // initializeMapData runs and the switch is tried once more. Other
                            // runtime exceptions are only logged, and the preference stays
                            // unchanged.
                            if (ex.getCause() != null && ex.getCause().toString() != null && ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                ForeverMapUtils.initializeMapData(currentActivity);
                                if (forevermapApp.getFrameworkMapObject() != null) {
                                    forevermapApp.getFrameworkMapObject().setOnlineMode(true);
                                    preferences.setPreference("networkConnectivityStatusEnabled", true);
                                    preferences.savePreferences();
                                }
                            }
                        }
                    } else {
                        // framework was not initialized
                        ForeverMapUtils.initializeMapData(currentActivity);
                        if (forevermapApp.getFrameworkMapObject() != null) {
                            forevermapApp.getFrameworkMapObject().setOnlineMode(true);
                            preferences.setPreference("networkConnectivityStatusEnabled", true);
                            preferences.savePreferences();
                        }
                    }

                    // Resume priority: isFreeDrive wins, then isUpdate, which acts only in
                    // DownloadActivity, and last the general branch covering many screens.
                    if (isFreeDrive) {
                        Intent i = new Intent(BaseActivity.this, DownloadStatusesActivity.class);
                        i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DOWNLOAD_SOUND_FILES);
                        i.putExtra("freeDrive", true);
                        startActivity(i);
                    } else if (isUpdate) {
                        if (currentActivity instanceof DownloadActivity) {
                            if (NetworkUtils.isInternetAvailable(currentActivity)) {
                                ((DownloadActivity) currentActivity).performMapsUpdateRequest();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        }
                    } else {
                        // The general branch starts a new ResourcesDownloadThread, except on the
                        // language screen, and replaces the reference in
                        // DownloadActivity.downloadThread. The connection start time is recorded
                        // first.
                        if (!(currentActivity instanceof LanguageChooseActivity)) {
                            ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                            DownloadActivity.downloadThread = new ResourcesDownloadThread();
                            DownloadActivity.downloadThread.start();
                        }
                        // update the UI to make the local search options enabled/disabled
                        if (currentActivity != null && currentActivity instanceof ShareActivity) {
                            dialogView.dismiss();
                            ((ShareActivity) currentActivity).setLocalSearchOptionsVisibilities();
                        }
                        if (currentActivity != null && currentActivity instanceof AccountActivity) {
                            dialogView.dismiss();
                            ((AccountActivity) currentActivity).executeLoginOrSignUpAfterPopups();
                        }
                        // try again to load the page content
                        if (currentActivity instanceof OnlineInfoActivity) {
                            ((OnlineInfoActivity) currentActivity).loadPage();
                        }
                        if (currentActivity != null && currentActivity instanceof PoiDetailsActivity) {
                            if (stateIsDownloading) {
                                startDownloadSoundFileForNavi();
                            } else {
                                sharePlace(((PoiDetailsActivity) currentActivity).getPoi());
                            }
                        }
                        // if the address search activity is opened the loading indicator must be removed
                        if (currentActivity instanceof AddressSearchActivity) {
                            DisableLoadingIndicator();
                        }
                        if (currentActivity instanceof DownloadActivity) {
                            // resume the download started from the download activity
                            if (DownloadActivity.currentScreen != 1) {
                                // DownloadActivity screens other than number 1 repeat the action
                                // that met offline mode: the selected package download, or a click
                                // on the last clicked list item.
                                if (downloadPackageSelected) {
                                    ((DownloadActivity) currentActivity).downloadPackageAction();
                                } else {
                                    ((DownloadListAdapter) ((DownloadActivity) currentActivity).getAdapter()).onClickItemForDownload(
                                            ((DownloadActivity) currentActivity).getAdapter().getClickedView(),
                                            ((DownloadActivity) currentActivity).getAdapter().getLastClickedItemPosition());
                                }
                            }
                        }
                        // On the language screen, a pending sound update is requested. Otherwise
                        // every non-map activity is closed and the statuses screen opens with the
                        // flag to finish once all sound files are downloaded.
                        if (currentActivity instanceof LanguageChooseActivity) {
                            dialogView.dismiss();
                            if (LanguageChooseActivity.waitingToUpdate) {
                                ForeverMapUtils.requestForSoundsUpdates(currentActivity);
                            } else {
                                destroysActivities(false);
                                Intent intent = new Intent(currentActivity, DownloadStatusesActivity.class);
                                intent.putExtra(DownloadStatusesActivity.MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED, true);
                                currentActivity.startActivity(intent);
                            }
                        }
                        // The map and the general list always start the sound download. Favorites
                        // and recents start it only when stateIsDownloading is true.
                        if (currentActivity instanceof MapWorkflowActivity || currentActivity instanceof GeneralListActivity) {
                            startDownloadSoundFileForNavi();
                        }
                        if (currentActivity instanceof FavoritesActivity || currentActivity instanceof RecentsActivity) {
                            if (stateIsDownloading) {
                                startDownloadSoundFileForNavi();
                            }
                        }
                        if (currentActivity instanceof ReportedBugsActivity) {
                            ((ReportedBugsActivity) currentActivity).createInternetConnectionDialog();
                        }
                        if (currentActivity instanceof CustomPreferenceListActivity) {
                            ((CustomPreferenceListActivity) currentActivity).dialogIsShown = false;
                            ((CustomPreferenceListActivity) currentActivity).setLastSpeedcamRadioButtonChecked(true);
                        }
                        if (currentActivity instanceof OSMActivity) {
                            ((OSMActivity) currentActivity).checkInternetConnection();
                        }
                    }

                } else if (choice == 11) {
                    dialogView.dismiss();
                    // Cancel during a download: under the selectedResources lock, the first
                    // resource in state 2 is set to 4, and the thread reference is dropped. The
                    // statuses screen redraws with state 4.
                    if (stateIsDownloading) {
                        synchronized (DownloadActivity.selectedResources) {
                            for (DownloadResource currentMap : DownloadActivity.selectedResources) {
                                if (currentMap.getState() == 2) {
                                    // mark the downloading map as paused
                                    currentMap.setState((byte) 4);
                                    break;
                                }
                            }
                            DownloadActivity.downloadThread = null;
                        }
                        if (currentActivity != null && currentActivity instanceof DownloadStatusesActivity) {
                            ((DownloadStatusesActivity) currentActivity).getAdapter().updateUIAccordingToCurrentResourceState(4, false);
                        }
                    }
                    // Screens that cannot work offline are finished and unregistered.
                    // ShareActivity also clears the stack and opens the map.
                    if (currentActivity instanceof OnlineInfoActivity) {
                        currentActivity.finish();
                        removeActivity(OnlineInfoActivity.class);
                    }
                    if (currentActivity instanceof ShareActivity) {
                        currentActivity.finish();
                        openedActivitiesStack.clear();
                        startingWorkflow = null;
                        removeActivity(ShareActivity.class);
                        currentActivity.startActivity(new Intent(currentActivity, MapWorkflowActivity.class));
                    }
                    if (currentActivity instanceof AccountActivity) {
                        currentActivity.finish();
                        removeActivity(AccountActivity.class);
                    }
                    // if the address search activity is opened the loading indicator must be removed
                    if (currentActivity instanceof AddressSearchActivity) {
                        DisableLoadingIndicator();
                    }
                    if (currentActivity instanceof LanguageChooseActivity) {
                        LanguageChooseActivity.waitingToUpdate = false;
                    }
                    if (currentActivity instanceof ReportedBugsActivity) {
                        removeActivity(ReportedBugsActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof CustomPreferenceListActivity) {
                        ((CustomPreferenceListActivity) currentActivity).dialogIsShown = false;
                        ((CustomPreferenceListActivity) currentActivity).setLastSpeedcamRadioButtonChecked(false);
                    }
                }
            }
        }, null, null, false, resources.getString(R.string.cancel_label), resources.getString(R.string.ok_label));
    }

    /**
     * Displays the no internet connection dialog.
     *
     * @param startDownloadingSoundFiles
     * @param isFreeDrive
     */
    public void createNoInternetConnectionDialog(final boolean startDownloadingSoundFiles, final boolean isFreeDrive) {
        final DialogView dialogView = new DialogView();
        Resources resources = getResources();
        // Network availability is sampled once, when the dialog is built. The per-screen retry
        // branches use that sample, while the sound files branch checks again at click time.
        final boolean isInternetConnectionAvailable = NetworkUtils.isInternetAvailable(this);
        dialogView.createDialog(this, (byte) 6, resources.getString(R.string.no_Internet_Connection_Label), resources
                .getString(R.string.internet_required_message), new DialogHandler() {
            @Override
            public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                if (choice == 12) {
                    if (startDownloadingSoundFiles) {
                        ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
                        ApplicationPreferences preferences = forevermapApp.getApplicationPreferences();
                        // Sound files retry: still no network opens this dialog again. With the
                        // online preference set, the statuses screen opens with the sound request
                        // and either the free drive flag or naviDestinationPlace, except from the
                        // language screen. Otherwise the offline dialog follows.
                        if (!NetworkUtils.isInternetAvailable(BaseActivity.this)) {
                            createNoInternetConnectionDialog(true, isFreeDrive);
                        } else if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
                            Intent i = new Intent(BaseActivity.this, DownloadStatusesActivity.class);
                            i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DOWNLOAD_SOUND_FILES);
                            if (isFreeDrive && !(currentActivity instanceof LanguageChooseActivity)) {
                                i.putExtra("freeDrive", true);
                            } else if (!(currentActivity instanceof LanguageChooseActivity)) {
                                i.putExtra("placeToNavigate", naviDestinationPlace);
                            }
                            BaseActivity.this.startActivity(i);
                        } else {
                            showOfflineModeDialog(true, false, isFreeDrive);
                        }
                    } else if (currentActivity != null) {
                        // handle retry button from online info activity
                        if (currentActivity instanceof OnlineInfoActivity) {
                            ((OnlineInfoActivity) currentActivity).loadPage();
                        } else if (currentActivity instanceof PoiDetailsActivity) {
                            // Retry pattern for each listed screen: no network opens this dialog
                            // again; network with the offline preference opens the offline dialog;
                            // otherwise the screen's own load runs again. Screens without a branch
                            // do nothing.
                            if (isInternetConnectionAvailable) {
                                if (NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                                    sharePlace(((PoiDetailsActivity) currentActivity).getPoi());
                                } else {
                                    showOfflineModeDialog(false, false, false);
                                }
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof ShareActivity) {
                            if (isInternetConnectionAvailable) {
                                dialogView.dismiss();
                                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                                    showOfflineModeDialog(false, false, false);
                                }
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof AccountActivity) {
                            if (isInternetConnectionAvailable) {
                                dialogView.dismiss();
                                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                                    showOfflineModeDialog(false, false, false);
                                } else {
                                    ((AccountActivity) currentActivity).executeLoginOrSignUpAfterPopups();
                                }
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof FavoritesActivity) {
                            if (isInternetConnectionAvailable) {
                                dialogView.dismiss();
                                ((FavoritesActivity) currentActivity).showClickedFavorite();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof CustomPreferenceListActivity) {
                            if (isInternetConnectionAvailable) {
                                ((CustomPreferenceListActivity) currentActivity).dialogIsShown = false;
                                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                                    ((CustomPreferenceListActivity) currentActivity).dialogIsShown = true;
                                    showOfflineModeDialog(false, false, false);
                                } else {
                                    ((CustomPreferenceListActivity) currentActivity).setLastSpeedcamRadioButtonChecked(true);
                                }
                                dialogView.dismiss();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof DownloadActivity) {
                            // check internet connection availability and offline status
                            if (!isInternetConnectionAvailable) {
                                // DownloadActivity retry: with the offline preference, the offline
                                // dialog opens with isUpdate true, and its OK then calls
                                // performMapsUpdateRequest. Already online, the request runs now.
                                createNoInternetConnectionDialog(false, false);
                            } else {
                                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                                    dialogView.dismiss();
                                    showOfflineModeDialog(false, true, false);
                                } else {
                                    dialogView.dismiss();
                                    ((DownloadActivity) currentActivity).performMapsUpdateRequest();
                                }
                            }
                        } else if (currentActivity instanceof TripAdvisorDetailsActivity) {
                            // for TripAdvisor event
                            if (isInternetConnectionAvailable) {
                                ((TripAdvisorDetailsActivity) currentActivity).tryToGetInfo();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof FoursquareDetailsActivity) {
                            if (isInternetConnectionAvailable) {
                                ((FoursquareDetailsActivity) currentActivity).tryToGetInfo();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof FoursquareGalleryActivity) {
                            if (isInternetConnectionAvailable) {
                                ((FoursquareGalleryActivity) currentActivity).tryToGetInfo();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof ReportedBugsActivity) {
                            if (isInternetConnectionAvailable) {
                                ((ReportedBugsActivity) currentActivity).getReportedBugs();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        } else if (currentActivity instanceof OSMActivity) {
                            if (isInternetConnectionAvailable) {
                                ((OSMActivity) currentActivity).checkInternetConnection();
                            } else {
                                createNoInternetConnectionDialog(false, false);
                            }
                        }
                    }
                } else if (choice == 11) {
                    // Cancel dismisses the dialog. Screens unusable without network are
                    // unregistered and finished; ShareActivity also clears the stack and reopens
                    // the map; the preference list only unchecks its speed camera option.
                    dialogView.dismiss();
                    if (currentActivity instanceof OnlineInfoActivity) {
                        removeActivity(OnlineInfoActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof ShareActivity) {
                        openedActivitiesStack.clear();
                        startingWorkflow = null;
                        removeActivity(ShareActivity.class);
                        currentActivity.finish();
                        currentActivity.startActivity(new Intent(currentActivity, MapWorkflowActivity.class));
                    }
                    if (currentActivity instanceof AccountActivity) {
                        removeActivity(AccountActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof TripAdvisorDetailsActivity) {
                        removeActivity(TripAdvisorDetailsActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof FoursquareDetailsActivity) {
                        removeActivity(FoursquareDetailsActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof FoursquareGalleryActivity) {
                        removeActivity(FoursquareGalleryActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof ReportedBugsActivity) {
                        removeActivity(ReportedBugsActivity.class);
                        currentActivity.finish();
                    }
                    if (currentActivity instanceof CustomPreferenceListActivity) {
                        ((CustomPreferenceListActivity) currentActivity).setLastSpeedcamRadioButtonChecked(false);
                    }

                }
            }
        }, null, null, false, resources.getString(R.string.cancel_label), resources.getString(R.string.retry_label));
    }

    /**
     * Dialog with an error message presented to the user when a map download cannot start because of an unavailable internet connection
     */
    public void createRetryDownloadMapsDialog() {
        // Same shape for the start of a map download. Retry acts only in DownloadActivity: without
        // network another retry dialog opens, with the offline preference the offline dialog
        // opens, otherwise the last clicked item is clicked again.
        final DialogView dialogView = new DialogView();
        Resources resources = getResources();
        final boolean isInternetConnectionAvailable = NetworkUtils.isInternetAvailable(this);
        dialogView.createDialog(this, (byte) 6, resources.getString(R.string.no_Internet_Connection_Label), resources
                .getString(R.string.internet_required_message), new DialogHandler() {
            @Override
            public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                if (choice == 12) {
                    if (currentActivity != null && currentActivity instanceof DownloadActivity) {
                        if (!isInternetConnectionAvailable) {
                            createRetryDownloadMapsDialog();
                        } else {
                            if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                                dialogView.dismiss();
                                showOfflineModeDialog(false, false, false);
                            } else {
                                dialogView.dismiss();
                                ((DownloadListAdapter) ((DownloadActivity) currentActivity).getAdapter()).onClickItemForDownload(
                                        ((DownloadActivity) currentActivity).getAdapter().getClickedView(),
                                        ((DownloadActivity) currentActivity).getAdapter().getLastClickedItemPosition());
                            }
                        }
                    }

                } else if (choice == 11) {
                    dialogView.dismiss();
                }
            }
        }, null, null, false, resources.getString(R.string.cancel_label), resources.getString(R.string.retry_label));
    }

    /**
     * Starts the chooser for sharing operation.
     */
    public void sharePlace(Place placeToSend) {
        SKAddress address = placeToSend.getAddress();
        StringBuilder linkToApp = new StringBuilder();
        // The share link always carries lat and lon, then optional addr1, addr2, addr3 and name
        // parameters. URLEncoder.encode(String) uses the platform default charset and turns spaces
        // into '+'.
        linkToApp.append("http://share.mapsite.example/?").append("lat=").append(placeToSend.getLatitude()).append("&lon=").append(placeToSend.getLongitude());

        // The name parameter is the displayed name for POIs and empty otherwise. The external
        // address branch below replaces it: the name is kept only when the address text does not
        // already contain it.
        String displayName = placeToSend.isPoi() ? placeToSend.getDisplayedName() : "";
        if (address != null) {
            if (address.getStreet() != null) {
                if (address.getNumber() != null) {
                    // The street is encoded and the house number added raw after '+'. Example:
                    // street "Main St" and number "5" give addr1=Main+St+5.
                    linkToApp.append("&addr1=").append(URLEncoder.encode(address.getStreet())).append("+").append(address.getNumber());
                } else {
                    linkToApp.append("&addr1=").append(URLEncoder.encode(address.getStreet()));
                }
            }
            // addr2 is added when city, sublocality, state or postal code exists, but sublocality
            // is never written, so a place with only a sublocality gives an empty addr2. Example:
            // postal code 12345, city Springfield, state IL give addr2=12345+Springfield+%28IL%29.
            if (address.getCity() != null || address.getSublocality() != null || address.getState() != null || address.getPostalCode() != null) {
                linkToApp.append("&addr2=");
                if (address.getPostalCode() != null) {
                    linkToApp.append(address.getPostalCode()).append("+");
                }
                if (address.getCity() != null) {
                    linkToApp.append(URLEncoder.encode(address.getCity())).append("+");
                }
                if (address.getState() != null) {
                    linkToApp.append(URLEncoder.encode("(" + address.getState() + ")"));
                }
            }
            if (address.getCountryCode() != null) {
                linkToApp.append("&addr3=").append(URLEncoder.encode(address.getCountryCode()));
            }
        } else {
            // With no structured address, the external address string becomes addr1.
            String placeAddressName = placeToSend.getExternalAddress();
            if (placeAddressName != null) {
                linkToApp.append("&addr1=").append(URLEncoder.encode(placeAddressName));
                if (!placeAddressName.contains(placeToSend.getDisplayedName())) {
                    displayName = placeToSend.getDisplayedName();
                } else {
                    displayName = "";
                }
            }
        }
        linkToApp.append("&name=").append(URLEncoder.encode(displayName));

        String textToSend;
        StringBuilder textToSendBuilder = new StringBuilder();
        // Plain text body: displayed name, formatted address, link and sharing message, separated
        // by blank lines.
        String sharingMessage = getResources().getString(R.string.via_zentatec_forevermap, ForeverMapUtils.getAppName(this));
        textToSendBuilder.append(placeToSend.getDisplayedName()).append("\n \n").append(placeToSend.getFormattedAddress()).append("\n \n").append(linkToApp).append
                ("\n \n").append(sharingMessage);

        textToSend = textToSendBuilder.toString();

        StringBuilder subjectToSendBuilder = new StringBuilder();
        String subjectToSend;
        // Subject examples, with name "Cafe": city "Springfield" gives "Cafe, Springfield" in
        // quotes followed by the subject text; a null city, or one equal to the name, gives "Cafe"
        // in quotes followed directly by the subject; no address gives the quoted name, then a
        // space, then the subject.
        subjectToSendBuilder.append('"').append(placeToSend.getDisplayedName());
        if (address != null) {
            if (placeToSend.getAddress().getCity() != null && !placeToSend.getAddress().getCity().equals(placeToSend.getDisplayedName())) {
                subjectToSendBuilder.append(", ").append(placeToSend.getAddress().getCity()).append('"');
            } else {
                subjectToSendBuilder.append('"');
            }
        } else {
            subjectToSendBuilder.append('"').append(" ");
        }

        String subject = getResources().getString(R.string.share_subject, ForeverMapUtils.getAppName(this));
        subjectToSendBuilder.append(subject);

        subjectToSend = subjectToSendBuilder.toString();

        StringBuilder htmlTextBuilder = new StringBuilder();
        String htmlText;
        // HTML body: line breaks in the formatted address become <br/>, and the link becomes an
        // anchor. Html.fromHtml turns it into styled text for the two mail packages.
        htmlTextBuilder.append("<table border='0'> <tr> <td>").append(placeToSend.getDisplayedName()).append("<br/> <br/>")
                .append(placeToSend.getFormattedAddress().replace("\n", "<br/>")).append("<br/><br/></td></tr> <tr> <td> <a href=").append('"').append(linkToApp).append('"')
                .append(">").append(linkToApp).append("</a><br/><br/></td></tr><tr><td>").append(sharingMessage).append("</td></tr></table>");

        htmlText = htmlTextBuilder.toString();

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // One ACTION_SEND intent is built for each app that accepts text/plain, pinned with
        // setPackage and given the same subject. Two social network packages get only the link,
        // two mail packages get the HTML body, and all others get the plain text.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectToSend);

                if (packageName.equals("com.amazon.kindle.facebook") || packageName.equals("com.facebook.katana")) {
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, linkToApp.toString());
                } else if (packageName.equals("com.amazon.email") || packageName.equals("com.google.android.gm")) {
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
                } else if (packageName.equals("com.android.bluetooth")) {
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);
                } else {
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);
                }
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);

            }
            // The first targeted intent becomes the chooser's base and the rest go in
            // EXTRA_INITIAL_INTENTS, so each app appears with its own content. With no matching
            // app nothing is shown.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_via));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
            startActivity(chooserIntent);

        }

    }

    /**
     * Dismisses the loading indicator.
     */
    public void DisableLoadingIndicator() {
        // Dismisses the shared dialogView, whatever dialog it currently shows.
        dialogView.dismiss();
    }

    /**
     * Shows the loading indicator with the given title and message. On larger screens the title is not shown.
     *
     * @param title
     * @param message
     */
    public void showLoadingIndicator(String title, String message) {
        // Large screens pass a null title, so only the message is shown.
        if (!runsOnSmallOrNormalScreen) {
            dialogView.createDialog(this, (byte) 7, null, message, null, null, null, false, (String[]) null);
        } else {
            dialogView.createDialog(this, (byte) 7, title, message, null, null, null, false, (String[]) null);
        }
    }

    /**
     * Adds the address of the given poi to the text field.
     *
     * @param result
     * @param fullAddressTextView
     */
    protected void setAddressField(Place result, TextView fullAddressTextView) {
        // A null result leaves the view unchanged; a null or empty formatted address hides it.
        if (result != null) {
            // set the address field
            if (result.getFormattedAddress() != null) {
                String fullAddress = result.getFormattedAddress();
                if (fullAddress.length() != 0) {
                    fullAddressTextView.setText(fullAddress);
                    fullAddressTextView.setVisibility(View.VISIBLE);
                } else {
                    fullAddressTextView.setVisibility(View.GONE);
                }
            } else {
                fullAddressTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reinitialize the whole menu at configuration changed
     */
    protected void reinitializeTheMenuAfterConfigurationChanged(int scrollYPosition) {
        // Acts only when a menu exists. Dropping the reference makes initializeMenuBar inflate a
        // new menu. A visible menu is rebuilt and shown at scrollYPosition without animation; a
        // hidden one waits for its next slide-in.
        if (menuBar != null) {
            boolean menuIsShowing = menuBar.getVisibility() == View.VISIBLE ? true : false;
            menuBar = null;
            if (menuIsShowing) {
                setMenuBarVisible(scrollYPosition);
            }
        }
    }

    /**
     * Returns true if the loading indicator is currently shown and false otherwise
     *
     * @return boolean which indicates if the loading indicator was called to appear
     */
    protected boolean isLoadingIndicatorShowing() {
        // True while dialogView shows any dialog, not only the loading indicator.
        return dialogView != null && dialogView.isShown();
    }

    public void buildSearchResultsMap(List<Place> pointsOfInterest) {
        // Earlier results are cleared, then each place is stored with ids from
        // SEARCH_RESULTS_MIN_ID upward in list order. Example: three places get 50000000, 50000001
        // and 50000002. An empty list only clears.
        ForeverMapApplication forevermapApp = ((ForeverMapApplication) getApplication());
        // clear previous stored search results from map
        CustomMapOperations.getInstance().clearSearchResults(false);
        int nextId = SEARCH_RESULTS_MIN_ID;
        for (Place currentPoi : pointsOfInterest) {
            forevermapApp.putInSearchResults(currentPoi, nextId);
            nextId++;
        }
    }

    /**
     * Returns true if the application has access to internet and false otherwise
     */
    public boolean hasAppAccesToInternet() {
        // Both the user's online preference and a live network are needed. Example: network up but
        // offline mode chosen gives false.
        return (((ForeverMapApplication) getApplication()).getApplicationPreferences().getBooleanPreference("networkConnectivityStatusEnabled") && (NetworkUtils.isInternetAvailable
                (this)));
    }

    /**
     * Prepares the download activity to be started when the menu closes
     *
     * @param isBooksActivity
     */
    public void startDownloadActivity(boolean isBooksActivity) {
        // Only queues the launch; DownloadActivity starts when listenerOff ends the next
        // slide-out. Outside the menu flow nothing launches until such a slide-out runs.
        newActivityLaunched = true;
        nextActivityIntent = new Intent(currentActivity, DownloadActivity.class);
        if (isBooksActivity) {
            nextActivityIntent.putExtra("from Installed Maps", true);
        }
    }

    /**
     * This is the action done when the negative button is pressed on the light dialog
     */
    public void liteDialogNegativeAction() {
        dialogView.dismiss();
    }

    /**
     * Opens the out of space dialog
     */
    public void createOutOfSpaceDialog() {
        // The handler dismisses on any choice. The dialog is attached to currentActivity but held
        // by this instance's dialogView.
        DialogHandler clickHandler = new DialogHandler() {
            @Override
            public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                dialogView.dismiss();
            }
        };
        dialogView.createDialog(currentActivity, (byte) 6, getResources().getString(R.string.no_more_space_dialog_title), getResources().getString(
                R.string.no_more_space_dialog_message), clickHandler, null, null, true, getResources().getString(R.string.ok_label));
    }

    /**
     * function which aims at setting the application on the locale corresponding to user's language selected in preferences.
     */
    public void setLocale() {
        // The selected language code becomes a Locale, set as the JVM default and applied to the
        // base context's resources, so later resource lookups use it.
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplication();
        String languageToSet = forevermapApp.getSelectedLanguage();
        Locale locale = new Locale(languageToSet);
        Locale.setDefault(locale);
        Configuration config = new Configuration();

        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // keep the focus on the search field
        EditText currentEditText = (EditText) findViewById(R.id.txt_query_appdata);
        // If the search field had focus, it asks for focus again before the framework handles the
        // change.
        if (currentEditText != null) {
            if (currentEditText.hasFocus()) {
                currentEditText.requestFocus();
            }
        }
        // The locale is applied again after the framework call, and the title reference is cleared
        // so setActivityTitle looks it up in the new layout.
        super.onConfigurationChanged(configuration);
        // set the locale value
        setLocale();
        // reset the header label view in order to extract new view
        activityTitle = null;
    }

    /**
     * shows the sd card in usb mode dialog after detecting that the sdcard is unmounted and mounted as mass storage
     */
    protected void showSDCardMountedDialog() {
        // Static guard, so one SD card dialog can exist across activities. The exit choice 11, or
        // the back or search key, stops the download and install threads under the
        // selectedResources lock, marks the dialog shown, turns off the status update on lost
        // connection, and finishes this and every registered activity.
        if (!BaseActivity.sdCardIsShowing) {
            sdCardIsShowing = true;
            Resources resources = getResources();
            String messageBuffer = resources.getString(R.string.message_exit_usb, resources.getString(R.string.app_name));
            DialogView sdCardDialog = new DialogView();
            sdCardDialog.createDialog(BaseActivity.this, (byte) 6, resources.getString(R.string.title_exit_usb), messageBuffer, new DialogHandler() {
                @Override
                public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                    if (choice == 11) {
                        synchronized (DownloadActivity.selectedResources) {
                            if (DownloadActivity.downloadThread != null) {
                                DownloadActivity.downloadThread.forceToStop();
                            }
                            if (DownloadActivity.installThread != null) {
                                DownloadActivity.installThread.forceToStop();
                            }
                        }
                        sdCardDialogAlreadyShown = true;
                        DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                        finish();
                        destroysActivities(true);
                    }

                }
            }, null, null, false, resources.getString(R.string.exit_label));
            sdCardDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean keyResult = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        synchronized (DownloadActivity.selectedResources) {
                            if (DownloadActivity.downloadThread != null) {
                                DownloadActivity.downloadThread.forceToStop();
                            }
                            if (DownloadActivity.installThread != null) {
                                DownloadActivity.installThread.forceToStop();
                            }
                        }
                        sdCardDialogAlreadyShown = true;
                        DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                        finish();
                        destroysActivities(true);
                        keyResult = true;
                    }
                    return keyResult;
                }
            });
        }
    }

    /**
     * Adds to the given list the codes of the maps in state 5, going recursively through the children of maps which are not cities
     *
     * @param currentMap
     */
    public void updateChildMapsInDb(DownloadResource currentMap, List<String> updatedRegions) {
        // Depth first. Cities are leaves; any other type has its children loaded from MapDAO and
        // visited before the map itself, so children are listed before parents. Example: country C
        // holding region R holding city X, all in state 5, gives X, R, C. A null map is ignored;
        // maps in other states are skipped but their children are still visited.
        if (currentMap != null) {
            if (!currentMap.getType().equalsIgnoreCase("city")) {
                MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
                List<DownloadResource> childrenMaps = mapDao.getChildrenMapsForAnItem(currentMap.getCode());
                if (childrenMaps != null) {
                    for (DownloadResource child : childrenMaps) {
                        updateChildMapsInDb(child, updatedRegions);
                    }
                }
            }

            if (currentMap.getState() == 5) {
                updatedRegions.add(currentMap.getCode());
            }
        }
    }

    /**
     * Shows a dialog which can be canceled and has a given message
     *
     * @param message
     * @param cancelableLoadingIndicatorTimer timer which is canceled when the dialog is canceled or dismissed
     * @return
     */
    protected Dialog showCancelableLoadingIndicator(String message, final Timer cancelableLoadingIndicatorTimer) {
        // The dialog style follows the fullscreen preference. Cancelling by back or outside touch
        // stops the timer, then presses back on the contacts screen or resets the purchase and
        // restore flags elsewhere. Dismissal also stops the timer; calling Timer.cancel again has
        // no effect. The timer must be non-null.
        final ApplicationPreferences applicationPreferences = ((ForeverMapApplication) getApplication()).getApplicationPreferences();

        Dialog loadingIndicator;
        if (applicationPreferences.getBooleanPreference("displayFullscreen")) {
            loadingIndicator = new Dialog(currentActivity, R.style.dialog_style);
        } else {
            loadingIndicator = new Dialog(currentActivity, R.style.dialog_style_not_full_screen);
        }
        loadingIndicator.setContentView(R.layout.dialog_white_loading);
        loadingIndicator.setCancelable(true);
        loadingIndicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelableLoadingIndicatorTimer.cancel();
                if (currentActivity instanceof ContactsActivity) {
                    currentActivity.onBackPressed();
                } else {
                    // set the purchase not started
                    applicationPreferences.setPreference("purchaseStarted", false);
                    applicationPreferences.setPreference("restoreHasStarted", false);
                    applicationPreferences.savePreferences();
                }
            }
        });
        loadingIndicator.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelableLoadingIndicatorTimer.cancel();
            }
        });
        loadingIndicator.findViewById(R.id.title).setVisibility(View.GONE);
        loadingIndicator.findViewById(R.id.dialog_blue_separator).setVisibility(View.GONE);
        ((TextView) loadingIndicator.findViewById(R.id.message)).setText(message);
        loadingIndicator.show();
        return loadingIndicator;
    }

    /**
     * Shows the download sound files dialog if the sound files are missing, otherwise starts the download statuses activity
     *
     * @param finalDestinationInvolved
     * @param state
     * @param isFreeDrive
     */
    public void createDownloadSoundFilesDialogOrStartDownloadStatusActivity(final Place finalDestinationInvolved, byte state, final boolean isFreeDrive) {
        // The destination is kept in a field for flows started later from the no internet and
        // offline dialogs. State 0 shows a yes/no prompt unless dialogView is already showing; any
        // other state opens the statuses screen at once, without a request code.
        naviDestinationPlace = finalDestinationInvolved;
        if (state == 0) {
            DialogHandler handler = new DialogHandler() {

                @Override
                public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                    // Choice 12 runs the network check, then the online preference check, and
                    // falls back to the offline dialog. Any other choice clears the pending
                    // routing cleanup flag. The dialog is dismissed in both cases.
                    if (choice == 12) {
                        ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
                        ApplicationPreferences preferences = forevermapApp.getApplicationPreferences();
                        if (!NetworkUtils.isInternetAvailable(BaseActivity.this)) {
                            createNoInternetConnectionDialog(true, isFreeDrive);
                        } else if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
                            Intent i = new Intent(BaseActivity.this, DownloadStatusesActivity.class);
                            i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DOWNLOAD_SOUND_FILES);
                            if (isFreeDrive) {
                                i.putExtra("freeDrive", true);
                            } else {
                                i.putExtra("placeToNavigate", finalDestinationInvolved);
                            }
                            BaseActivity.this.startActivity(i);
                        } else {
                            showOfflineModeDialog(true, false, isFreeDrive);
                        }
                    } else {
                        if (MapWorkflowActivity.clearRoutingElementsBeforeNavigationOrFreeDrive) {
                            MapWorkflowActivity.clearRoutingElementsBeforeNavigationOrFreeDrive = false;
                        }
                    }
                    dialogView.dismiss();
                }
            };
            if (!dialogView.isShown()) {
                dialogView.createDialog(currentActivity, (byte) 6, null, getResources().getString(R.string.download_sound_files_label), handler, null,
                        null, false, getResources().getString(R.string.no_label), getResources().getString(R.string.yes_label));
            }
        } else {
            Intent i = new Intent(this, DownloadStatusesActivity.class);
            if (isFreeDrive) {
                i.putExtra("freeDrive", true);
            } else {
                i.putExtra("placeToNavigate", finalDestinationInvolved);
            }
            startActivity(i);
        }
    }

    /**
     * Adds the given POI to favorites or removes it if it is already a favorite. On removal, a favorite which was on the server is
     * deleted online, merged or marked for deletion depending on the internet access and the user account. On adding, the favorite
     * is created online if the application has internet access and a user account exists.
     *
     * @param poi the poi that should be added or removed to favorites.
     * @return true if the favorite was removed, false if it was added
     */
    public boolean addRemoveFavorites(Place poi) {
        boolean isFavorite = false;
        ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplication();
        RecentFavoriteDAO recFavDAO = forevermapApp.getRecentFavoriteDAO();
        RecentFavoriteItem favoriteItem;

        // First search for a favorite POI drawn on map by the touched place
        Place touchedFavoriteObject = forevermapApp.getStrongestCustomPoiDrawnAt(poi.getLatitude(), poi.getLongitude());
        // A favorite drawn at the same coordinates wins over the passed place's own id, so acting
        // on a place over an existing marker changes that marker's entry.
        int favoriteId;
        if (touchedFavoriteObject == null) {
            favoriteId = poi.getPlaceId();
        } else {
            favoriteId = touchedFavoriteObject.getPlaceId();
        }

        // An existing favorite entry is reused; otherwise a new item is built from a copy of the
        // place.
        if (forevermapApp.getFavorites().get(favoriteId) != null) {
            favoriteItem = forevermapApp.getFavorites().get(favoriteId);
        } else {
            favoriteItem = RecentFavoriteItem.getFromPOI(Place.getCopyPlace(poi), true);
        }

        // The return value is true when a favorite was removed. Removal deletes the database row,
        // removes the map marker outside drive mode and drops the place from the application
        // lists.
        if (forevermapApp.isFavorite(poi)) {
            recFavDAO.deleteItemInDB(favoriteItem);

            if (!NavigationWorkflow.DRIVE_MODE) {
                CustomMapOperations.getInstance().deleteCustomPOI(favoriteId);
            }
            forevermapApp.removePlaceWithId(favoriteId);
            // A favorite with a server id and an existing account: with access, a merge or delete
            // task runs. Without access it is marked CHANGE_TYPE_DELETE, stored in
            // deletedFavorites under its position and written back to the database, so the pending
            // deletion survives until a later sync. Without an account it is simply deleted.
            if (favoriteItem.getServerId() > 0) {
                // the Favorites POI was on server before
                if (forevermapApp.getApplicationPreferences().getIntPreference("userAccount") != -1) {
                    if (((BaseActivity) currentActivity).hasAppAccesToInternet()) {
                        boolean wasLoggedOut = false;
                        if (forevermapApp.getApplicationPreferences().getIntPreference("userAccount") != forevermapApp.getApplicationPreferences().getIntPreference(
                                "")) {
                            wasLoggedOut = true;
                        }
                        if (wasLoggedOut) {
                            // mark the favorite as deleted
                            favoriteItem.setChangeType(RecentFavoriteItem.CHANGE_TYPE_DELETE);
                            // add deleted favorites to the list
                            FavoritesActivity.deletedFavorites.put(new SKPosition(favoriteItem.getPlace().getLatitude(), favoriteItem.getPlace().getLongitude()), favoriteItem);
                            recFavDAO.addItemToDB(favoriteItem);
                            // perform merge task
                            new MergeFavoritesTask(true).run(false);
                        } else {
                            DeleteFavoriteTask deleteFavoriteTask = new DeleteFavoriteTask(favoriteItem, true);
                            deleteFavoriteTask.run();
                        }
                    } else {
                        // there is no internet connection -> mark the favorite for deletion from server
                        favoriteItem.setChangeType(RecentFavoriteItem.CHANGE_TYPE_DELETE);
                        // add deleted favorites to the list
                        FavoritesActivity.deletedFavorites.put(new SKPosition(favoriteItem.getPlace().getLatitude(), favoriteItem.getPlace().getLongitude()), favoriteItem);
                        recFavDAO.addItemToDB(favoriteItem);
                    }
                } else {
                    recFavDAO.deleteItemInDB(favoriteItem);
                    Toast.makeText(currentActivity, getResources().getString(R.string.location_removed_from_fav), Toast.LENGTH_LONG).show();
                }
            } else {
                // favorite was not on server
                recFavDAO.deleteItemInDB(favoriteItem);
                Toast.makeText(currentActivity, getResources().getString(R.string.location_removed_from_fav), Toast.LENGTH_LONG).show();
            }
            isFavorite = true;
        } else {
            // update timestamp
            favoriteItem.updateTimestamp();
            // add the favorite element to the favorites table
            recFavDAO.addItemToDB(favoriteItem);
            // Adding refreshes the timestamp, writes the database row, creates the online copy
            // when there is access and an account, adds it to the lists and the map outside drive
            // mode, shows a toast, and then runs the purchase pusher check for the place.
            if (hasAppAccesToInternet() && forevermapApp.getApplicationPreferences().getIntPreference("userAccount") != -1) {
                // create online favorite
                CreateFavoriteTask createFavoriteTask = new CreateFavoriteTask(favoriteItem, true);
                createFavoriteTask.run();
            }
            // add this favorites to the main list
            forevermapApp.putInFavorites(favoriteItem);
            // add the favorite marker on the map
            if (!NavigationWorkflow.DRIVE_MODE) {
                CustomMapOperations.getInstance().drawFavoriteOnMap(favoriteItem.getPlace());
            }
            Toast.makeText(currentActivity, getResources().getString(R.string.location_added_to_fav), Toast.LENGTH_LONG).show();
            getCountryCodeForCoordinatesAndShowPurchasePushersDialog((float) poi.getLatitude(), (float) poi.getLongitude());
        }
        return isFavorite;
    }

    /**
     * Get the country code for the specified latitude and longitude and shows the purchase pushers dialog for it
     *
     * @param latitude
     * @param longitude
     */
    public void getCountryCodeForCoordinatesAndShowPurchasePushersDialog(final float latitude, final float longitude) {
        final ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplication();
        // The local reverse geocoder takes longitude first. The online geocoder is tried only in
        // online status, and failures of either path end silently.
        SKPlace place = forevermapApp.getMapView().reverseGeocodePosition(longitude, latitude);
        if (place != null && place.getAddress() != null) {
            showPurchasePushersDialog(place.getAddress().getCountryCode());
        } else {
            // try to get the country code from server
            if (NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                SkbGeocoder zentatecGeocoder = new SkbGeocoder(currentActivity, new GeocoderListener() {
                    @Override
                    public void onNoResultFound() {
                    }

                    @Override
                    public void onErrorOccured() {
                    }

                    @Override
                    public void onGeoCoderResult(Place... places) {
                        if (places != null && places.length > 0) {
                            if (places[0] != null && places[0].getAddress() != null) {
                                showPurchasePushersDialog(places[0].getAddress().getCountryCode());
                            }
                        }
                    }
                });
                zentatecGeocoder.getReverseGeocodedPlace(latitude, longitude);
            }
        }
    }

    /**
     * Dialog popup informing the user that he can buy the map of the country represented by the country code
     *
     * @param placeCountryCode
     */
    private void showPurchasePushersDialog(final String placeCountryCode) {
        final ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplication();
        if (!"trial".equals("trial")) {
            boolean getFullVersionDialogEnabled = forevermapApp.getApplicationPreferences().getBooleanPreference("showPurchasePushersPopup");
            // Needs the popup preference enabled and a known user position; otherwise nothing
            // happens.
            if (!getFullVersionDialogEnabled || lastUserPosition == null) {
                return;
            }
            // The user's own country comes from a local reverse geocode of the last position. The
            // counter logic runs only when the place's country differs from it and that country's
            // map is in state 5.
            String positionCountryCode = forevermapApp.getMapView().reverseGeocodePosition((float) lastUserPosition.getLongitude(), (float) lastUserPosition.getLatitude()).getAddress()
                    .getCountryCode();
            if (placeCountryCode != null && !placeCountryCode.equals("") && positionCountryCode != null && !positionCountryCode.equals("")) {
                if (!positionCountryCode.equalsIgnoreCase(placeCountryCode)) {
                    final MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
                    if (mapDao != null) {
                        final DownloadResource countryMap = mapDao.getMapByCode(placeCountryCode.toUpperCase());
                        if (countryMap != null && countryMap.getState() == 5) {
                            long nowTimestamp = System.currentTimeMillis();
                            // The window is 7 days, 604,800,000 ms, counted from the stored action
                            // time. Inside it each use adds 1 and every fifth use shows the
                            // dialog; a zero time or an expired window stores now and a count of
                            // 1. Example: first use on day 0 counts 1, four more uses that week
                            // reach 5 and show the dialog, and a use 8 days later counts 1 again.
                            if (countryMap.getPurchasePushActionTime() != 0 && (nowTimestamp - countryMap.getPurchasePushActionTime() <= TimeUnit.MILLISECONDS.convert(
                                    7L, TimeUnit.DAYS))) {
                                // increment the map usage counter and update the database and check if the popup must be opened
                                countryMap.setPurchasePushUsageCounter(countryMap.getPurchasePushUsageCounter() + 1);
                                mapDao.updateMapPurchasePushValues(placeCountryCode, countryMap.getPurchasePushUsageCounter());
                                if (countryMap.getPurchasePushUsageCounter() % 5L == 0) {
                                    // set the parent continent
                                    final String parentName = mapDao.getParentNameForChildCode(placeCountryCode);
                                    final DialogView dialogView = new DialogView();

                                    dialogView.createDialog(currentActivity, (byte) 9, null, countryMap.getName(), new DialogHandler() {
                                        @Override
                                        public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                                            boolean dontAskMeAgain = false;
                                            // selectedItems must hold at least one entry. A value
                                            // of 1 stores the don't-ask-again preference before
                                            // the choice is handled.
                                            if (selectedItems[0] == 1) {
                                                dontAskMeAgain = true;
                                            }
                                            if (dontAskMeAgain) {
                                                // store the preference
                                                forevermapApp.getApplicationPreferences().setPreference("showPurchasePushersPopup", false);
                                                forevermapApp.getApplicationPreferences().savePreferences();
                                            }
                                            // 11 opens the country page and 13 the continent page
                                            // by parent name, each finishing the current screen
                                            // unless it is the map. 12 sets time and count to 0,
                                            // so the next use starts a new window. Other choices
                                            // only dismiss.
                                            switch (choice) {
                                                case 11: {
                                                    // go to the country page
                                                    forevermapApp.setDownloadEntryPoint(COUNTRIES_MAPS_POINT);
                                                    Intent intent = new Intent(currentActivity, DownloadActivity.class);
                                                    intent.putExtra("purchasePushersMapName", countryMap.getName());
                                                    startActivity(intent);
                                                    dialogView.dismiss();
                                                    if (!(currentActivity instanceof MapWorkflowActivity)) {
                                                        // close current activity
                                                        finish();
                                                    }
                                                    break;
                                                }
                                                case 12:
                                                    // reset the purchase pushers flags for the current country and close dialog
                                                    countryMap.setPurchasePushActionTime(0);
                                                    countryMap.setPurchasePushUsageCounter(0);
                                                    mapDao.updateMapPurchasePushValues(placeCountryCode, countryMap.getPurchasePushActionTime(), countryMap.getPurchasePushUsageCounter());
                                                    dialogView.dismiss();
                                                    break;
                                                case 13: {
                                                    // go to the continent page
                                                    forevermapApp.setDownloadEntryPoint(CONTINENTS_MAPS_POINT);
                                                    Intent intent = new Intent(currentActivity, DownloadActivity.class);
                                                    intent.putExtra("purchasePushersMapName", parentName);
                                                    startActivity(intent);
                                                    dialogView.dismiss();
                                                    if (!(currentActivity instanceof MapWorkflowActivity)) {
                                                        // close current activity
                                                        finish();
                                                    }
                                                    break;
                                                }
                                                default:
                                                    dialogView.dismiss();
                                                    break;
                                            }
                                        }
                                    }, null, null, false, countryMap.getName(), parentName);
                                }
                            } else {
                                // just save in database the timestamp and set the usage counter to 1
                                countryMap.setPurchasePushActionTime(nowTimestamp);
                                countryMap.setPurchasePushUsageCounter(1);
                                mapDao.updateMapPurchasePushValues(placeCountryCode, countryMap.getPurchasePushActionTime(), countryMap.getPurchasePushUsageCounter());
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Triggers either the back button or the menu button handler, depending on which button is shown.
     */
    public void menuBackButtonHandler(View view) {
        // The back handler runs only when the back button is shown and the menu is closed;
        // otherwise the menu toggles.
        if (isBackButtonShowing && (menuBar == null || menuBar.getVisibility() == View.GONE)) {
            backButtonHandler(view);
        } else {
            menuButtonHandler(view);
        }
    }

    /**
     * Getters and setters
     */
    public String getActivityTitle() {
        // Null until setActivityTitle first runs, and again after a configuration change.
        return activityTitle != null ? activityTitle.getText().toString() : null;
    }

    public void setActivityTitle(String title) {
        // Views are looked up once per layout. On the map the separator always shows, and a null
        // title shows the map workflow title instead; on other screens a null title hides both the
        // title and the separator.
        if (activityTitle == null) {
            activityTitle = (TextView) findViewById(R.id.activity_title);
            separator = (ImageView) findViewById(R.id.separator);
        }
        if (currentActivity instanceof MapWorkflowActivity) {
            separator.setVisibility(View.VISIBLE);
            if (title == null) {
                findViewById(R.id.map_workflow_title).setVisibility(View.VISIBLE);
                activityTitle.setVisibility(View.GONE);
            } else {
                findViewById(R.id.map_workflow_title).setVisibility(View.GONE);
                activityTitle.setVisibility(View.VISIBLE);
                activityTitle.setText(title);
            }
        } else {
            if (title == null) {
                activityTitle.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
                activityTitle.setVisibility(View.VISIBLE);
                activityTitle.setText(title);
            }
        }
    }

    public void addOrUpdateRecent(Place item) {
        // A new recent is written to the database at once, while the application list and the
        // marker are updated on the UI thread; the marker is skipped in pre-navigation and drive
        // mode.
        ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplication();
        RecentFavoriteDAO recFavDAO = forevermapApp.getRecentFavoriteDAO();
        final RecentFavoriteItem recentItem = RecentFavoriteItem.getFromPOI(Place.getCopyPlace(item), false);

        if (!forevermapApp.isRecent(item)) {
            recFavDAO.addItemToDB(recentItem);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    forevermapApp.putInRecents(recentItem);
                    if (!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.DRIVE_MODE) {
                        CustomMapOperations.getInstance().drawRecentOnMap(recentItem.getPlace());
                    }
                }
            });
        } else {
            final long timestamp = System.currentTimeMillis();
            // Ids below RECENT_MIN_ID are not recent ids, so every recent at the same mercator
            // coordinates is updated on the calling thread. Higher ids are looked up directly on
            // the UI thread. The database timestamp is then updated and the item's name replaced
            // by the stored name.
            if (item.getPlaceId() < RECENT_MIN_ID) {
                for (RecentFavoriteItem recent : forevermapApp.getRecents().values()) {
                    if (recent.getPlace().getMercatorX() == item.getMercatorX() && recent.getPlace().getMercatorY() == item.getMercatorY()) {
                        recent.setTimestamp(Long.toString(timestamp));
                    }
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        forevermapApp.getRecents().get(item.getPlaceId()).setTimestamp(Long.toString(timestamp));
                    }
                });

            }
            recFavDAO.updateRecentTimestampInDB(recentItem, timestamp, null);
            // get the item name from the local database
            item.setName(recFavDAO.getItemName(item, true));
        }
    }

    /**
     * Highlights the current menu item.
     */
    public void initializeTheSelectedMenuItem() {
        // First sets the stored id from the current screen type, clears the old highlight, then
        // highlights the stored id. 0 means no row; screens not listed keep the last stored id.
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplication();
        initSelectedElementForTheFirstTime(forevermapApp);
        if (currentSelectedMenuElement != null) {
            currentSelectedMenuElement.setBackgroundResource(R.drawable.menu_bar_item_selector);
        }
        if (forevermapApp.getLastSelectedMenuItemId() != 0) {
            currentSelectedMenuElement = (RelativeLayout) menuBar.findViewById(forevermapApp.getLastSelectedMenuItemId());
            currentSelectedMenuElement.setBackgroundResource(R.drawable.menu_bar_indicator_selector);
        }

    }

    private void initSelectedElementForTheFirstTime(ForeverMapApplication forevermapApp) {
        // select the menu item corresponding to the current activity
        if (currentActivity instanceof MapWorkflowActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_map);
        } else if (currentActivity instanceof UnifiedSearchActivity || currentActivity instanceof LocalSearchActivity ||
                currentActivity instanceof CategorySearchActivity || currentActivity instanceof CoordinateSearchActivity
                || currentActivity instanceof AddressSearchActivity || currentActivity instanceof GeneralListActivity
                || currentActivity instanceof OnlineSearchActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_functions_search);
        } else if (currentActivity instanceof RoutingActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_functions_route);
        } else if (currentActivity instanceof BlogActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_product_updates);
        } else if (currentActivity instanceof NavigateActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_navigate);
        } else if (currentActivity instanceof ContactsActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_lists_contacts);
        } else if (currentActivity instanceof RecentsActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_lists_recents);
        } else if (currentActivity instanceof FavoritesActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_lists_favorites);
        } else if (currentActivity instanceof DownloadActivity) {
            if (forevermapApp.getDownloadEntryPoint() == MY_MAPS_POINT) {
                forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_map_my_maps);
            } else {
                forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_map_upgrades);
            }
        } else if (currentActivity instanceof DownloadStatusesActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_map_downloads_status);
        } else if (currentActivity instanceof ShareActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_share_location);
        } else if (currentActivity instanceof PreferencesActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_more_settings);
        } else if (currentActivity instanceof OSMActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_more_osm);
        } else if (currentActivity instanceof AccountActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_more_login);
        } else if (currentActivity instanceof HelpActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_more_help);
        } else if (currentActivity instanceof FeedbackActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_more_feedback);
        } else if (currentActivity instanceof AboutActivity) {
            forevermapApp.setLastSelectedMenuItemId(R.id.menu_bar_item_more_about);
        } else if (currentActivity instanceof PoiDetailsActivity) {
            // POI details stores 0, so no menu row is highlighted there.
            forevermapApp.setLastSelectedMenuItemId(0);
        }
    }

    /**
     * Detects if the menu bar is shown and if so the menuBarButton click operation is performed to trigger the menu off animation
     *
     * @param view
     */
    public void closeMenuIfOpen(View view) {
        // menuButtonHandler calls handleMenuAnimation(true), which slides a visible menu out;
        // nothing happens while the rate-app layout is visible.
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            menuButtonHandler(view);
        }
    }

    /**
     * Geocodes the current position and uses the result to set the selected country and the distance unit
     */
    protected void startsGeocodingPosition() {
        final ApplicationPreferences prefs = ((ForeverMapApplication) currentActivity.getApplicationContext()).getApplicationPreferences();
        // The online path needs the online preference, a live network and a known position;
        // otherwise the fallback parameters are used.
        if (prefs.getBooleanPreference("networkConnectivityStatusEnabled") && NetworkUtils.isInternetAvailable(this) && lastUserPosition != null) {
            SkbGeocoder geocoder = new SkbGeocoder(this, new GeocoderListener() {

                @Override
                public void onNoResultFound() {
                    setFirstRunParamsForBackup();
                }

                @Override
                public void onGeoCoderResult(Place... places) {
                    String countryCode;
                    // The country comes from the geocode result or from the fallback helper, is
                    // saved, and on the initial setup screen updates the free map when
                    // selectFreeMap is set.
                    if (places != null && places.length > 0 && places[0] != null && places[0].getAddress() != null && places[0].getAddress().getCountryCode() != null) {
                        countryCode = places[0].getAddress().getCountryCode();
                    } else {
                        countryCode = ForeverMapUtils.getCountryCodeIfIsNull(BaseActivity.this, lastUserPosition);
                    }
                    prefs.setPreference("selectedCountry", countryCode);
                    prefs.savePreferences();

                    if (currentActivity instanceof InitialSetupActivity && ((InitialSetupActivity) currentActivity).selectFreeMap) {
                        Logging.writeLog(TAG, "Position was geocoded and free map will be updated ; current activity is " + BaseActivity.currentActivity, Logging.LOG_DEBUG);
                        ((InitialSetupActivity) BaseActivity.currentActivity).updateFreeMap();
                    } else {
                        Logging.writeLog(TAG, "Position was geocoded but free map will not be updated", Logging.LOG_DEBUG);
                    }
                    // The state name is passed on for the US case. When the free map is the US and
                    // no state is chosen yet, the state code is kept for DownloadActivity.
                    String state = places != null && places.length > 0 && places[0] != null && places[0].getAddress() != null
                            ? places[0].getAddress().getState() : null;
                    setDistanceUnitByCountryCode(countryCode, prefs, state);

                    if (prefs.getStringPreference("freeMapCode").equals("US") && DownloadActivity.currentUSState == null && places != null && places.length > 0
                            && places[0].getAddress() != null) {
                        DownloadActivity.currentUSState = places[0].getAddress().getStateCode();
                    }
                }

                @Override
                public void onErrorOccured() {
                    setFirstRunParamsForBackup();
                }
            });
            geocoder.getReverseGeocodedPlace(lastUserPosition.getLatitude(), lastUserPosition.getLongitude());
        } else {
            setFirstRunParamsForBackup();
        }
    }

    /**
     * Sets the distance unit according to the country code and updates the overspeed buffer defaults
     *
     * @param countryCode
     * @param prefs
     * @param state
     */
    private void setDistanceUnitByCountryCode(String countryCode, ApplicationPreferences prefs, String state) {
        // set the property distance unit according to the country of the user
        if (!ForeverMapUtils.isGoogleDevice()) {
            // Index choice: when isGoogleDevice is false, entry 1 is used for every country;
            // otherwise US gives entry 1 and saves usState, GB gives entry 2, others entry 0. A
            // null code on such a device leaves the unit unchanged. The overspeed defaults then
            // follow the unit.
            prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[1]);
        } else if (countryCode != null) {
            if (countryCode.equals("US")) {
                prefs.setPreference("usState", state);
                prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[1]);
            } else if (countryCode.equals("GB")) {
                prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[2]);
            } else {
                prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[0]);
            }
        }
        prefs.savePreferences();
        setDefaultOverspeedBufferPrefs();
        Logging.writeLog(TAG, "COUNTRY CODE used to set distance unit: " + countryCode, Logging.LOG_DEBUG);
    }

    public void setFirstRunParamsForBackup() {
        final ApplicationPreferences prefs = ((ForeverMapApplication) currentActivity.getApplicationContext()).getApplicationPreferences();
        // A null fallback code saves nothing. isKindleDevice or a US code gives entry 1, GB gives
        // entry 2, and any other code gives entry 0.
        String countryCode = ForeverMapUtils.getCountryCodeIfIsNull(this, lastUserPosition);
        if (countryCode != null) {
            prefs.setPreference("selectedCountry", countryCode);

            if (!ForeverMapUtils.isKindleDevice() && !countryCode.equals("US")) {
                if (countryCode.equals("GB")) {
                    prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[2]);
                } else {
                    prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[0]);
                }
            } else {
                prefs.setPreference("distanceUnit", getResources().getStringArray(R.array.distance_unit_list)[1]);
            }
            prefs.savePreferences();
            setDefaultOverspeedBufferPrefs();
        }
    }

    /**
     * Starts the DownloadStatuses activity if the application was started from a notification
     */
    public void startDownloadStatusesActivityWhenFromNotification() {
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences prefs = forevermapApp.getApplicationPreferences();
        // One-shot: the flag is removed and saved before acting. The stack is cleared, this screen
        // finishes, and the statuses screen opens unless pre-navigation is active.
        if (prefs.getBooleanPreference("startedFromNotification")) {
            prefs.removePreference("startedFromNotification");
            prefs.savePreferences();

            if (openedActivitiesStack != null) {
                openedActivitiesStack.clear();
                startingWorkflow = null;
            }
            finish();
            if (!NavigationWorkflow.PRE_NAVIGATION_MODE) {
                Intent intent = new Intent(this, DownloadStatusesActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Sets the default in town and out of town overspeed buffer values according to the current distance unit value
     */
    private void setDefaultOverspeedBufferPrefs() {
        ApplicationPreferences prefs = ((ForeverMapApplication) currentActivity.getApplicationContext()).getApplicationPreferences();
        // Entry 0 of the distance unit list sets both buffers to 5; any other unit sets them to 4.
        if (prefs.getStringPreference("distanceUnit").equals(getResources().getStringArray(R.array.distance_unit_list)[0])) {
            prefs.setPreference("inTown", 5);
            prefs.setPreference("outOfTown", 5);
        } else {
            prefs.setPreference("inTown", 4);
            prefs.setPreference("outOfTown", 4);
        }
        prefs.savePreferences();
    }

    /**
     * Shows the expired trial notification inside the disclaimer view
     *
     * @param addView indicates if the disclaimer view must be added first
     */
    protected void showTrialNotification(boolean addView) {
        ViewGroup disclaimerForExpiredTrialVersion = null;
        // With addView, the inflated disclaimer is added to the splash content or the map root;
        // other screens add nothing. On the map without addView, the existing disclaimer view is
        // looked up instead.
        if (addView) {
            disclaimerForExpiredTrialVersion = (ViewGroup) currentActivity.getLayoutInflater().inflate(R.layout.disclaimer_screen_first_start_activity, null, false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (currentActivity instanceof SplashActivity) {
                currentActivity.addContentView(disclaimerForExpiredTrialVersion, layoutParams);
            } else if (currentActivity instanceof MapWorkflowActivity) {
                ((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).addView(disclaimerForExpiredTrialVersion, layoutParams);
            }
        }
        if (disclaimerForExpiredTrialVersion == null && currentActivity instanceof MapWorkflowActivity) {
            disclaimerForExpiredTrialVersion = (ViewGroup) currentActivity.findViewById(R.id.disclaimer_for_expired_trial_version);
        }
        TextView disclaimerTitle = null;
        TextView disclaimerText = null;
        Button fullVersionButton = null;
        Button okButton = null;
        // The splash finds the views through the activity and the map searches the disclaimer
        // view; other screens find none, so the steps below do nothing.
        if (currentActivity instanceof SplashActivity) {
            disclaimerTitle = (TextView) findViewById(R.id.disclaimer_title);
            disclaimerText = (TextView) findViewById(R.id.disclaimer_text);
            fullVersionButton = (Button) findViewById(R.id.full_version_button);
            okButton = (Button) findViewById(R.id.ok_button);
        } else if (currentActivity instanceof MapWorkflowActivity) {
            disclaimerTitle = (TextView) disclaimerForExpiredTrialVersion.findViewById(R.id.disclaimer_title);
            disclaimerText = (TextView) disclaimerForExpiredTrialVersion.findViewById(R.id.disclaimer_text);
            fullVersionButton = (Button) disclaimerForExpiredTrialVersion.findViewById(R.id.full_version_button);
            okButton = (Button) disclaimerForExpiredTrialVersion.findViewById(R.id.ok_button);
        }
        if (disclaimerTitle != null) {
            disclaimerTitle.setText(getResources().getString(R.string.notification_title_for_free_trial_expired_application));
        }
        if (disclaimerText != null) {
            disclaimerText.setText(getResources().getString(R.string.notification_message_for_free_trial_expired_application));
        }
        // The full version button calls goToMarket, which finishes currentActivity and opens the
        // store. The second button, labelled cancel, continues the splash flow or removes the
        // disclaimer from the map.
        if (fullVersionButton != null) {
            fullVersionButton.setVisibility(View.VISIBLE);
            fullVersionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMarket();
                }
            });
        }
        if (okButton != null) {
            okButton.setBackgroundResource(R.drawable.standard_button_selector);
            okButton.setText(getResources().getString(R.string.cancel_label));
            final ViewGroup finalDisclaimerViewGroup = disclaimerForExpiredTrialVersion;
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentActivity instanceof SplashActivity) {
                        ((SplashActivity) currentActivity).goToNextActivity(false);
                    } else if (currentActivity instanceof MapWorkflowActivity) {
                        finalDisclaimerViewGroup.setVisibility(View.GONE);
                        ((RelativeLayout) currentActivity.findViewById(R.id.layout_root)).removeView(finalDisclaimerViewGroup);
                    }
                }
            });
        }
    }

    /**
     * Starts the download statuses activity for the sound files when the user wants to navigate
     */
    private void startDownloadSoundFileForNavi() {
        // Uses naviDestinationPlace, which stays null unless
        // createDownloadSoundFilesDialogOrStartDownloadStatusActivity has stored one.
        Intent intent = new Intent(BaseActivity.this, DownloadStatusesActivity.class);
        intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DOWNLOAD_SOUND_FILES);
        intent.putExtra("placeToNavigate", naviDestinationPlace);
        startActivity(intent);
    }

    /**
     * Switches between the two states of the updates screen (1 and 2)
     *
     * @param screen
     */
    public void displayUpdateScreen(int screen) {
        // Screen 1 shows the main layout and hides the list, buttons and top bar. Screen 2 shows
        // the list with Not now and Update buttons and hides the rest. Any other value changes
        // nothing, and views not in the layout are skipped.
        ScrollView mapUpdatesScrollView = (ScrollView) findViewById(R.id.map_updates_scrollview);
        ProgressBar mapUpdatesProgressInicator = (ProgressBar) findViewById(R.id.loading_bar_progress_indicator);
        Button leftButton = (Button) findViewById(R.id.left_button);
        Button rightButton = (Button) findViewById(R.id.right_button);
        RelativeLayout updateScreenMainLayout = (RelativeLayout) findViewById(R.id.update_screen_main_layout);
        RelativeLayout updateTopBarLayout = (RelativeLayout) findViewById(R.id.update_top_bar_layout);
        if (screen == 1) {
            if (updateScreenMainLayout != null) {
                updateScreenMainLayout.setVisibility(View.VISIBLE);
            }
            if (mapUpdatesScrollView != null) {
                mapUpdatesScrollView.setVisibility(View.GONE);
            }
            if (leftButton != null) {
                leftButton.setVisibility(View.GONE);
            }
            if (rightButton != null) {
                rightButton.setVisibility(View.GONE);
            }
            if (updateTopBarLayout != null) {
                updateTopBarLayout.setVisibility(View.GONE);
            }
        } else if (screen == 2) {
            if (updateScreenMainLayout != null) {
                updateScreenMainLayout.setVisibility(View.GONE);
            }
            if (mapUpdatesScrollView != null) {
                mapUpdatesScrollView.setVisibility(View.VISIBLE);
            }
            if (leftButton != null) {
                leftButton.setText(getResources().getString(R.string.not_now_label));
                leftButton.setVisibility(View.VISIBLE);
            }
            if (rightButton != null) {
                rightButton.setText(getResources().getString(R.string.update_label));
                rightButton.setVisibility(View.VISIBLE);
            }
            if (mapUpdatesProgressInicator != null) {
                mapUpdatesProgressInicator.setVisibility(View.GONE);
            }
            if (updateTopBarLayout != null) {
                updateTopBarLayout.setVisibility(View.GONE);
            }
            TextView mapUpdatesSizeTextView = ((TextView) findViewById(R.id.map_updates_size));
            if (mapUpdatesSizeTextView != null) {
                mapUpdatesSizeTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Geocodes the last position and passes the result to the current activity
     */
    protected void geocodeCurrentPosition() {
        final ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
        // Read before the thread starts, so the value at call time is used even if it changes
        // later.
        final boolean isRouteStartingPoint = forevermapApp.isStartingPoint();
        if (lastUserPosition != null) {
            // On a worker thread the local reverse geocoder runs first, longitude first. A result
            // goes to handleGeocodingResultReceived on that thread; otherwise the online geocoder
            // is used when online, else the error handler. Without a position the error handler
            // runs at once on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SKPlace currentPositionPlace = forevermapApp.getMapView().reverseGeocodePosition((float) lastUserPosition.getLongitude(), (float) lastUserPosition.getLatitude());
                    if (currentPositionPlace != null) {
                        handleGeocodingResultReceived(isRouteStartingPoint, ForeverMapUtils.convertToPlace(currentPositionPlace));
                    } else {
                        if (NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                            SkbGeocoder skbGeocoder = new SkbGeocoder(currentActivity, new GeocoderListener() {
                                @Override
                                public void onNoResultFound() {
                                    handleGeocodingError(isRouteStartingPoint);
                                }

                                @Override
                                public void onGeoCoderResult(Place... places) {
                                    if (places != null && places.length > 0 && places[0] != null) {
                                        handleGeocodingResultReceived(isRouteStartingPoint, places[0]);
                                    }
                                }

                                @Override
                                public void onErrorOccured() {
                                    handleGeocodingError(isRouteStartingPoint);
                                }
                            });
                            skbGeocoder.getReverseGeocodedPlace(lastUserPosition.getLatitude(), lastUserPosition.getLongitude());
                        } else {
                            handleGeocodingError(isRouteStartingPoint);
                        }
                    }
                }
            }).start();
        } else {
            handleGeocodingError(isRouteStartingPoint);
        }
    }

    /**
     * Handles the geocoding result retrieved for the current position
     *
     * @param isRouteStartingPoint flag that is set to true in case it is selected for the routing starting point panel
     * @param data                 geocoding result
     */
    void handleGeocodingResultReceived(boolean isRouteStartingPoint, Place data) {
        // Dispatches by screen type, passing each screen its own search location value. Online
        // search type 1 uses 4 and type 0 uses 3; other types set the place only. Unlisted screens
        // ignore the result.
        final ForeverMapApplication forevermapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
        if (currentActivity instanceof LocalSearchActivity) {
            ((LocalSearchActivity) currentActivity).setSelectedPlace(data);
            ((LocalSearchActivity) currentActivity).setSearchLocation(0);
        } else if (currentActivity instanceof CategorySearchActivity) {
            ((CategorySearchActivity) currentActivity).setSelectedPlace(data);
            ((CategorySearchActivity) currentActivity).setSearchLocation(2);
        } else if (currentActivity instanceof OnlineSearchActivity) {
            ((OnlineSearchActivity) currentActivity).setSelectedPlace(data);
            if (OnlineSearchActivity.currentSearchType == 1) {
                ((OnlineSearchActivity) currentActivity).setSearchLocation(4);
            } else if (OnlineSearchActivity.currentSearchType == 0) {
                ((OnlineSearchActivity) currentActivity).setSearchLocation(3);
            }
        } else if (currentActivity instanceof RoutingActivity) {
            if (isRouteStartingPoint) {
                forevermapApp.setStartRoutingPlace(data);
                ((RoutingActivity) currentActivity).setStartingPointFields();
            } else {
                forevermapApp.setDestinationRoutingPlace(data);
                ((RoutingActivity) currentActivity).setDestinationPointFields();
            }
        } else if (currentActivity instanceof ShareActivity) {
            ((ShareActivity) currentActivity).mustShowCurrentPositionDetails = true;
            ((ShareActivity) currentActivity).setPlaceToShare(data);
            ((ShareActivity) currentActivity).setUiForCurrentPosition();
        }
    }

    /**
     * Handles the geocoding error for the current position
     *
     * @param isRouteStartingPoint flag which is set to true if the current position is selected to be the starting point in the routing panel
     */
    private void handleGeocodingError(boolean isRouteStartingPoint) {
        final ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplication();

        // The fallback place carries the last coordinates, their mercator values and the current
        // position label; it is null when no position is known. OnlineSearchActivity has no branch
        // here, so it gets nothing on failure.
        Place currentPositionPlace = new Place();
        if (lastUserPosition != null) {
            currentPositionPlace.setLongitude(lastUserPosition.getLongitude());
            currentPositionPlace.setLatitude(lastUserPosition.getLatitude());
            currentPositionPlace.addMercatorCoordinates(forevermapApp);
            currentPositionPlace.setName(getResources().getString(R.string.current_position_label));
        } else {
            currentPositionPlace = null;
        }

        if (currentActivity instanceof LocalSearchActivity) {
            ((LocalSearchActivity) currentActivity).setSelectedPlace(currentPositionPlace);
            ((LocalSearchActivity) currentActivity).setSearchLocation(0);
        } else if (currentActivity instanceof CategorySearchActivity) {
            ((CategorySearchActivity) currentActivity).setSelectedPlace(currentPositionPlace);
            ((CategorySearchActivity) currentActivity).setSearchLocation(2);
        } else if (currentActivity instanceof RoutingActivity) {
            if (isRouteStartingPoint) {
                forevermapApp.setStartRoutingPlace(currentPositionPlace);
                ((RoutingActivity) currentActivity).setStartingPointFields();
            } else {
                forevermapApp.setDestinationRoutingPlace(currentPositionPlace);
                ((RoutingActivity) currentActivity).setDestinationPointFields();
            }
        } else if (currentActivity instanceof ShareActivity) {
            ((ShareActivity) currentActivity).setPlaceToShare(currentPositionPlace);
            ((ShareActivity) currentActivity).setUiForCurrentPosition();
        }
    }

    /**
     * Returns the current routing manager
     */
    public SKRouteManager getSkRouteManager() {
        return skRouteManager;
    }

    /**
     * Shows the default empty result message
     */
    public void showEmptyResultMessageToast() {
        Toast.makeText(currentActivity, currentActivity.getResources().getString(R.string.empty_result_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Alternates the progress indicator visibility
     *
     * @param idProgressIndicator the id of the progress indicator view
     * @param start               true if the progress indicator should be set to appear, false otherwise
     */
    public void startStopAnimation(int idProgressIndicator, boolean start) {
        // The view with that id must exist; start shows it and stop hides it.
        ProgressBar mapUpdatesProgressInicator = (ProgressBar) findViewById(idProgressIndicator);
        if (!start) {
            mapUpdatesProgressInicator.setVisibility(View.GONE);
        } else {
            mapUpdatesProgressInicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Triggers the position selector appear or disappear animation
     *
     * @param isPositionSelectorShown boolean indicating if the position selector must be shown or hidden
     * @param pinView
     * @param animationListener       the animation listener
     */
    public void animateUpDownPositionSelector(boolean isPositionSelectorShown, final View pinView, Animation.AnimationListener animationListener) {
        Animation animation;
        // Showing: a given listener handles visibility; without one the pin becomes visible before
        // the animation. Hiding: without a listener a default one hides the pin and clears its
        // animation at the end; a given listener must hide it itself.
        if (isPositionSelectorShown) {
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scalde_down_fade_in);
            if (animationListener != null) {
                animation.setAnimationListener(animationListener);
            } else {
                pinView.setVisibility(View.VISIBLE);
            }
        } else {
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scalde_up_fade_out);
            if (animationListener != null) {
                animation.setAnimationListener(animationListener);
            } else {
                Animation.AnimationListener animListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pinView.setVisibility(View.GONE);
                        pinView.clearAnimation();
                    }
                };
                animation.setAnimationListener(animListener);
            }
        }
        pinView.startAnimation(animation);

    }

    /**
     * Initializes and displays the "No Connection" screen
     */
    protected void initializeNoConnectionScreen() {
        // Reuses the update-screen layout: unrelated sections are hidden, texts replaced, the left
        // button becomes retry and the right cancel, and the screen is brought to front. The
        // initial setup screen is told it is on top.
        RelativeLayout noConnectionScreenDisclaimer = (RelativeLayout) findViewById(R.id.no_connection_screen);
        noConnectionScreenDisclaimer.findViewById(R.id.update_top_bar_layout).setVisibility(View.GONE);
        noConnectionScreenDisclaimer.findViewById(R.id.update_scrollview).setVisibility(View.VISIBLE);
        noConnectionScreenDisclaimer.findViewById(R.id.update_screen_main_layout).setVisibility(View.VISIBLE);
        ((TextView) noConnectionScreenDisclaimer.findViewById(R.id.update_screen_title_textview)).setText(R.string.no_connection_screen_title);
        noConnectionScreenDisclaimer.findViewById(R.id.new_maps_title).setVisibility(View.INVISIBLE);
        ((TextView) noConnectionScreenDisclaimer.findViewById(R.id.new_maps_text)).setText(R.string.no_connection_screen_message);
        noConnectionScreenDisclaimer.findViewById(R.id.wikitravel_title).setVisibility(View.GONE);
        noConnectionScreenDisclaimer.findViewById(R.id.ui_update_text).setVisibility(View.GONE);
        noConnectionScreenDisclaimer.findViewById(R.id.ui_update_title).setVisibility(View.GONE);
        noConnectionScreenDisclaimer.findViewById(R.id.stars_image).setVisibility(View.GONE);
        ((Button) noConnectionScreenDisclaimer.findViewById(R.id.left_button)).setText(R.string.retry_label);
        ((Button) noConnectionScreenDisclaimer.findViewById(R.id.right_button)).setText(R.string.cancel_label);
        ((TextView) noConnectionScreenDisclaimer.findViewById(R.id.wikitravel_text)).setText("");
        ((TextView) noConnectionScreenDisclaimer.findViewById(R.id.update_rating_text)).setText("");
        noConnectionScreenDisclaimer.setVisibility(View.VISIBLE);
        noConnectionScreenDisclaimer.bringToFront();

        if (currentActivity instanceof InitialSetupActivity) {
            ((InitialSetupActivity) currentActivity).setCurrentActivityOnTop(true);
        }
    }

    /**
     * Updates the "No Connection" screen on the UI thread if it is visible
     *
     * @param updateSuccessful false shows the loading indicator and hides the buttons
     * @param activation       indicates if the next activity must be started
     */
    protected void updateNoConnectionScreenIfVisible(final boolean updateSuccessful, final boolean activation) {
        // Posted to the UI thread so it can be called from a worker. Visibility is checked on
        // currentActivity when the runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout noConnectionScreenDisclaimer = (RelativeLayout) currentActivity.findViewById(R.id.no_connection_screen);
                if (noConnectionScreenDisclaimer != null && noConnectionScreenDisclaimer.getVisibility() == View.VISIBLE) {
                    updateNoConnectionScreen(updateSuccessful, activation);
                }
            }
        });

    }

    /**
     * Updates the "No Connection" screen
     *
     * @param updateSuccessful  false shows the loading indicator and hides the buttons
     * @param goToNextActivity indicates if the current activity must be finished and the next one started
     */
    protected void updateNoConnectionScreen(boolean updateSuccessful, boolean goToNextActivity) {
        RelativeLayout noConnectionScreenDisclaimer = (RelativeLayout) findViewById(R.id.no_connection_screen);
        ProgressBar backgroundLoadingIndicator = (ProgressBar) noConnectionScreenDisclaimer.findViewById(R.id.background_loading_indicator);
        // false shows the loader and hides the buttons; true with goToNextActivity false hides the
        // loader and shows the buttons; true with true changes no visibility.
        if (!updateSuccessful) {
            backgroundLoadingIndicator.setVisibility(View.VISIBLE);
            ((Button) noConnectionScreenDisclaimer.findViewById(R.id.left_button)).setVisibility(View.GONE);
            ((Button) noConnectionScreenDisclaimer.findViewById(R.id.right_button)).setVisibility(View.GONE);
        } else if (!goToNextActivity) {
            backgroundLoadingIndicator.setVisibility(View.GONE);
            ((Button) noConnectionScreenDisclaimer.findViewById(R.id.left_button)).setVisibility(View.VISIBLE);
            ((Button) noConnectionScreenDisclaimer.findViewById(R.id.right_button)).setVisibility(View.VISIBLE);
        }

        // Moves on only while the loader is visible. Example: (false, true) shows the loader and
        // moves on in the same call; (true, true) after the buttons were shown does nothing. The
        // splash goes to initial setup; otherwise the current screen must be InitialSetupActivity
        // and the map opens with the stack cleared.
        if (goToNextActivity && backgroundLoadingIndicator.getVisibility() == View.VISIBLE) {
            if (currentActivity instanceof SplashActivity) {
                Intent intent = new Intent(currentActivity, InitialSetupActivity.class);
                intent.putExtra("selectFreeMap", ((SplashActivity) currentActivity).selectFreeMap);
                startActivity(intent);
            } else {
                openedActivitiesStack.clear();
                Intent intent = new Intent(currentActivity, MapWorkflowActivity.class);
                intent.putExtra("selectFreeMap", ((InitialSetupActivity) currentActivity).selectFreeMap);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Checks the status results from billing server and updates the "No Connection" screen based on the results
     *
     * @param billingThread the billing thread
     */
    protected void handleBillingServerConnectionProblems(BillingThread billingThread) {
        byte connectionToBillingServer;

        connectionToBillingServer = getConnectionToBillingServerStatus();
        Logging.writeLog(TAG, "Connection to billing server value = " + connectionToBillingServer, 0);
        // Only a no-response status waits for the billing thread, for about 5 seconds. The status
        // is read again, then success moves on as in updateNoConnectionScreen and anything else
        // shows the no connection screen.
        if (connectionToBillingServer == BILLING_SERVER_NO_RESPONSE) {
            checkForBillingThreadIfRunning(billingThread);
        }

        // check again the connection to billing server status
        connectionToBillingServer = getConnectionToBillingServerStatus();
        Logging.writeLog(TAG, "Connection to billing server value = " + connectionToBillingServer, 0);

        if (connectionToBillingServer != BILLING_SERVER_CONNECTION_SUCCESSFULL) {
            initializeNoConnectionScreen();
        } else {
            if (currentActivity instanceof SplashActivity) {
                Intent intent = new Intent(currentActivity, InitialSetupActivity.class);
                intent.putExtra("selectFreeMap", ((SplashActivity) currentActivity).selectFreeMap);
                startActivity(intent);
            } else {
                openedActivitiesStack.clear();
                Intent intent = new Intent(currentActivity, MapWorkflowActivity.class);
                intent.putExtra("selectFreeMap", ((InitialSetupActivity) currentActivity).selectFreeMap);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Get the connection to billing server status
     *
     * @return
     */
    private byte getConnectionToBillingServerStatus() {
        byte connectionToBillingServer;
        // currentActivity must be SplashActivity or InitialSetupActivity; any other type makes the
        // cast throw ClassCastException.
        connectionToBillingServer = currentActivity instanceof SplashActivity ?
                ((SplashActivity) currentActivity).connectionToBillingServer :
                ((InitialSetupActivity) currentActivity).connectionToBillingServer;
        return connectionToBillingServer;
    }

    /**
     * This method waits for the billing thread to finish if is running for 5 seconds and if not will stop the thread
     *
     * @param billingThread
     */
    private void checkForBillingThreadIfRunning(BillingThread billingThread) {
        long startWaitingTime = System.currentTimeMillis();
        // Each pass waits on this activity's monitor for up to 1 s, then reads the status. It
        // leaves once a response exists; after more than 5000 ms since the start it stops the
        // thread. Example: with no answer, checks run near 1 to 6 s and the stop follows the sixth
        // wait. A null or stopped thread returns at once; interrupts are logged and the loop
        // continues.
        while (billingThread != null && billingThread.isRunning()) {
            try {
                synchronized (this) {
                    Logging.writeLog(TAG, "Wait for billing thread to finish", 0);
                    wait(1000);
                }

                // this condition is true in case that connection to billing server finishes before the billing thread waiting time
                if (getConnectionToBillingServerStatus() != BILLING_SERVER_NO_RESPONSE) {
                    Logging.writeLog(TAG, "Wait for billing thread to finish", 0);
                    break;
                } else if (System.currentTimeMillis() - startWaitingTime > 5000) {
                    Logging.writeLog(TAG, "Wait for billing thread to finish more than 5 seconds => stop the thread and exit !!!", 0);
                    billingThread.forceToStop();
                    break;
                }
            } catch (InterruptedException e) {
                Logging.writeLog(TAG, "Exception while waiting for billing request = " + e.getMessage(), 0);
            }
        }
    }

    /**
     * Updates the purchase states of the maps which was purchased (includes the case of The World full version purchase)
     *
     * @param result
     * @param inventory
     */
    protected void updateApplicationDataWhenBillingResponseReceived(IabResult result, Inventory inventory) {
        ForeverMapApplication forevermapApplication = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences preferences = forevermapApplication.getApplicationPreferences();
        MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();
        // check that restore was finished regardless of the result status
        preferences.setPreference("restoreHasStarted", false);
        // The purchase and restore flags are cleared before the result is checked, so a failed
        // response also ends a running purchase.
        preferences.setPreference("purchaseStarted", false);
        preferences.savePreferences();
        if (result.isSuccess()) {
            boolean isTheWorldUpdated = false;
            boolean isMobileSpeedCamsPurchased = false;
            List<String> purchasedCountries = new ArrayList<String>();

            // Each owned SKU is the world SKU, the mobile speed camera SKU, or a map SKU whose
            // code is the part after the first underscore, uppercased; for example "x_de_y" gives
            // "DE". A map SKU needs an underscore, or the split index throws. Map SKUs after the
            // world SKU are skipped.
            for (String sku : inventory.getAllOwnedSkus()) {
                if (sku.equalsIgnoreCase(getResources().getString(R.string.the_world_sku))) {
                    isTheWorldUpdated = true;
                } else if (sku.equalsIgnoreCase("com.sko.shop.mobile.speedcam")) {
                    isMobileSpeedCamsPurchased = true;
                } else {
                    if (!isTheWorldUpdated) {
                        // extract the map code from the sku
                        String countryCode = sku.split("_")[1].toUpperCase();
                        DownloadResource country = mapDao.getMapByCode(countryCode);
                        // collect the codes of the country and its children
                        updateChildMapsInDb(country, purchasedCountries);
                    }
                }
            }
            // Without the world purchase, the collected codes get "State" 0 in one update. With
            // it, every map gets state 0, and a "worldPeace" value of 5 is reset to 0.
            if (!isTheWorldUpdated) {
                // update the country list state
                mapDao.updateStatesForMultipleMaps(purchasedCountries, "State", 0);
            } else {
                if (preferences.getIntPreference("worldPeace") == 5) {
                    preferences.setPreference("worldPeace", 0);
                    preferences.savePreferences();
                }
                // update all maps state in the database
                mapDao.updateMapStatesForTheWorld(0);
            }
            // The speed camera purchase is applied once: the flag is set, the alert preference set
            // to 0, and the resource download requested.
            if (isMobileSpeedCamsPurchased && !preferences.getBooleanPreference("mobileSpeedcamPurchased")) {
                // update the mobile speedcam purchase state
                preferences.setPreference("mobileSpeedcamPurchased", true);
                preferences.setPreference("speedCamAlertEnabled", 0);
                preferences.savePreferences();

                // start the download procedure for the mobile speedcam resource
                ForeverMapUtils.requestMobileSpeedCams(this);
            }
            // reset the list of maps, continents and cities
            forevermapApplication.setCountriesList(null);
            // The cached country, continent and city lists are dropped, so the next read loads
            // them with the new states.
            forevermapApplication.setContinents(null);
            forevermapApplication.setCitiesList(null);
        }
    }

    /**
     * Nothing is needed when the map version is set.
     */
    @Override
    public void onMapVersionSet() {
    }

    @Override
    public void onNewVersionDetected(int internationalVersion) {
        // Only saves "mapUpdateNeeded"; handleMenuAnimation reads it to show the My Maps dot at
        // the next slide-in.
        Logging.writeLog(TAG, "New maps version was detected: BaseActivity", Logging.LOG_DEBUG);
        ForeverMapApplication forevermapApp = (ForeverMapApplication) getApplicationContext();
        ApplicationPreferences prefs = forevermapApp.getApplicationPreferences();
        prefs.setPreference("mapUpdateNeeded", true);
        prefs.savePreferences();
    }

    @Override
    public void onNoNewVersionDetected() {
        Logging.writeLog(TAG, "New maps version was not detected: BaseActivity", Logging.LOG_DEBUG);
    }

    /**
     * A timeout while fetching the version file is handled like no new version: logged, with
     * nothing changed.
     */
    @Override
    public void onVersionFileDownloadTimeout() {
        Logging.writeLog(TAG, "New maps version was not detected: BaseActivity", Logging.LOG_DEBUG);
    }

}
