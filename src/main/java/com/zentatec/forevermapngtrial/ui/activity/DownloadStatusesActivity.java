/*
 * Shows the user's queued, downloading and installed resources (maps and sound file groups), lets
 * them pause, resume, cancel or clear entries, and can also queue a free map or the selected
 * language's sound files on arrival. The visible list selectedResourcesOrdered is copied from the
 * shared DownloadActivity.selectedResources, skipping entries flagged as cleared, and sorted by
 * the resources' natural order. Every edit to the shared list is made while holding that list's
 * monitor. Static fields hold the current downloading resource, its list index and the progress
 * array that calculateDownloadValues fills, so they can be read without an activity instance.
 * onCreate must complete its normal path first, because it builds the list, the adapter and the
 * pause/cancel overlay that the later handlers use.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.DownloadStatusListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** This activity shows the download status */
public class DownloadStatusesActivity extends BaseActivity {

    /**
     * Log tag passed to Logging.writeLog in checkIfCurrentActivityMustBeClosed.
     */
    public static final String TAG = "DownloadStatusesActivity";

    // name of the intent extra that indicates if the current activity should be closed when the language pack of the
    // selected language was installed
    public static String MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED = "mustFinishWhenAllSoundFilesAreDownloaded";

    /**
     * Static and null until onCreate or refreshData builds it, which is why onStart checks for
     * null. It is a separate list from DownloadActivity.selectedResources, so removing an item
     * here leaves it in the shared list, and the reverse.
     */
    public static List<DownloadResource> selectedResourcesOrdered;

    /**
     * Built over selectedResourcesOrdered itself, so mutating that list and calling
     * notifyDataSetChanged refreshes the rows; it is replaced whenever the list is rebuilt (clear,
     * cancel all, refreshData).
     */
    private DownloadStatusListAdapter itemAdapter;

    // layout that contains the resource cancel dialog
    private RelativeLayout pauseCancelDialog;

    /**
     * Set only by setResourceCancelDialogState for state 2. Each path that closes the overlay
     * checks it, resets it to false and stops the running download thread.
     */
    private boolean cancelDialogDisplayedWhenDownloading;

    // used to inflate the cancel dialog view
    private LayoutInflater inflater;

    /**
     * Receives a new adapter each time the visible list is rebuilt.
     */
    private ListView listView;

    /**
     * Can be null, so every use below is guarded; a null DAO silently skips the database update.
     */
    private MapDAO mapDao;

    /**
     * Can be null, and is guarded the same way as mapDao.
     */
    private SoundFilesGroupDAO soundFilesGroupDao;

    /**
     * Hidden whenever no visible item has state 3. It is shown again only by
     * updateDownloadUIComponents when isInstallFinished is set.
     */
    private Button clearButton;

    /**
     * Shown when the visible list becomes empty; only onCreate sets it back to GONE.
     */
    private TextView emptyLayoutText;

    // the resource clicked when the cancel dialog is shown
    public DownloadResource lastClickedResource;

    public static DownloadResource currentInstallingResource;

    /**
     * Compared to list items with compareTo, not equals, when locating its row.
     * calculateDownloadValues does nothing while it is null.
     */
    public static DownloadResource currentDownloadingResource;

    /**
     * Zero-based position of currentDownloadingResource in selectedResourcesOrdered, or -1 when
     * absent. onResume scrolls only when the value is nonzero.
     */
    public static int currentDownloadIndex;

    // values to compute download progress and finish time, being in this order: bytesDownloaded, progress
    // percentage, downloadSpeed and time to finish download
    public static long[] downloadValues = new long[4];

    // values to compute install progress and finish time, being in this order: total size to be installed,
    // bytes installed and time to finish installation
    public static long[] installValues = new long[3];

    // a flag that is set when an item finished install; it is reset after the clear button is shown
    public static boolean isInstallFinished = false;

    // the application preferences
    private ApplicationPreferences prefs;

    // a flag that indicates if the resource info must be updated when the connection is lost
    public static volatile boolean mustUpdateResourceInfoWhenConnectionLost;

