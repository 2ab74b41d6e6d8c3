/*
 * Binds DownloadResource entries to rows of a download status list, on top of GenericListAdapter
 * with item layout 4. setCustomItemViews draws a letter separator where the first character
 * changes, fills the icon and title by resource type, then sets sizes, progress and a state label
 * from the entry's state byte. It reads progress figures shared as static fields of
 * DownloadStatusesActivity. The hosting activity calls updateUIAccordingToCurrentResourceState to
 * refresh only the row kept in currentlyDownloading, and
 * updateResourceInfoWhenConnectionStateChanged to rebind the whole list after connectivity
 * changes.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.util.StringUtils;

import java.util.List;

/**
 * Adapter class to handle the download status list.
 */
public class DownloadStatusListAdapter extends GenericListAdapter {

    /**
     * The layout with the download resource
     */
    public static final int DOWNLOAD_STATUS_ITEM = 4;
    /**
     * Construct the text to be shown
     */
    private String QUEUED_STATE;
    /**
     * State labels are read once from string resources in the constructor and reused for every row
     * and for later updates.
     */
    private String PAUSED_STATE;
    private String WAITING_FOR_CONNECTION_STATE;
    private String ZIPPED_STATE;
    private String INSTALLED_STATE;


    /**
     * Starts true and changes only through updateResourceInfoWhenConnectionStateChanged; when
     * false, the downloading row shows the waiting-for-connection label instead of speed and time.
     */
    private boolean connected = true;

    /**
     * Construct the adapter associated with the current activity and with the
     * given list
     *
     * @param activity
     *         the current activity
     * @param sourceList
     *         the data source
     */
    public DownloadStatusListAdapter(Activity activity, List<?> sourceList) {

        // The superclass constructor runs first, and the state strings below are read from res
        // only after it returns.
        super(activity, DOWNLOAD_STATUS_ITEM);
        // The caller's list is kept as the same object, not a copy, so removals in the click
        // handler and in deleteMap also change the caller's list.
        filteredSourceList = sourceList;
        QUEUED_STATE = res.getString(R.string.queued_state);
        PAUSED_STATE = res.getString(R.string.paused_state);
        WAITING_FOR_CONNECTION_STATE = res.getString(R.string.waiting_for_connection);
        ZIPPED_STATE = res.getString(R.string.zipped_state);
        INSTALLED_STATE = res.getString(R.string.install_state);
    }

