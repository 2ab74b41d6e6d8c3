/*
 * Builds the list rows of the map download screens. Each row wraps a DownloadItem whose object is
 * a map resource, a continent or another value, and the item type and the map state decide which
 * parts of the shared row layout show and what a tap does. getView binds a row and
 * getDownloadItemView sends it to the country, continent or download-row builder; the download
 * builder passes state-driven icons and progress to switchDownloadViewState. Taps on the action
 * area open the deletion dialog, open the download statuses screen, or queue or buy the map
 * through onClickItemForDownload, which shares the selectedResources lock, the ordering counter
 * and the static download thread with DownloadActivity. Deleting or queueing a map stores the new
 * state through MapDAO, then refreshes the list and its no-results label through
 * notifyDataSetChanged.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.Continent;
import com.zentatec.forevermapngtrial.model.DownloadItem;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.custom.filter.SearchFilter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter used to show the available maps for download/purchase and the
 * maps already installed locally, including continents
 */
public class DownloadListAdapter extends GenericListAdapter {

    /** list type of the download items */
    public static final int DOWNLOAD_ITEM = 3;

    /** the maps on device instance */
    private final MapDAO mapDAO;

    /**
     * The constructor for the download list adapter
     */
    public DownloadListAdapter(final Activity activity, final List<?> sourceData) {
        // sourceData is kept by reference, so later removals from sourceList also change the
        // caller's list. filteredSourceList is a separate list holding the same DownloadItem
        // objects, which lets deleteMapFromAdapter remove one item from both lists by identity.
        super(activity, DOWNLOAD_ITEM);
        // mapDAO may be null; most of the writes below check it before use.
        mapDAO = mapApp.getMapDAO();
        sourceList = sourceData;
        filteredSourceList = new ArrayList<>();
        filteredSourceList.addAll(sourceList);
        // The filter source depends on the screen of the activity currently in front. On screen 2
        // of DownloadActivity the filter searches the activity's full filter list and fullFilter
        // is set, which turns off the letter headers in the row builders. On other
        // DownloadActivity screens it searches this adapter's own source list.
        if (BaseActivity.currentActivity instanceof DownloadActivity) {
            if (((DownloadActivity) BaseActivity.currentActivity).getCurrentScreen() == 2) {
                fullFilter = true;
                searchFilter = new SearchFilter<>(this, filteredSourceList,
                        ((DownloadActivity) BaseActivity.currentActivity).getFullFilterList());
            } else {
                fullFilter = false;
                searchFilter = new SearchFilter<>(this, filteredSourceList, sourceList);
            }
        } else {
            // Outside DownloadActivity, fullFilter is not assigned here and keeps whatever value
            // it already had.
            searchFilter = new SearchFilter<>(this, filteredSourceList, sourceList);
        }
    }


    /**
     * Override getView method
     * 
     * @see android.widget.BaseAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class produces the row first. The position then stored on smallArrow is read
        // back by onClick, which parses it and passes it to the activity's onItemClick.
        View resultView = super.getView(position, convertView, parent);

        // update the small arrow view tag used by custom OnClick
        helperHolder.smallArrow.setTag(position);

        // get/update view content based on the item type
        getDownloadItemView(position, resultView);

        return resultView;
    }


    /**
     * Specific download item view
     * 
     * @param position
     *            the position of the item
     * @param resultView
     *            the root view
     */
    private void getDownloadItemView(int position, View resultView) {
        // A DownloadResource with item type 0 gets the country view (name and flag only), and a
        // DownloadResource of any other type gets the full download view. A Continent gets the
        // continent view. Any other object, such as a String, gets no content here and keeps what
        // setCustomItemViews and the base class set.
        DownloadItem item = (DownloadItem) filteredSourceList.get(position);
        Object object = item.getObject();

        if (object instanceof DownloadResource) {
            if (item.getType() == 0) {

                getMapCountryItemView(position, resultView);
            } else {
                getMapDownloadItemView(position, resultView);
            }
        } else if (object instanceof Continent) {
            getContinentItemView(position, resultView);
        }
    }