    /**
     * On a pending forced close this only finishes or shows the SD card dialog, leaving every
     * field null. Otherwise it optionally queues a free item, builds the visible list, starts a
     * download thread when needed, binds the adapter, locates the downloading row and registers
     * the activity. When opened from the download notification it then immediately finishes and
     * redirects.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_download_status_activity);
        // None of the views, DAOs or lists are initialised on this path, so no handler that
        // touches them may run afterwards.
        if (BaseActivity.mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            clearButton = (Button) findViewById(R.id.clearButton);
            prefs = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
            // Opening from the application menu hides the back button; any other launch, including
            // a null intent, shows it.
            if (getIntent() != null && getIntent().getBooleanExtra("fromApplicationMenu", false)) {
                showBackButton(false);
            } else {
                showBackButton(true);
            }
            mapDao = ((ForeverMapApplication) getApplicationContext()).getMapDAO();
            soundFilesGroupDao = ((ForeverMapApplication) getApplicationContext()).getSoundFilesGroupDAO();
            setActivityTitle(getResources().getString(R.string.menu_bar_item_downloads_status));
            inflateCancelDialog();
            // The default 0 matches neither branch below, so the shared list is used as it stands.
            int requestCode = getIntent().getIntExtra("requestCode", 0);
            // Queuing and the list copy run under the shared list's monitor so they see one
            // consistent set of resources.
            synchronized (DownloadActivity.selectedResources) {
                // Request code 9 is the free map selection, as the comment below says; it is
                // skipped when the map DAO is unavailable.
                if (requestCode == 9 && mapDao != null) {
                    // in case of selecting free map download, queue the free map
                    List<String> codeList;
                    // The free map code is read from the "freeMapCode" preference.
                    DownloadResource freeMap = mapDao.getMapByCode(prefs.getStringPreference("freeMapCode"));
                    // An already queued free map is left untouched, so reopening the activity does
                    // not queue it twice.
                    if (!DownloadActivity.selectedResources.contains(freeMap)) {
                        codeList = new ArrayList<String>();
                        // Codes gathered into codeList get their State column reset to 0 in one
                        // batch, before the free map itself is stored with state 1.
                        updateChildMapsInDb(freeMap, codeList);
                        mapDao.updateStatesForMultipleMaps(codeList, "State", 0);
                        freeMap.setState((byte) 1);
                        mapDao.updateMapState(freeMap);
                        // Comparison ignores case, so "us" also takes this branch. Here the free
                        // map itself is not added to selectedResources; only its states are.
                        if (freeMap.getCode().equalsIgnoreCase(("US"))) {
                            // if the selected free map is US, all the states must be added to the right side
                            List<DownloadResource> states;
                            List<String> stateCodes = new ArrayList<String>();
                            states = mapDao.getAvailableMapsForACertainType("state");
                            if (states != null && states.size() > 0) {
                                // States are sorted before download orders are handed out, so the
                                // order numbers follow the sort order. Example: orderingIndex 5
                                // and three states with state 0 give them orders 5, 6 and 7,
                                // leaving orderingIndex at 8.
                                Collections.sort(states);
                                for (DownloadResource state : states) {
                                    // States whose state is not 0 are skipped, so they keep their
                                    // existing state and order and are not added again here.
                                    if (state.getState() == 0) {
                                        state.setState((byte) 1);
                                        // setting property for download order which will be used in the planned download priority
                                        state.setDownloadOrder(DownloadActivity.orderingIndex++);
                                        stateCodes.add(state.getCode());
                                        DownloadActivity.selectedResources.add(state);
                                    }
                                }
                            }
                            // One batch write marks all newly queued states with state 1; it runs
                            // even when stateCodes is empty.
                            mapDao.updateStatesForMultipleMaps(stateCodes, "State", 1);
                        } else {
                            // add the free map to the right side
                            freeMap.setDownloadOrder(DownloadActivity.orderingIndex++);
                            DownloadActivity.selectedResources.add(freeMap);
                        }
                    }
                } else if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_DOWNLOAD_SOUND_FILES && soundFilesGroupDao != null) {
                    // in case of selecting free sound files download, queue the sound files of the selected language
                    DownloadResource soundFilesGroup = soundFilesGroupDao
                            .getSoundFilesGroupByCode(((ForeverMapApplication) getApplicationContext())
                                    .getSelectedLanguage());
                    if (soundFilesGroup != null && !DownloadActivity.selectedResources.contains(soundFilesGroup)) {
                        // mark whole category as queued
                        if (soundFilesGroup.getState() == 0) {
                            soundFilesGroup.setState((byte) 1);
                            soundFilesGroupDao.updateSoundFilesGroupState(soundFilesGroup);
                        }
                        DownloadActivity.selectedResources.add(soundFilesGroup);
                    }
                }
                // True when any non-cleared item has state 1, 2 or 4, meaning there is still work
                // for the download thread.
                boolean existsAResourceThatMustBeDownloaded = false;
                selectedResourcesOrdered = new ArrayList<DownloadResource>();
                for (DownloadResource resource : DownloadActivity.selectedResources) {
                    if (!resource.isClearedFromStatusList()) {
                        selectedResourcesOrdered.add(resource);
                        if (resource.getState() == 1 || resource.getState() == 2
                                || resource.getState() == 4) {
                            existsAResourceThatMustBeDownloaded = true;
                        }
                    }
                }
                // Sorting uses DownloadResource's natural order, which is also what
                // findCurrentDownloadingResourceIndex relies on for positions.
                Collections.sort(selectedResourcesOrdered);
                // the download thread must be started only if there is at least a resource on the right or
                // left side
                // which will be downloaded or installed
                if (DownloadActivity.downloadThread == null && !ResourcesDownloadThread.isPaused
                        && existsAResourceThatMustBeDownloaded) {
                    ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                    DownloadActivity.downloadThread = new ResourcesDownloadThread();
                    DownloadActivity.downloadThread.start();

                }

            }

            itemAdapter = new DownloadStatusListAdapter(this, selectedResourcesOrdered);
            listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(itemAdapter);
            listView.setVerticalFadingEdgeEnabled(true);
            emptyLayoutText = (TextView) findViewById(R.id.empty_download_status);
            emptyLayoutText.setText(getResources().getString(R.string.empty_layout_download_status));
            // An empty list shows the empty-state text instead of rows.
            if (selectedResourcesOrdered.size() == 0) {
                emptyLayoutText.setVisibility(View.VISIBLE);
            } else {
                emptyLayoutText.setVisibility(View.GONE);
            }

            // checks if there is a resource currently downloading in order to update the download index (used to
            // calculate the scroll position in the list)
            if (currentDownloadingResource == null) {
                for (DownloadResource resource : selectedResourcesOrdered) {
                    if (resource.getState() == 4) {
                        currentDownloadingResource = resource;
                        currentDownloadIndex = findCurrentDownloadingResourceIndex();
                        updateDownloadComponents(false);
                        break;
                    }
                }
            } else {
                currentDownloadIndex = findCurrentDownloadingResourceIndex();
                updateDownloadComponents(false);
            }
            // calculateDownloadValues and cancellAllDownloads reach the application and dialog
            // through currentActivity.
            currentActivity = this;
            BaseActivity.addActivity(this, DownloadStatusesActivity.class);
            // Clear is pointless without installed (state 3) items, so it starts hidden.
            if (getNumberOfDownloadedItems() == 0) {
                clearButton.setVisibility(View.GONE);
            }
            boolean fromDownloadNotif = false;
            if (getIntent() != null) {
                fromDownloadNotif = getIntent().getBooleanExtra("fromDownloadNotification", false);
            }
            /**
             * ONLY IN THE CASE WHEN THE ACTIVITY IS OPENED FROM THE NOTIFICATION TRAY OR FROM THE
             * AFTER DOWNLOAD NOTIFICATION: if a new map workflow activity is already opened, finish this activity
             * and show
             * the opened one, else finish current activity and start a new Splash activity
             */
            if (fromDownloadNotif) {
                openedActivitiesStack.clear();
                startingWorkflow = null;
                prefs.setPreference("startedFromNotification", true);
                prefs.savePreferences();
                ResourcesDownloadThread.removeDownloadNotification();
                finish();
                if (containsActivity(MapWorkflowActivity.class)) {
                    destroysActivities(false);
                    Intent intent = new Intent(this, MapWorkflowActivity.class);
                    startActivity(intent);
                } else {
                    destroysActivities(true);
                    Intent intent = new Intent(this, SplashActivity.class);
                    startActivity(intent);
                }
            }

        }
    }

    /**
     * Shows the download progress notification again if any visible item is in state 1, 2 or 4.
     * The loop breaks after the first match, so the notification is shown at most once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        byte state;
        if (selectedResourcesOrdered == null) {
            return;
        }
        for (DownloadResource resource : selectedResourcesOrdered) {
            state = resource.getState();
            if (resource != null
                    && (state == 4 || state == 2 || state == 1)) {
                ResourcesDownloadThread.showDownloadNotification(
                        ResourcesDownloadThread.buildDownloadProgressNotificationFlags(), false);
                break;
            }
        }
    }

    /**
     * Gets the number of installed items
     *
     * @return the number of items with the installed state
     */
    private int getNumberOfDownloadedItems() {

        // Counts items in state 3; returns 0 when the list has not been built yet.
        int no = 0;
        if (selectedResourcesOrdered != null) {
            for (DownloadResource d : selectedResourcesOrdered) {
                if (d.getState() == 3) {
                    no++;
                }
            }
        }
        return no;
    }

    /**
     * Update the download components (adapter component), on the UI thread if requested
     *
     * @param forceRunOnUiThread
     *            true to run the update on the UI thread
     */
    public void updateDownloadComponents(boolean forceRunOnUiThread) {
        // Background callers pass true so the adapter refresh runs on the UI thread; false must
        // only be used from the UI thread.
        if (forceRunOnUiThread) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadUIComponents();
                }
            });
        } else {
            updateDownloadUIComponents();
        }

    }

    /**
     * Updates the download UI components
     */
    private void updateDownloadUIComponents() {
        // May run before the adapter exists, which is why it is null-checked.
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
        // isInstallFinished is consumed here, so later refreshes do not re-show the clear button
        // after the user has hidden it.
        if (DownloadStatusesActivity.isInstallFinished) {
            clearButton.setVisibility(View.VISIBLE);
            DownloadStatusesActivity.isInstallFinished = false;
        }
    }

    /**
     * Gets the index of the current downloading resource in the existing list (if downloading)
     *
     * @return the index of the current downloading resource, or -1 if it is not in the list
     */
    public static int findCurrentDownloadingResourceIndex() {
        // The index is incremented before each test, so a match on the first element returns 0.
        // Example: a match on the third element returns 2. The result is -1 when the list is null,
        // no resource is current, or nothing compares equal.
        int index = -1;
        if (selectedResourcesOrdered != null) {
            for (DownloadResource resource : selectedResourcesOrdered) {
                index++;
                if (currentDownloadingResource != null && currentDownloadingResource.compareTo(resource) == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * The on-screen back button behaves exactly like the hardware back key.
     */
    @Override
    public void backButtonHandler( View v ) {
        onBackPressed();
    }

    /**
     * Click handler for the overlay options and the clear button, dispatched by view id.
     */
    public void handleItemsClick( View v ) {
        switch (v.getId()) {
            // Tapping outside the options or pressing cancel closes the overlay. If it was opened
            // during a download, the running thread is stopped under the lock and a fresh thread
            // is started, so the download continues.
            case R.id.download_options_dialog_transparent_layout:
            case R.id.download_map_cancel_button:
                // close dialog and restart the download if the dialog was shown while downloading
                pauseCancelDialog.setVisibility(View.GONE);
                if (cancelDialogDisplayedWhenDownloading) {
                    cancelDialogDisplayedWhenDownloading = false;
                    synchronized (DownloadActivity.selectedResources) {
                        if (DownloadActivity.downloadThread != null) {
                            DownloadActivity.downloadThread.forceToStop();
                        }

                    }
                    ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                    DownloadActivity.downloadThread = new ResourcesDownloadThread();
                    DownloadActivity.downloadThread.start();
                }
                break;
            // Cancel acts on lastClickedResource, which must have been set before the overlay
            // opened. A state-1 item and a state-3 item both have their data cleared, are removed
            // from the shared list and are reset in the database; any other state cancels the
            // transfer in progress.
            case R.id.cancel_map_download_option:
                pauseCancelDialog.setVisibility(View.GONE);
                // An installed (state 3) item stays in the visible list; only non-installed items
                // are dropped from it.
                if (lastClickedResource.getState() != 3) {
                    selectedResourcesOrdered.remove(lastClickedResource);
                }
                if (lastClickedResource.getState() == 1) {
                    synchronized (DownloadActivity.selectedResources) {
                        lastClickedResource.clearResourceData(false);
                        DownloadActivity.selectedResources.remove(lastClickedResource);
                        if (lastClickedResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                            if (mapDao != null) {
                                mapDao.updateMapState(lastClickedResource);
                                mapDao.updateMapClearStatus(lastClickedResource.getCode(), false);
                            }
                        } else if (lastClickedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                            if (soundFilesGroupDao != null) {
                                soundFilesGroupDao.updateSoundFilesGroupState(lastClickedResource);
                                soundFilesGroupDao.updateSoundFilesGroupClearStatus(lastClickedResource.getCode(), false);
                            }
                        }
                    }
                } else if (lastClickedResource.getState() != 3) {
                    // reset the download values when cancelling the item being downloaded
                    downloadValues = new long[4];
                    StringUtils.updateDownloadResourceValues();
                    // If the overlay was opened during a download, the thread is stopped before
                    // cancelCurrentDownload runs under the lock.
                    if (cancelDialogDisplayedWhenDownloading) {
                        cancelDialogDisplayedWhenDownloading = false;
                        synchronized (DownloadActivity.selectedResources) {
                            if (DownloadActivity.downloadThread != null) {
                                DownloadActivity.downloadThread.forceToStop();
                            }
                        }
                    }
                    synchronized (DownloadActivity.selectedResources) {
                        ResourcesDownloadThread.cancelCurrentDownload();
                    }
                } else {
                    synchronized (DownloadActivity.selectedResources) {
                        lastClickedResource.clearResourceData(false);
                        DownloadActivity.selectedResources.remove(lastClickedResource);
                        if (lastClickedResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                            if (mapDao != null) {
                                mapDao.updateMapState(lastClickedResource);
                                mapDao.updateMapClearStatus(lastClickedResource.getCode(), false);
                            }
                        } else if (lastClickedResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                            if (soundFilesGroupDao != null) {
                                soundFilesGroupDao.updateSoundFilesGroupState(lastClickedResource);
                                soundFilesGroupDao.updateSoundFilesGroupClearStatus(lastClickedResource.getCode(), false);
                            }
                        }
                    }
                }
                // The state is read again after the database updates above. Only non-installed
                // items are removed from the adapter, and the empty text appears when nothing is
                // left.
                if (lastClickedResource.getState() != 3) {
                    itemAdapter.deleteMap(lastClickedResource);
                    if (selectedResourcesOrdered.size() == 0) {
                        emptyLayoutText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // When the overlay was not opened in state 2, this option read "resume", so a new
            // thread is started. Otherwise it read "pause", and stopping the running thread is the
            // pause. The inner synchronized block re-enters the same monitor, which Java allows.
            case R.id.pause_map_download_option:
                pauseCancelDialog.setVisibility(View.GONE);
                synchronized (DownloadActivity.selectedResources) {
                    if (!cancelDialogDisplayedWhenDownloading) {
                        // restart download
                        ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                        DownloadActivity.downloadThread = new ResourcesDownloadThread();
                        DownloadActivity.downloadThread.start();
                    } else {
                        cancelDialogDisplayedWhenDownloading = false;
                        synchronized (DownloadActivity.selectedResources) {
                            if (DownloadActivity.downloadThread != null) {
                                DownloadActivity.downloadThread.forceToStop();
                            }
                        }
                    }
                }
                break;
            case R.id.cancel_all_downloads_option:
                cancellAllDownloads();
                break;
            // Rebuilds the visible list from the shared one, keeping every item not in state 3
            // regardless of its cleared flag. Installed items are flagged as cleared in memory and
            // in the database, so later rebuilds skip them.
            case R.id.clearButton:
                clearButton.setVisibility(View.GONE);
                synchronized (DownloadActivity.selectedResources) {
                    selectedResourcesOrdered.clear();
                    List<String> mapCodesThatNeedToBeCleared = new ArrayList<String>();
                    List<String> soundFilesCodesThatNeedToBeCleared = new ArrayList<String>();
                    for (DownloadResource currentResource : DownloadActivity.selectedResources) {
                        if (currentResource.getState() != 3) {
                            selectedResourcesOrdered.add(currentResource);
                        } else {
                            currentResource.setClearedFromStatusList(true);
                            if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                                mapCodesThatNeedToBeCleared.add(currentResource.getCode());
                            } else if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                                soundFilesCodesThatNeedToBeCleared.add(currentResource.getCode());
                            }
                        }
                    }
                    // Each resource type gets one batch write setting its Cleared column to 1, and
                    // only when there are codes of that type.
                    if (mapDao != null && mapCodesThatNeedToBeCleared.size() > 0) {
                        mapDao.updateStatesForMultipleMaps(mapCodesThatNeedToBeCleared, "Cleared", 1);
                    }
                    if (soundFilesGroupDao != null && soundFilesCodesThatNeedToBeCleared.size() > 0) {
                        soundFilesGroupDao.updateStatesForMultipleSoundFileGroups(soundFilesCodesThatNeedToBeCleared,
                                "Cleared", 1);
                    }
                    Collections.sort(selectedResourcesOrdered);
                    // The downloading row may have moved after the rebuild and sort, so its index
                    // is recomputed.
                    if (currentDownloadingResource != null) {
                        currentDownloadIndex = findCurrentDownloadingResourceIndex();
                        updateDownloadComponents(false);
                    }
                    // A new adapter is bound even though the list object is the same one,
                    // refilled.
                    itemAdapter = new DownloadStatusListAdapter(this, selectedResourcesOrdered);
                    listView.setAdapter(itemAdapter);
                    if (selectedResourcesOrdered.size() == 0) {
                        emptyLayoutText.setVisibility(View.VISIBLE);
                    }

                }
                break;
            default:
                break;
        }

    }

    /**
     * Delete resource from the current list of selected resources(left side which displays the maps statuses)
     *
     * @param resource
     */
    public void deleteResourceFromCurrentList( DownloadResource resource ) {
        // Marks the item as cleared in the database and in memory, then drops it from the visible
        // list only; it remains in DownloadActivity.selectedResources. The downloading index is
        // then recomputed because the rows shifted.
        synchronized (DownloadActivity.selectedResources) {
            if (resource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                if (mapDao != null) {
                    mapDao.updateMapClearStatus(resource.getCode(), true);
                }

            } else if (resource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                if (soundFilesGroupDao != null) {
                    soundFilesGroupDao.updateSoundFilesGroupClearStatus(resource.getCode(), true);
                }
            }
            resource.setClearedFromStatusList(true);
            selectedResourcesOrdered.remove(resource);
            if (currentDownloadingResource != null) {
                currentDownloadIndex = findCurrentDownloadingResourceIndex();
                updateDownloadComponents(false);
            }
        }
        // The empty text and clear button are updated outside the lock because they touch only
        // this activity's views.
        if (selectedResourcesOrdered.size() == 0) {
            emptyLayoutText.setVisibility(View.VISIBLE);
        }
        if (getNumberOfDownloadedItems() == 0) {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters the activity before the platform teardown.
     */
    @Override
    protected void onDestroy() {
        BaseActivity.removeActivity(DownloadStatusesActivity.class);
        super.onDestroy();
    }

    /**
     * Calculates the download values of the current downloading resource: downloaded bytes, progress, download
     * speed and remaining time
     *
     * @param estimateTotalDownloadTimeOfTheList
     *            true to compute a new remaining time estimate and store the download speed
     * @param downloadFinished
     *            true to decrease the remaining time by one second when no new estimate is computed
     */
    public static void calculateDownloadValues( boolean estimateTotalDownloadTimeOfTheList, boolean downloadFinished ) {
        // Nothing happens when no resource is downloading, so the previous values stay in
        // downloadValues.
        if (currentDownloadingResource != null) {
            long noDownloadedBytes = currentDownloadingResource.getNoDownloadedBytes();

            // bytes downloaded since the last internet connection was started, used to compute the speed
            long noBytesDownloadedDuringLastConnection = currentDownloadingResource
                    .getDownloadedBytesInLastConnection();
            downloadValues[0] = noDownloadedBytes;
            long progress = 0;
            long estimatedDownlaodingSpeed = 0;
            long estimatedTime = 0;
            // Before the first byte arrives only downloadValues[0] is written (as 0); progress,
            // speed and time keep their earlier values.
            if (noDownloadedBytes != 0) {
                // The full size includes the big textures file. Example: size 50,000,000 plus 0
                // texture bytes with 20,000,000 downloaded gives progress 40. A zero size leaves
                // progress at 0 rather than dividing by zero.
                long sizeOfCurrentResourceToBeDownloaded = currentDownloadingResource.getSize()
                        + currentDownloadingResource.getTexturesBigFileSize();
                if (sizeOfCurrentResourceToBeDownloaded != 0) {
                    progress = (100 * noDownloadedBytes) / sizeOfCurrentResourceToBeDownloaded;
                }
                long timeElapsedDuringTheCurrentDownload = System.currentTimeMillis()
                        - ResourcesDownloadThread.lastInternetConnectionStartTime;
                long remainingBytesToDownload = sizeOfCurrentResourceToBeDownloaded - noDownloadedBytes;
                long timeToFinish = 0;

                // Speed is only estimated after more than a second, because elapsed/1000 would be
                // 0 below that. Example: 6,000,000 bytes in 12,500 ms gives 12 whole seconds and
                // 500,000 B/s, cut to 450,000. With 30,000,000 bytes left, the estimate is 66
                // whole seconds, or 66,000 ms.
                if (timeElapsedDuringTheCurrentDownload > 1000) {
                    estimatedDownlaodingSpeed = noBytesDownloadedDuringLastConnection
                            / (timeElapsedDuringTheCurrentDownload / 1000);
                    // decrease the download speed by 10%
                    estimatedDownlaodingSpeed = (long) (0.9 * estimatedDownlaodingSpeed);
                    if (estimatedDownlaodingSpeed > 0) {
                        timeToFinish = (remainingBytesToDownload / estimatedDownlaodingSpeed) * 1000;
                        estimatedTime = timeToFinish;
                    }
                }

                downloadValues[1] = progress;
                downloadValues[2] = estimatedDownlaodingSpeed;
                // A new estimate is published only when the speed is nonzero. It also goes to
                // ResourcesDownloadThread and to the "lastDownloadSpeed" preference, cast to int.
                // This path needs currentActivity to be set.
                if (estimateTotalDownloadTimeOfTheList) {
                    if (downloadValues[2] != 0) {
                        downloadValues[3] = estimatedTime;
                        ResourcesDownloadThread.downloadSpeedPerSecond = downloadValues[2];
                        ForeverMapApplication mapApp = (ForeverMapApplication) currentActivity.getApplicationContext();
                        ApplicationPreferences preferences = mapApp.getApplicationPreferences();
                        preferences.setPreference("lastDownloadSpeed", (int) downloadValues[2]);
                        preferences.savePreferences();
                    }
                } else if (downloadFinished) {
                    if (downloadValues[3] >= 1000) {
                        downloadValues[3] = downloadValues[3] - 1000;
                    }
                }
                // While progress is below 100, the remaining time never shows less than one
                // second.
                if (downloadValues[1] != 100 && downloadValues[3] < 1000) {
                    downloadValues[3] = 1000;
                }
            }

        }

    }

    /**
     * Returns whichever adapter is current; list rebuilds replace it.
     */
    public DownloadStatusListAdapter getAdapter() {
        return itemAdapter;
    }

    /**
     * Cancel all downloads
     */
    private void cancellAllDownloads() {
        // Asks for confirmation in a dialog with cancel and OK buttons. Action 11 only dismisses
        // it, while action 12 performs the cancellation.
        dialogView.createDialog(BaseActivity.currentActivity, (byte) 6,
                getResources().getString(R.string.cancel_all_downloads_label), getResources()
                        .getString(R.string.cancel_all_downloads_message), new DialogHandler() {

                    @Override
                    public void handleDialog( byte dialogType, byte actionType, int... itemIndex ) {
                        if (actionType == 11) {
                            dialogView.dismiss();
                        } else if (actionType == 12) {
                            // Same overlay close and thread stop as the single cancel path, then
                            // the visible list is emptied, the paused flag is cleared and the
                            // current transfer is cancelled.
                            pauseCancelDialog.setVisibility(View.GONE);
                            if (cancelDialogDisplayedWhenDownloading) {
                                cancelDialogDisplayedWhenDownloading = false;
                                synchronized (DownloadActivity.selectedResources) {
                                    if (DownloadActivity.downloadThread != null) {
                                        DownloadActivity.downloadThread.forceToStop();
                                    }
                                }
                            }
                            selectedResourcesOrdered.clear();
                            ResourcesDownloadThread.isPaused = false;

                            ResourcesDownloadThread.cancelCurrentDownload();

                            synchronized (DownloadActivity.selectedResources) {
                                List<DownloadResource> queuedResources = new ArrayList<DownloadResource>();
                                List<DownloadResource> installedResources = new ArrayList<DownloadResource>();
                                List<String> currentMapCodes = new ArrayList<String>();
                                List<String> currentSoundFilesGroupCodes = new ArrayList<String>();
                                // Queued (state 1) items lose their data, leave the shared list
                                // and have their database State reset to 0 in batch. Installed
                                // items not yet cleared are shown again. Items in other states
                                // stay in the shared list but are not displayed.
                                for (DownloadResource currentResource : DownloadActivity.selectedResources) {
                                    if (currentResource.getState() == 1) {
                                        // clear download data files for resources which were not yet downloaded
                                        currentResource.clearResourceData(false);
                                        queuedResources.add(currentResource);
                                        if (currentResource.getResourceType() == DownloadResource.MAP_RESOURCE) {
                                            currentMapCodes.add(currentResource.getCode());
                                        } else if (currentResource.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
                                            currentSoundFilesGroupCodes.add(currentResource.getCode());
                                        }
                                    } else if (currentResource.getState() == 3
                                            && !currentResource.isClearedFromStatusList()) {
                                        installedResources.add(currentResource);
                                    }
                                }
                                if (mapDao != null && currentMapCodes.size() > 0) {
                                    mapDao.updateStatesForMultipleMaps(currentMapCodes, "State", 0);
                                }
                                if (soundFilesGroupDao != null && currentSoundFilesGroupCodes.size() > 0) {
                                    soundFilesGroupDao.updateStatesForMultipleSoundFileGroups(
                                            currentSoundFilesGroupCodes, "State", 0);
                                }
                                DownloadActivity.selectedResources.removeAll(queuedResources);
                                selectedResourcesOrdered.addAll(installedResources);
                                Collections.sort(selectedResourcesOrdered);
                            }
                            // A new adapter over the rebuilt list, with the empty text shown when
                            // no installed items remain.
                            itemAdapter = new DownloadStatusListAdapter(DownloadStatusesActivity.this,
                                    selectedResourcesOrdered);
                            listView.setAdapter(itemAdapter);
                            if (selectedResourcesOrdered.size() == 0) {
                                emptyLayoutText.setVisibility(View.VISIBLE);
                            }
                            dialogView.dismiss();
                        }

                    }

                }, null, null, true, getResources().getString(R.string.cancel_label),
                getResources().getString(R.string.ok_label));
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {

        // Back or menu while the overlay is visible closes it, and resumes the download the same
        // way the cancel button does.
        boolean isHandled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
                && pauseCancelDialog.getVisibility() == View.VISIBLE) {
            pauseCancelDialog.setVisibility(View.GONE);
            if (cancelDialogDisplayedWhenDownloading) {
                cancelDialogDisplayedWhenDownloading = false;
                synchronized (DownloadActivity.selectedResources) {
                    if (DownloadActivity.downloadThread != null) {
                        DownloadActivity.downloadThread.forceToStop();
                    }
                }

                ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                DownloadActivity.downloadThread = new ResourcesDownloadThread();
                DownloadActivity.downloadThread.start();
            }
            // Menu is swallowed on the free map screen or in drive mode: isHandled stays false,
            // but the superclass is not called.
            isHandled = true;
        } else if ((getIntent().getIntExtra("requestCode", 0) == 9 && keyCode == KeyEvent.KEYCODE_MENU)
                || (keyCode == KeyEvent.KEYCODE_MENU && NavigationWorkflow.DRIVE_MODE)) {
            // do nothing in this case
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * The method sets the status of the cancel/pause dialog for the selected map
     *
     * @param mapStatus
     *            the state of the selected maps
     */
    public void setResourceCancelDialogState( byte mapStatus ) {
        // State 1 shows the overlay without the pause/resume row. State 2 shows it with a "pause"
        // label and marks the dialog as opened during a download. State 4 shows it with a "resume"
        // label. Any other state leaves the overlay as it was.
        RelativeLayout pauseResumeButtons;
        TextView pauseResumeText;
        switch (mapStatus) {
            case 1:
                pauseCancelDialog.setVisibility(View.VISIBLE);
                pauseResumeButtons = ((RelativeLayout) pauseCancelDialog.findViewById(R.id.pause_map_download_option));
                pauseResumeButtons.setVisibility(View.GONE);
                pauseCancelDialog.findViewById(R.id.pause_map_download_option_separator).setVisibility(View.GONE);
                break;
            case 2:
                cancelDialogDisplayedWhenDownloading = true;
                pauseCancelDialog.setVisibility(View.VISIBLE);
                pauseResumeButtons = (RelativeLayout) pauseCancelDialog.findViewById(R.id.pause_map_download_option);
                pauseResumeButtons.setVisibility(View.VISIBLE);
                pauseResumeText = (TextView) pauseCancelDialog.findViewById(R.id.pause_map_download_tv);
                pauseResumeText.setText(getResources().getString(R.string.pause_download_label));
                pauseCancelDialog.findViewById(R.id.pause_map_download_option_separator).setVisibility(View.VISIBLE);
                break;
            case 4:
                pauseCancelDialog.setVisibility(View.VISIBLE);
                pauseResumeButtons = (RelativeLayout) pauseCancelDialog.findViewById(R.id.pause_map_download_option);
                pauseResumeButtons.setVisibility(View.VISIBLE);
                pauseResumeText = (TextView) pauseCancelDialog.findViewById(R.id.pause_map_download_tv);
                pauseResumeText.setText(getResources().getString(R.string.resume_download_label));
                pauseCancelDialog.findViewById(R.id.pause_map_download_option_separator).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates resource download cancel/pause download dialog
     */
    public void inflateCancelDialog() {
        // The overlay is inflated without a parent and added on top of the content at full size,
        // then hidden. Every call adds another view, so the old one must be removed first, as
        // onConfigurationChanged does.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pauseCancelDialog = (RelativeLayout) inflater.inflate(R.layout.dialog_download_options, null, false);
        addContentView(pauseCancelDialog,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        pauseCancelDialog.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: launch from the notification first, then request code 9, then the
        // states-by-region entry point, and otherwise the default back behaviour.
        int requestCode = getIntent().getIntExtra("requestCode", 0);

        if (getIntent() != null && getIntent().getBooleanExtra("fromDownloadNotification", false)) {
            // With activities on the stack, back returns to a fresh map workflow and resets the
            // navigation flags. With an empty stack it only records the notification start and
            // finishes.
            if (!openedActivitiesStack.isEmpty()) {
                // if it was opened from notification show the map workflow
                openedActivitiesStack.clear();
                startingWorkflow = null;
                wentThroughMapWhileSelectingSearchCenter = false;
                Intent intent = new Intent(this, MapWorkflowActivity.class);
                startActivity(intent);
                finish();
            } else {
                prefs.setPreference("startedFromNotification", true);
                prefs.savePreferences();
                finish();
            }

        } else if (requestCode == 9) {
            Intent i = new Intent(this, MapWorkflowActivity.class);
            i.putExtra("requestCode", 9);
            startActivity(i);
            finish();
        } else if (((ForeverMapApplication) getApplication()).getDownloadEntryPoint() == DOWNLOAD_STATES_BY_REGION_POINT) {
            Intent i = new Intent(this, MapWorkflowActivity.class);
            startActivity(i);
            finish();
        } else {
            // The routing-elements flag is reset before the default back handling.
            if (MapWorkflowActivity.clearRoutingElementsBeforeNavigationOrFreeDrive) {
                MapWorkflowActivity.clearRoutingElementsBeforeNavigationOrFreeDrive = false;

            }
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // The old overlay is detached first. At the visibility check pauseCancelDialog still
        // points to the old view, so a visible overlay is re-inflated with the pause row,
        // separator and label copied from it before being shown.
        if (pauseCancelDialog != null) {
            RelativeLayout oldDialog = pauseCancelDialog;
            ((ViewGroup) oldDialog.getParent()).removeView(oldDialog);
            if (pauseCancelDialog.getVisibility() == View.VISIBLE) {
                pauseCancelDialog.setVisibility(View.GONE);
                inflateCancelDialog();
                pauseCancelDialog.findViewById(R.id.pause_map_download_option).setVisibility(
                        oldDialog.findViewById(R.id.pause_map_download_option).getVisibility());
                pauseCancelDialog.findViewById(R.id.pause_map_download_option_separator).setVisibility(
                        oldDialog.findViewById(R.id.pause_map_download_option_separator).getVisibility());
                ((TextView) pauseCancelDialog.findViewById(R.id.pause_map_download_tv))
                        .setText(((TextView) oldDialog.findViewById(R.id.pause_map_download_tv)).getText());
                pauseCancelDialog.setVisibility(View.VISIBLE);
            } else {
                inflateCancelDialog();
            }
        }

    }

    @Override
    protected void onResume() {
        // Preferences are reloaded before super.onResume. The "forcedExit" preference decides
        // whether this screen must close.
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        prefs = mapApp.getApplicationPreferences();

        super.onResume();
        mustCloseAllActivities = prefs.getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            // An index of 0 leaves the scroll position as it is.
            if (currentDownloadIndex != 0) {
                listView.setSelection(currentDownloadIndex);
            }
        } else {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }

    }

    /** @return the destination place for which the navigation/preview is requested */
    public Place getDestinationPlace() {
        // Returns the "placeToNavigate" parcelable extra, or null without an intent.
        if (getIntent() != null) {
            return getIntent().getParcelableExtra("placeToNavigate");
        } else {
            return null;
        }
    }

    /*
     * returns True if it is for FreeDrive
     */
    public boolean isCurrentSoundForFreeDrive() {
        // Reads the "freeDrive" extra, which defaults to false.
        if (getIntent() != null) {
            return getIntent().getBooleanExtra("freeDrive", false);
        } else {
            return false;
        }
    }

    /**
     * Check if the current activity must be closed, known that the language for the last installed language pack is
     * the same as the language used in the application(set in the application section or referred from the device
     * language) and the current activity was opened when a sound file group was downloaded
     */
    public void checkIfCurrentActivityMustBeClosed( String lastInstalledCode ) {
        // Finishes only when the intent asked for it and the installed code equals the
        // application's selected language; a null on either side keeps the activity open.
        String currentLanguageCode = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext())
                .getSelectedLanguage();
        if (getIntent() != null
                && getIntent().getBooleanExtra(MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED, false)
                && currentLanguageCode != null
                && lastInstalledCode != null
                && currentLanguageCode.equals(lastInstalledCode)) {
            Logging.writeLog(TAG, "The download is over => current activity must be closed", Logging.LOG_DEBUG);
            finish();
        }
    }

    public void refreshData() {
        // Replaces the list object, copying the shared list without cleared items under its lock,
        // sorts it and binds a new adapter. It does not update the empty text, the clear button or
        // currentDownloadIndex.
        selectedResourcesOrdered = new ArrayList<DownloadResource>();
        synchronized (DownloadActivity.selectedResources) {
            for (DownloadResource resource : DownloadActivity.selectedResources) {
                if (!resource.isClearedFromStatusList()) {
                    selectedResourcesOrdered.add(resource);
                }
            }
        }
        Collections.sort(selectedResourcesOrdered);
        itemAdapter = new DownloadStatusListAdapter(this, selectedResourcesOrdered);
        listView.setAdapter(itemAdapter);
    }
}