    /**
     * Delegates unchanged to the superclass.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }


    @Override
    protected void setCustomItemViews(final int position, View resultView) {

        // helperHolder is a shared field reassigned for each bound row, so code that reads it
        // later, including the click listener, sees the holder of whichever row was bound last.
        helperHolder = getGenericViewHolder(resultView);
        // the resource at this position
        final DownloadResource entry = (DownloadResource) getItem(position);

        // A separator is drawn for the first row, or when sameFirstChar reports that this entry
        // and the previous one differ; position 0 is tested first so get(position - 1) never reads
        // index -1.
        if (position == 0 || !entry.sameFirstChar((DownloadResource) filteredSourceList.get(position - 1)))
        // set the separator title
        {
            if (helperHolder.inflated == null) {
                // The stub is inflated only the first time a view needs a separator; after that
                // the inflated layout is shown or hidden, because a recycled view may already hold
                // one.
                helperHolder.inflated = (RelativeLayout) helperHolder.stubSeparator.inflate();

            } else {
                helperHolder.inflated.setVisibility(View.VISIBLE);
            }
            // Maps take the letter from their name and all other types from their language name;
            // an empty name would make charAt(0) throw.
            char firstChar;
            // if the current entry is a map
            if (entry.getResourceType() == DownloadResource.MAP_RESOURCE) {
                // get the name of the current map descriptor
                // and take the first character
                firstChar = entry.getName().charAt(0);
            } else {
                firstChar = entry.getLanguageName().charAt(0);
            }
            // set the separator text
            ((TextView) helperHolder.inflated.findViewById(R.id.separator_text)).setText("" + Character.toUpperCase(firstChar));
        } else {
            // Hides a separator left on a recycled view by an earlier row.
            if (helperHolder.inflated != null) {
                helperHolder.inflated.setVisibility(View.GONE);
            }
        }
        // 0: map resource, 1: voice resource
        if (entry.getResourceType() == DownloadResource.MAP_RESOURCE) {
            // Only map and sound file types set the icon and title; any other type keeps what the
            // recycled view showed before.
            helperHolder.flag.setImageResource(entry.getBigID());
            helperHolder.title.setText(entry.getName());
        } else if (entry.getResourceType() == DownloadResource.SOUND_FILE_RESOURCE) {
            helperHolder.flag.setImageResource(R.drawable.icon_soundfiles);
            helperHolder.title.setText(entry.getLanguageName());
        }
        // Visibility is restored on every bind because the installing state hides the subtitle and
        // the view may be reused for another entry.
        helperHolder.subTitle.setVisibility(View.VISIBLE);
        helperHolder.title.setTag(position);
        helperHolder.rightContainerDownloadSeparator.setVisibility(View.VISIBLE);

        // State codes used here are 1, 2, 3, 4, 6 and 7; any other value, such as 5, skips all
        // state-specific setup and leaves the recycled row's previous texts and visibilities.
        switch (entry.getState()) {
            case 1:
                // queued
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings);
                // The size shown is the main size plus the textures file size, converted to text
                // by StringUtils.
                helperHolder.subTitle.setText(StringUtils.convertBytesToStringRepresentation(
                        entry.getSize() + entry.getTexturesBigFileSize()));
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.progressSize.setText(QUEUED_STATE);
                break;
            case 2:
                // this is the current downloading resource
                currentlyDownloading = resultView;
                // The view of the downloading entry is kept so
                // updateUIAccordingToCurrentResourceState can change it later without rebinding
                // the list.
                helperHolder.progressBarInstalling.setVisibility(View.GONE);
                   helperHolder.progressBar.setVisibility(View.VISIBLE);
                helperHolder.downloadSpeed.setVisibility(View.VISIBLE);
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings);
                // only if connected to internet
                // not waiting for internet connection
                if (!DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost && connected) {
                    helperHolder.downloadSpeed.setVisibility(View.VISIBLE);
                    helperHolder.remainingDownloadTime.setVisibility(View.VISIBLE);
                    helperHolder.downloadItemSize.setVisibility(View.VISIBLE);
                    // downloadValues is used here as [0] downloaded bytes, [1] percent, [2] bytes
                    // per second and [3] the remaining-time value; the size line reads
                    // downloaded/total, with total being size plus textures size of
                    // currentDownloadingResource.
                    helperHolder.downloadItemSize.setText(new StringBuilder(StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.downloadValues[0])).append("/")
                            .append(StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.currentDownloadingResource.getSize()
                                            + DownloadStatusesActivity.currentDownloadingResource.getTexturesBigFileSize())
                            ));
                    helperHolder.downloadSpeed.setText(new StringBuilder(StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.downloadValues[2])).append("/s"));
                    helperHolder.remainingDownloadTime.setText(StringUtils.getElapsedTimeHoursMinutesSecondsString(DownloadStatusesActivity.downloadValues[3]));
                    helperHolder.subTitle.setText("");
                    helperHolder.progressSize.setText("");
                    helperHolder.progressBar.setProgress((int) DownloadStatusesActivity.downloadValues[1]);
                    helperHolder.downloadContainer.setVisibility(View.VISIBLE);
                } else {
                    // Waiting or disconnected: the subtitle shows only the percent cast to int,
                    // e.g. 42 becomes "42%", and the speed and time container is hidden.
                    int progressInValue = (int) DownloadStatusesActivity.downloadValues[1];
                    helperHolder.subTitle.setText(String.valueOf(progressInValue + "%"));
                    helperHolder.progressSize.setText(WAITING_FOR_CONNECTION_STATE);
                    helperHolder.downloadContainer.setVisibility(View.GONE);
                }
                break;
            case 3:
                // installed
                helperHolder.controlIcon.setImageResource(R.drawable.icon_delete);
                helperHolder.subTitle.setText(StringUtils.convertBytesToStringRepresentation(entry.getSize() + entry.getTexturesBigFileSize()));
                helperHolder.progressSize.setText(INSTALLED_STATE);
                helperHolder.downloadContainer.setVisibility(View.GONE);
                break;
            case 4:
                // paused; this is the current downloading item
                currentlyDownloading = resultView;
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings);
                //set the recently downloaded percent
                if (DownloadStatusesActivity.downloadValues[0] == 0 && DownloadStatusesActivity.downloadValues[1] == 0 && DownloadStatusesActivity.downloadValues[2] == 0) {
                    DownloadStatusesActivity.calculateDownloadValues(false, false);
                }
                // The same percent fills both the subtitle text and the hidden progress bar.
                int progressInValue = (int) DownloadStatusesActivity.downloadValues[1];
                helperHolder.subTitle.setText(String.valueOf(progressInValue + "%"));
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.progressBar.setProgress((int) DownloadStatusesActivity.downloadValues[1]);
                helperHolder.progressSize.setText(PAUSED_STATE);
                break;
            case 6:
                // zipped, waiting to be unzipped
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings);
                // the size is hidden only on small or normal screens in portrait
                if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        != Configuration.SCREENLAYOUT_SIZE_SMALL)
                        && (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        != Configuration.SCREENLAYOUT_SIZE_NORMAL
                        || BaseActivity.currentActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    // Because && binds tighter than ||, the unzipped size is hidden only on small
                    // or normal screens in portrait; e.g. a normal screen in landscape or a large
                    // screen in portrait shows it.
                    helperHolder.subTitle.setText(StringUtils.convertBytesToStringRepresentation(entry.getUnzippedSize()));
                } else {
                    helperHolder.subTitle.setText("");
                }
                helperHolder.downloadContainer.setVisibility(View.GONE);
                helperHolder.progressSize.setText(ZIPPED_STATE);
                break;
            case 7:
                // installing
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings_disabled);
                // The control icon is shown disabled and stops taking clicks while installing.
                helperHolder.controlIcon.setClickable(false);
                helperHolder.downloadItemSize.setVisibility(View.GONE);
                // The remaining-time view is reused for the installing text, shown next to the
                // installing progress bar instead of the normal one.
                helperHolder.remainingDownloadTime.setText(R.string.installing_state);
                helperHolder.downloadContainer.setVisibility(View.VISIBLE);
                helperHolder.progressBar.setVisibility(View.GONE);
                helperHolder.progressBarInstalling.setVisibility(View.VISIBLE);
                helperHolder.downloadSpeed.setVisibility(View.GONE);
                helperHolder.subTitle.setVisibility(View.GONE);
                helperHolder.progressSize.setText("");
                break;
            default:
                break;
        }
        // add click listener for the label
        helperHolder.labeledContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGenericViewHolder(view);
                // position is the one captured at bind time, and the list can shrink before the
                // click arrives, so the index is checked before get.
                if (filteredSourceList.size() > position) {
                    DownloadResource resource = (DownloadResource) filteredSourceList.get(position);
                    // nothing to do while the resource is zipped or being installed
                    if (resource.getState() == 6 || resource.getState() == 7) {
                        return;
                    }
                    ((DownloadStatusesActivity) activity).lastClickedResource = resource;
                    ((DownloadStatusesActivity) activity).setResourceCancelDialogState(resource.getState());
                    // The dialog state and the last clicked resource are stored before acting, for
                    // every state except 6 and 7.
                    switch (resource.getState()) {
                        case 2:
                            // pause the download
                            ResourcesDownloadThread.isPaused = true;
                            // Setting the static pause flag and state 4 makes the next bind draw
                            // this row through the paused branch.
                            resource.setState((byte) 4);
                            DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                            // Refreshes the shared download values after the pause so the paused
                            // row shows current figures.
                            StringUtils.updateDownloadResourceValues();
                            // change the state of the element
                            helperHolder.subTitle.setText(PAUSED_STATE);
                            break;
                        case 4:
                            // A paused entry only clears the connection flag here; nothing else
                            // changes before the list is refreshed.
                            DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
                            break;
                        case 3:
                            // remove the installed resource from the list
                            filteredSourceList.remove(position);
                            ((DownloadStatusesActivity) activity).deleteResourceFromCurrentList(resource);
                            // An installed entry is removed from this adapter's list and then from
                            // the activity's list, which shifts every later position down by one.
                            break;
                    }
                    // refresh the list
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Method that updates UI according to the state of the currently downloading resource
     *
     * @param state
     *         the state which the resource has
     * @param waitingForConnection
     *         whether the download waits for an internet connection
     */
    public void updateUIAccordingToCurrentResourceState(int state, boolean waitingForConnection) {
        // only if a resource is currently shown as downloading
        if (currentlyDownloading != null) {
            // Works on the stored view, which is the row last bound in state 2 or 4, not
            // necessarily the current position of the resource.
            helperHolder = getGenericViewHolder(currentlyDownloading);
            // Only state 4 changes anything; any other state leaves the row as it is.
            if (state == 4) {
                helperHolder.controlIcon.setImageResource(R.drawable.icons_mapdownload_settings);
                if (!waitingForConnection) {
                    // While waiting for a connection, the subtitle is left alone so the waiting
                    // text set during binding stays.
                    helperHolder.subTitle.setText(PAUSED_STATE);
                }
                String downloadedSize = StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.downloadValues[0]);
                String downloadMaxSize = StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.currentDownloadingResource.getSize()
                        + DownloadStatusesActivity.currentDownloadingResource.getTexturesBigFileSize());

                // the sizes are hidden only on small or normal screens in portrait
                if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        != Configuration.SCREENLAYOUT_SIZE_SMALL)
                        && (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        != Configuration.SCREENLAYOUT_SIZE_NORMAL
                        || BaseActivity.currentActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    // Spaces are stripped from both sizes, so the label reads downloaded/total
                    // followed by the percent in parentheses.
                    helperHolder.progressSize.setText(new StringBuilder(downloadedSize.replace(" ", "")).append("/")
                            .append(downloadMaxSize.replace(" ", "")).append(" ")
                            .append("(").append(DownloadStatusesActivity.downloadValues[1]).append("%)"));
                } else {
                    // On small or normal portrait screens only the parenthesised percent is shown.
                    helperHolder.progressSize.setText(new StringBuilder("(")
                            .append(DownloadStatusesActivity.downloadValues[1]).append("%)"));
                }
                // The container and progress bar are shown with the same percent used in the
                // label.
                helperHolder.downloadContainer.setVisibility(View.VISIBLE);
                helperHolder.progressBar.setProgress((int) DownloadStatusesActivity.downloadValues[1]);
            }
        }
    }

    /**
     * Updates the list when the internet connectivity changes
     *
     * @param connected
     *         whether the internet connection is available
     */
    public void updateResourceInfoWhenConnectionStateChanged(boolean connected) {
        // The flag is stored before rebinding so the downloading row picks its connected or
        // waiting branch from the new value.
        this.connected = connected;
        notifyDataSetChanged();
    }

    /**
     * Delete the map from the local collection
     * @param resource
     *         the resource to remove
     */
    public void deleteMap(DownloadResource resource) {
        // List.remove(Object) removes the first element that equals the resource; if there is none
        // the list is unchanged but the list is still refreshed.
        filteredSourceList.remove(resource);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // After the superclass handling, the row index is parsed from the small arrow's tag of the
        // last bound holder and passed to the activity only when it is a GeneralListActivity; a
        // tag that is not a whole number makes Integer.parseInt throw.
        super.onClick(v);
        if (activity instanceof GeneralListActivity) {
            ((GeneralListActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag().toString()));

        }
    }
}