    /*
     * sets variable parts of the views based on type
     */
    @Override
    protected void setCustomItemViews(int position, View resultView) {
        // The distance and navigate parts are hidden on every row, and the switch then sets the
        // rest by item type. Type 1 and any value outside 0 and 2 to 5 leave the other parts as
        // the recycled view had them.
        helperHolder.distance.setVisibility(View.GONE);
        helperHolder.rightContainerNavigateSeparator.setVisibility(View.GONE);
        helperHolder.navigateSymbol.setVisibility(View.GONE);

        switch (((DownloadItem) filteredSourceList.get(position)).getType()) {
            case 0:

                helperHolder.controlIcon.setVisibility(View.GONE);
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
                helperHolder.labeledContainer.setVisibility(View.GONE);
                // Type 0 hides the subtitle when the object is a String or a DownloadResource, so
                // only other objects, such as a Continent, show the size line that
                // getContinentItemView fills in.
                if ((((DownloadItem) filteredSourceList.get(position)).getObject() instanceof String)
                        || (((DownloadItem) filteredSourceList.get(position)).getObject() instanceof DownloadResource)) {
                    helperHolder.subTitle.setVisibility(View.GONE);
                } else {
                    helperHolder.subTitle.setVisibility(View.VISIBLE);
                }
                helperHolder.price.setVisibility(View.GONE);
                helperHolder.smallArrow.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
            case 4:
                // Types 2, 3 and 4 show the control icon and the action area, but no price.
                helperHolder.controlIcon.setVisibility(View.VISIBLE);
                helperHolder.subTitle.setVisibility(View.VISIBLE);
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.rightContainerDownloadSeparator.setVisibility(View.VISIBLE);
                helperHolder.labeledContainer.setVisibility(View.VISIBLE);
                helperHolder.price.setVisibility(View.GONE);
                helperHolder.smallArrow.setVisibility(View.GONE);
                break;
            case 5:
                // Type 5 is the priced row: the price text shows and the control icon is hidden.
                // getMapDownloadItemView also skips the download icon for this type, and
                // onClickItemForDownload treats it as a purchase.
                helperHolder.price.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setVisibility(View.GONE);
                helperHolder.subTitle.setVisibility(View.VISIBLE);
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.rightContainerDownloadSeparator.setVisibility(View.VISIBLE);
                helperHolder.labeledContainer.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Gets the map country item view for level 1
     * 
     * @param position
     *            the item position
     * @param resultView
     *            the root view
     */
    private void getMapCountryItemView(int position, View resultView) {
        final DownloadResource currentMap = (DownloadResource) ((DownloadItem) filteredSourceList.get(position))
                .getObject();
        // A letter header comes before a row when headers are on (fullFilter false) and the row is
        // either first or starts with a different letter than the previous row. For example, rows
        // Austria, Belgium, Bulgaria get header A at position 0, header B at position 1 and no
        // header at position 2. The previous item is cast to DownloadResource, so neighbouring
        // rows must also hold map resources.
        if (!fullFilter && ((position == 0) || !currentMap.sameFirstChar((DownloadResource) ((DownloadItem) filteredSourceList.get(position - 1)).getObject()))) {
            // The stub can be inflated only once, so the inflated header is kept on the holder and
            // only shown or hidden after that. The else branch must hide it, or a recycled row
            // would keep an old header.
            if (helperHolder.inflated == null) {
                helperHolder.inflated = (RelativeLayout) helperHolder.stubSeparator.inflate();
            } else {
                helperHolder.inflated.setVisibility(View.VISIBLE);
            }
            ((TextView) resultView.findViewById(R.id.separator_text)).setText("" + Character.toUpperCase(currentMap.getName().charAt(0)));
        } else {
            if (helperHolder.inflated != null) {
                helperHolder.inflated.setVisibility(View.GONE);
            }
        }
        helperHolder.flagHolder.setVisibility(View.VISIBLE);
        helperHolder.flag.setVisibility(View.VISIBLE);
        setFlagImageResource(currentMap);

        // set the map's name
        helperHolder.title.setText(currentMap.getName());
    }


    /**
     * Gets continent item view for level 0
     * 
     * @param position
     *            the item position
     * @param resultView
     *            the root view
     */
    private void getContinentItemView(int position, View resultView) {
        // setFlagImageResource(null) hides the flag holder for continents. The continent size is
        // in megabytes, and the long cast applies to getSize() before the multiplications, so the
        // product is computed as a long. For example, 3000 MB gives 3,145,728,000 bytes, which
        // would overflow an int.
        Continent currentContinent = (Continent) ((DownloadItem) filteredSourceList.get(position)).getObject();

        // set the continent's flag
        setFlagImageResource(null);

        // set the continent's name
        helperHolder.title.setText(currentContinent.getName());

        // set the size of the continent
        helperHolder.subTitle.setText(StringUtils.convertBytesToStringRepresentation((long) currentContinent.getSize()
                * 1024 * 1024));
    }


    /**
     * Gets the map item view for level 2
     * 
     * @param position
     *            the item position
     * @param resultView
     *            the root view
     */
    private void getMapDownloadItemView(int position, View resultView) {
        final DownloadResource currentMap = (DownloadResource) ((DownloadItem) filteredSourceList.get(position))
                .getObject();

        // This uses the same letter-header rule as the country rows, including hiding the header
        // on recycled rows.
        if (!fullFilter && ((position == 0) || !currentMap.sameFirstChar((DownloadResource) ((DownloadItem) filteredSourceList.get(position - 1)).getObject()))) {
            if (helperHolder.inflated == null) {
                helperHolder.inflated = (RelativeLayout) helperHolder.stubSeparator.inflate();
            } else {
                helperHolder.inflated.setVisibility(View.VISIBLE);
            }
            ((TextView) resultView.findViewById(R.id.separator_text)).setText("" + Character.toUpperCase(currentMap.getName().charAt(0)));
        } else {
            if (helperHolder.inflated != null) {
                helperHolder.inflated.setVisibility(View.GONE);
            }
        }

        setFlagImageResource(currentMap);

        // set the map's name
        if (currentMap.getType().equals("city")) {
            // City names carry a backslash-separated suffix, and the title keeps only the part
            // before the last backslash: "Lyon\France" gives "Lyon".
            int lastIndex = currentMap.getName().lastIndexOf("\\");
            String cityName = currentMap.getName().substring(0, lastIndex);

            helperHolder.title.setText(cityName);
        } else {
            helperHolder.title.setText(currentMap.getName());
        }

        // set the size of the map
        helperHolder.subTitle.setText(StringUtils.convertBytesToStringRepresentation(currentMap.getSize() + currentMap.getTexturesBigFileSize()));

        // set price
        if (currentMap.getPrice() == null) {
            // When a map has no price, the buy label text is shown in its place.
            helperHolder.price.setText(activity.getResources().getString(R.string.buy_label));
        } else {
            helperHolder.price.setText(currentMap.getPrice());
        }
        // The branches below set up the action area for the current screen.
        // switchDownloadViewState runs after them (except for the by-region entry point) and
        // overrides the icon, arrow and row click settings by map state, so its settings are the
        // ones that remain.
        if ((activity instanceof DownloadActivity)
                && (((DownloadActivity) activity).getCurrentScreen() != 7)) {
            // for this entry point no operations are shown
            if (mapApp.getDownloadEntryPoint() == BaseActivity.DOWNLOAD_STATES_BY_REGION_POINT) {
                // From the by-region entry point the row shows only the arrow, and the state
                // switch at the end of this method is skipped.
                helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
                helperHolder.labeledContainer.setVisibility(View.GONE);
                helperHolder.smallArrow.setVisibility(View.VISIBLE);
            } else {
                if (currentMap.getCode().equals("US")) {
                    // The map with code "US" gets no action area, percentage, control icon or
                    // arrow here, but switchDownloadViewState can still show the control icon
                    // again for some states, such as 0 or 3.
                    helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
                    helperHolder.labeledContainer.setVisibility(View.GONE);
                    helperHolder.downloadPercentage.setVisibility(View.GONE);
                    helperHolder.controlIcon.setVisibility(View.GONE);
                    helperHolder.smallArrow.setVisibility(View.GONE);
                } else {
                    // items shown with a price get no download icon
                    if (!(((DownloadItem) filteredSourceList.get(position)).getType() == 5)) {
                        helperHolder.controlIcon.setVisibility(View.VISIBLE);
                        helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_download);
                    }
                    // The listener captures this binding's position and currentMap, so it has to
                    // be set again each time the row is bound.
                    helperHolder.labeledContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // clickedView and lastClickedItemPosition are stored for later use:
                            // setLastClickedItemPurchased reads the position when a purchase
                            // completes.
                            clickedView = v;
                            lastClickedItemPosition = position;
                            ((DownloadActivity) activity).allContainerPurchase = false;
                            // State 3 opens the deletion dialog without removing the row, and
                            // states 1, 2, 4, 6 and 7 open the download statuses screen. Any other
                            // state, such as 0 or 5, goes on to download or purchase.
                            if (currentMap.getState() == 3) {
                                createMapDeletionDialog(currentMap, false);
                            } else {
                                if ((currentMap.getState() == 2)
                                        || (currentMap.getState() == 6)
                                        || (currentMap.getState() == 1)
                                        || (currentMap.getState() == 7)
                                        || (currentMap.getState() == 4)) {
                                    BaseActivity.currentActivity.startActivity(new Intent(
                                            BaseActivity.currentActivity,
                                            DownloadStatusesActivity.class));
                                } else {
                                    // A download passes two checks: the application's online
                                    // status here, then internet availability inside
                                    // onClickItemForDownload. If the first fails, the offline
                                    // dialog is shown; if the second fails, the retry dialog is
                                    // shown.
                                    if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)) {
                                        onClickItemForDownload(v, position);
                                    } else {
                                        ((BaseActivity) activity).showOfflineModeDialog(false, false, false);
                                    }
                                }
                            }
                        }
                    });
                    helperHolder.smallArrow.setVisibility(View.GONE);
                }
            }
        } else {
            // Within DownloadActivity, only screen 7 reaches this branch, because every other
            // screen took the branch above. For other activities nothing is changed here.
            if ((activity instanceof DownloadActivity)
                    && ((((DownloadActivity) activity).getCurrentScreen() == 7)
                    || (((DownloadActivity) activity).getCurrentScreen() == 11))) {
                // currentResource is the same object as currentMap, so the size shown matches the
                // one set earlier.
                final DownloadResource currentResource = (DownloadResource) ((DownloadItem) filteredSourceList.get(position)).getObject();
                helperHolder.subTitle.setVisibility(View.VISIBLE);
                helperHolder.subTitle.setText(StringUtils.convertBytesToStringRepresentation(currentResource.getSize() + currentResource.getTexturesBigFileSize()));
                helperHolder.controlIcon.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setVisibility(View.VISIBLE);

                if (currentMap.getCode().equals("US")) {
                    helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
                    helperHolder.labeledContainer.setVisibility(View.GONE);
                } else {
                    helperHolder.rightContainerDownloadSeparator.setVisibility(View.VISIBLE);
                    helperHolder.labeledContainer.setVisibility(View.VISIBLE);
                    // Here the action area only deletes a map or opens the statuses screen; there
                    // is no download path. Deletion passes true, so the row is also removed from
                    // both adapter lists.
                    helperHolder.labeledContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (currentMap.getState() == 3) {
                                createMapDeletionDialog(currentMap, true);
                            } else {
                                if ((currentMap.getState() == 2)
                                        || (currentMap.getState() == 6)
                                        || (currentMap.getState() == 1)
                                        || (currentMap.getState() == 7)
                                        || (currentMap.getState() == 4)) {
                                    BaseActivity.currentActivity.startActivity(new Intent(
                                            BaseActivity.currentActivity,
                                            DownloadStatusesActivity.class));
                                }
                            }
                        }
                    });
                    // The delete icon set here can still be replaced by switchDownloadViewState
                    // according to the map state.
                    helperHolder.controlIcon.setImageResource(R.drawable.icon_delete_003);
                }
            }
        }
        if (mapApp.getDownloadEntryPoint() != BaseActivity.DOWNLOAD_STATES_BY_REGION_POINT) {
            switchDownloadViewState(currentMap);
        }
    }


    /**
     * Sets the image resource for the flag
     * 
     * @param currentMap
     *            the current map
     */
    private void setFlagImageResource(DownloadResource currentMap) {
        // A null map means a continent row, and the flag holder is hidden. A map with big id 0
        // gets the list background colour instead of an image, so a recycled row does not keep
        // another map's flag.
        if (currentMap == null) {
            helperHolder.flagHolder.setVisibility(View.GONE);
        } else {
            if (currentMap.getBigID() == 0) {
                helperHolder.flag.setImageResource(R.color.list_bg_color);
            } else {
                helperHolder.flag.setImageResource(currentMap.getBigID());
            }
        }
    }


    /**
     * Creates the map deletion dialog
     * 
     * @param selectedMap
     *            the selected map
     * @param isInstalledScreen
     *            is installed screen or not
     */
    private void createMapDeletionDialog(final DownloadResource selectedMap, final boolean isInstalledScreen) {
        final DialogView dialogView = new DialogView();
        final Resources resources = BaseActivity.currentActivity.getResources();
        dialogView.createDialog(BaseActivity.currentActivity, (byte) 6, resources.getString(R.string.delete_label) + " " + selectedMap.getName(), resources.getString(R.string.delete_map_label), new DialogHandler() {

            @Override
            public void handleDialog(byte type, byte action, int... data) {
                // Action 12 runs the deletion and action 11 dismisses the dialog; any other action
                // does nothing.
                if (action == 12) {
                    // The deletion holds the selectedResources lock, the same lock
                    // onClickItemForDownload takes, so queueing a map and deleting one do not
                    // interleave.
                    synchronized (DownloadActivity.selectedResources) {
                        // The resource is cleared before its state is written, so MapDAO stores
                        // the cleared state. The map is then dropped from the download queue.
                        selectedMap.clearResourceData(true);
                        if (mapDAO != null) {
                            mapDAO.updateMapState(selectedMap);
                            mapDAO.updateMapClearStatus(selectedMap.getCode(), false);
                        }
                        DownloadActivity.selectedResources.remove(selectedMap);

                        if (isInstalledScreen) {
                            deleteMapFromAdapter(selectedMap);
                        }

                        // The package is removed through the framework map object. If this throws
                        // with a cause whose text starts with the maps initialization exception's
                        // class name, the map data is initialized and the delete is tried once
                        // more, with no catch around the retry. Other runtime exceptions are only
                        // logged. If there is no framework object, initialization runs first.
                        if (mapApp.getFrameworkMapObject() != null) {
                            try {
                                mapApp.getFrameworkMapObject().deletePackage(selectedMap.getCode());
                            } catch (RuntimeException ex) {
                                Logging.writeLog("DownloadListAdapter", "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                                if (ex.getCause() != null && ex.getCause().toString() != null) {
                                    if (ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                        ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                        if (mapApp.getFrameworkMapObject() != null) {
                                            mapApp.getFrameworkMapObject().deletePackage(selectedMap.getCode());
                                        }
                                    }
                                }

                            }
                        } else {
                            ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                            if (mapApp.getFrameworkMapObject() != null) {
                                mapApp.getFrameworkMapObject().deletePackage(selectedMap.getCode());
                            }
                        }

                        // shows a short toast notifying that the map was
                        // deleted
                        Toast.makeText(
                                BaseActivity.currentActivity,
                                BaseActivity.currentActivity.getResources().getString(R.string.deleted_map_label)
                                        + " " + selectedMap.getName(), Toast.LENGTH_SHORT
                        ).show();

                        // On screen 7, the empty-list text follows sourceList, which no longer
                        // holds the deleted map when it was removed on the installed screen.
                        if ((activity instanceof DownloadActivity)
                                && ((((DownloadActivity) activity).getCurrentScreen() == 7))) {
                            if (sourceList.isEmpty()) {
                                ((DownloadActivity) activity).emptyListText.setVisibility(View.VISIBLE);
                            } else {
                                ((DownloadActivity) activity).emptyListText.setVisibility(View.GONE);
                            }
                        }
                        // This refresh also updates the no-results label; see
                        // notifyDataSetChanged.
                        notifyDataSetChanged();
                    }
                } else if (action == 11) {
                    dialogView.dismiss();
                }
            }
        }, null, null, true, resources.getString(R.string.cancel_label), resources.getString(R.string.delete_label));
    }


    /**
     * Switches the state of the download view
     * 
     * @param currentMap
     *            the current map
     */
    private void switchDownloadViewState(final DownloadResource currentMap) {

        // The arrow is hidden for every state first. Row clicks go to this adapter's onClick for
        // states 1, 2, 4, 6 and 7, and for state 3 outside screens 7 and 11. States 0 and 5 remove
        // the row listener, and any other value changes nothing further.
        final int key = currentMap.getState();
        helperHolder.smallArrow.setVisibility(View.GONE);
        switch (key) {
            // State 0 shows the download icon and hides the progress parts.
            case 0:
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.controlIcon.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_download);
                helperHolder.resultView.setOnClickListener(null);
                break;
            case 1:
            // States 1 and 6 share the queue icon, and the icon's tag records the id of the
            // drawable that was set.
            case 6:
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.controlIcon.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_queue);
                helperHolder.controlIcon.setTag(R.drawable.icons_mapdownload_queue);
                helperHolder.resultView.setClickable(true);
                helperHolder.resultView.setOnClickListener(this);
                break;
            case 2:
                // State 2 shows the current download's progress from DownloadActivity's static
                // fields. Size, time, speed and the progress bar appear only when the
                // connection-lost update flag is off and a size is known. For example, a
                // percentage of 42 shows "42%" and sets the bar to 42.
                helperHolder.progressBarInstalling.setVisibility(View.GONE);
                helperHolder.downloadPercentage.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setVisibility(View.GONE);
                helperHolder.downloadPercentage.setText(DownloadActivity.currentDownloadPercentageOfCurrentResource
                        + "%");
                if (!(DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost)
                        && (DownloadActivity.currentDownloadSizeOfCurrentResource != null)) {
                    helperHolder.downloadContainer.setVisibility(View.VISIBLE);
                    helperHolder.downloadItemSize.setText(String
                            .valueOf(DownloadActivity.currentDownloadSizeOfCurrentResource));
                    helperHolder.remainingDownloadTime.setText(String
                            .valueOf(DownloadActivity.currentDownloadTimeOfCurrentResource));
                    helperHolder.downloadSpeed.setText(String
                            .valueOf(DownloadActivity.currentDownloadSpeedOfCurrentResource));
                    helperHolder.progressBar.setVisibility(View.VISIBLE);
                    helperHolder.progressBar
                            .setProgress(DownloadActivity.currentDownloadPercentageOfCurrentResource);
                } else {
                    helperHolder.downloadContainer.setVisibility(View.GONE);
                }

                helperHolder.resultView.setClickable(true);
                helperHolder.resultView.setOnClickListener(this);
                break;
            case 3:
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.controlIcon.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setImageResource(R.drawable.icon_delete_003);
                helperHolder.controlIcon.setTag(R.drawable.icon_delete_003);
                // On screens 7 and 11 an installed map's row is not clickable; deletion goes
                // through the action area instead.
                if ((activity instanceof DownloadActivity)
                        && ((((DownloadActivity) activity).getCurrentScreen() == 7)
                        || (((DownloadActivity) activity).getCurrentScreen() == 11))) {
                    helperHolder.resultView.setClickable(false);
                    helperHolder.resultView.setOnClickListener(null);
                    helperHolder.smallArrow.setVisibility(View.GONE);
                } else {
                    helperHolder.resultView.setClickable(true);
                    helperHolder.resultView.setOnClickListener(this);
                }
                break;
            case 4:
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.controlIcon.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_queue);
                helperHolder.controlIcon.setTag(R.drawable.icons_mapdownload_queue);
                helperHolder.resultView.setClickable(true);
                helperHolder.resultView.setOnClickListener(this);
                break;
            case 5:
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.downloadContainer.setVisibility(View.GONE);
                // State 5 leaves the control icon as the earlier code set it.
                helperHolder.resultView.setClickable(false);
                helperHolder.resultView.setOnClickListener(null);
                break;
            case 7:
                // State 7 replaces the progress bar with the installing bar, shows the installing
                // text and blanks the size and speed fields.
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.progressBar.setVisibility(View.GONE);
                helperHolder.progressBarInstalling.setVisibility(View.VISIBLE);
                helperHolder.downloadContainer.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings_disabled);
                helperHolder.downloadPercentage.setVisibility(View.GONE);
                helperHolder.downloadItemSize.setText("");
                helperHolder.remainingDownloadTime.setText(R.string.installing_state);
                helperHolder.downloadSpeed.setText("");
                helperHolder.resultView.setClickable(true);
                helperHolder.resultView.setOnClickListener(this);
                break;

        }
    }


    /**
     * Deletes the map from the adapter lists
     * 
     * @param map
     *            the map to be deleted
     */
    private void deleteMapFromAdapter(DownloadResource map) {
        // Matches by map code, ignoring case, and removes only the first matching item; items
        // whose object is not a DownloadResource are skipped. Removal from sourceList works on the
        // same object, because both lists hold the same DownloadItem instances. If nothing
        // matches, both lists are left unchanged.
        Object mapToDelete = null;
        for (Object object : filteredSourceList) {
            if ((((DownloadItem) object).getObject() instanceof DownloadResource)
                    && ((DownloadResource) ((DownloadItem) object).getObject()).getCode().equalsIgnoreCase(map.getCode())) {
                mapToDelete = object;
                break;
            }
        }
        if (mapToDelete != null) {
            filteredSourceList.remove(mapToDelete);
            sourceList.remove(mapToDelete);
        }
    }


    /**
     * Called on click for a map that can be downloaded or purchased
     * 
     * @param v
     *            the clicked view
     * @param clickedItemPosition
     *            the clicked item position
     */
    public void onClickItemForDownload(final View v, final int clickedItemPosition) {
        // Item type 5 starts a purchase; any other type queues a download.
        final DownloadResource currentMap = (DownloadResource) ((DownloadItem) filteredSourceList.get(clickedItemPosition)).getObject();

        if (((DownloadItem) filteredSourceList.get(clickedItemPosition)).getType() == 5) {
            /** if the purchase button was clicked */
            ((DownloadActivity) activity).tempItemCode = "com.sko.shop.mappckg." + currentMap.getType()
                    + "_" + currentMap.getCode();

            // The product code is the prefix plus the map type and code; for example, type
            // "country" and code "FR" give "com.sko.shop.mappckg.country_FR". The two literal
            // comparisons fix which path runs: the first is false and the second true, so the
            // purchase is started through initiateItemPurchase.
            if ("google".equals("amazon")) {
                PurchasingManager.initiatePurchaseRequest(((DownloadActivity) activity).tempItemCode);
                notifyDataSetChanged();
            } else if ("google".equals("google")) {
                ((DownloadActivity) activity).initiateItemPurchase(true);
            }
        } else {
            // The queue is changed under the selectedResources lock. Nothing happens unless the
            // activity in front is a DownloadActivity. Without internet a retry dialog is shown. A
            // map that is not in state 0 is left as it is, so a second tap does not queue it
            // twice.
            synchronized (DownloadActivity.selectedResources) {
                if (BaseActivity.currentActivity instanceof DownloadActivity) {
                    if (NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
                        if (currentMap.getState() == 0) {
                            currentMap.setState((byte) 1);
                            // orderingIndex is post-incremented: if it is 4, this map gets order 4
                            // and the next queued map gets 5.
                            currentMap.setDownloadOrder(DownloadActivity.orderingIndex++);
                            if (mapDAO != null) {
                                mapDAO.updateMapState(currentMap);
                            }
                            DownloadActivity.selectedResources.add(currentMap);
                            Toast.makeText(BaseActivity.currentActivity,
                                    BaseActivity.currentActivity.getResources().getString(R.string.add_in_queue_label),
                                    Toast.LENGTH_SHORT).show();
                            ((DownloadActivity) activity).notifyThatAMapWasAddedToTheDownloadQueue();

                            // start the download thread if none is running
                            if ((DownloadActivity.downloadThread == null) && !(ResourcesDownloadThread.isPaused)) {
                                // A new download thread starts only when none exists and downloads
                                // are not paused; otherwise the map waits in selectedResources.
                                // The connection start time is set before the thread starts.
                                ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                                DownloadActivity.downloadThread = new ResourcesDownloadThread();
                                DownloadActivity.downloadThread.start();
                            }
                        }
                    } else {
                        ((DownloadActivity) BaseActivity.currentActivity).createRetryDownloadMapsDialog();
                    }
                }
            }
        }
    }


    /**
     * Sets the last clicked item as purchased
     */
    public void setLastClickedItemPurchased() {
        // Uses the position stored by the action-area listener, so the list must not have changed
        // between the click and this call. The cast happens before setType, so an item whose
        // object is not a DownloadResource ends in the catch with nothing changed.
        DownloadItem currentItem = (DownloadItem) filteredSourceList.get(lastClickedItemPosition);

        try {
            DownloadResource currentResource = (DownloadResource) currentItem.getObject();

            // Type 2 makes setCustomItemViews show the control icon instead of the price when the
            // list refreshes.
            currentItem.setType((byte) 2);
            currentResource.clearResourceData(false);
            mapDAO.updateMapState(currentResource);

            notifyDataSetChanged();
        } catch (ClassCastException e) {
            // the item is not a map
            return;
        }
    }


    /**
     * Override on click listener
     */
    @Override
    public void onClick(final View v) {
        // Forwards the row position, parsed from smallArrow's tag, to DownloadActivity or
        // GeneralListActivity. Any other activity gets only the base class handling.
        super.onClick(v);
        if (activity instanceof DownloadActivity) {
            ((DownloadActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag()
                    .toString()));
        } else if (activity instanceof GeneralListActivity) {
            ((GeneralListActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag()
                    .toString()));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        // After the base refresh, this updates whichever no-results label the current activity's
        // layout has.
        super.notifyDataSetChanged();
        final ListView listView = (ListView) BaseActivity.currentActivity.findViewById(R.id.list);
        final TextView emptyListMapsTextView = (TextView) BaseActivity.currentActivity.findViewById(R.id.empty_list_maps);
        if (listView != null && emptyListMapsTextView != null) {
            // The check is posted to the list's queue, so it runs later on the UI thread and reads
            // the rows visible at that time. The visible count is last minus first plus one: rows
            // 3 to 7 give 5, and a list with no rows gives 0. The label is hidden when some rows
            // are visible or the empty-maps text is showing, and shown otherwise.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    boolean canUpdateNoResultsTextView;
                    final TextView noResults = (TextView) BaseActivity.currentActivity.findViewById(R.id.no_results_downloads);
                    canUpdateNoResultsTextView = ((listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1) != 0 || (emptyListMapsTextView != null && emptyListMapsTextView.getVisibility() == View.VISIBLE))
                            && noResults != null;
                    if (canUpdateNoResultsTextView) {
                        noResults.setVisibility(View.GONE);
                    } else {
                        if (noResults != null) {
                            noResults.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            // Layouts without both views fall back to list_view and no_results, but only outside
            // DownloadActivity. There the label shows only when no rows are visible.
            final ListView listView2 = (ListView) BaseActivity.currentActivity
                    .findViewById(R.id.list_view);
            if (!(BaseActivity.currentActivity instanceof DownloadActivity)) {
                if (listView2 != null) {
                    listView2.post(new Runnable() {

                        @Override
                        public void run() {
                            final TextView noResults = (TextView) BaseActivity.currentActivity.findViewById(R.id.no_results);
                            if ((((listView2.getLastVisiblePosition() - listView2.getFirstVisiblePosition()) + 1) != 0)
                                    && (noResults != null)) {
                                noResults.setVisibility(View.GONE);
                            } else {
                                if (noResults != null) {
                                    noResults.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    });
                }
            }
        }
    }
}
