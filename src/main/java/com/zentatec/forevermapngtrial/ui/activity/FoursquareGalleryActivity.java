/*
 * Shows Foursquare photos of one place in a gallery. onCreate looks up the Place from the
 * "placeId" intent extra, starts the loading animation and asks the search manager for the place's
 * details. The manager reports back through onReceivedSearchResults, which hands the first
 * result's image URLs to DownloadImageTask. That task fetches and decodes every image into
 * imagesList, the list ImageAdapter reads, and then either attaches the adapter or shows the
 * no-information message. onPause cancels a pending search, and onResume repeats it when no image
 * URLs had arrived yet.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.foursquare.SKExtraFoursquareInfo;
import com.zentatec.ngx.search.foursquare.SKFoursquareImage;
import com.zentatec.ngx.search.foursquare.SKFoursquareSearchManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Activity which displays photos of a place from Foursquare server
 *
 */
public class FoursquareGalleryActivity extends BaseActivity implements SKSearchListener {

    /**
     * Requested photo size, passed with the result id to getPoiDetails in tryToGetInfo.
     */
    private static final int IMAGE_WIDTH = 500;
    private static final int IMAGE_HEIGHT = 500;

    private Place selectedPlace;
    private DownloadImageTask downloadImageTask;
    /**
     * Filled only by onReceivedSearchResults; while it is still null, onPause treats the search as
     * unfinished and marks it to be repeated.
     */
    private SKFoursquareImage[] imagesURL;
    /**
     * Replaced in doInBackground on the worker thread; ImageAdapter reads it only after
     * onPostExecute has attached the adapter on the UI thread.
     */
    private ArrayList<Drawable> imagesList;
    private Gallery gallery;
    private SKFoursquareSearchManager foursquareSearchManager;
    private ForeverMapApplication mapApp;
    /**
     * Set by onPause when a search was cancelled before image URLs arrived; onResume clears it and
     * searches again.
     */
    private boolean searchCancelledOnPause;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When a forced close is pending, setup is skipped entirely: the activity either finishes
        // or shows the SD card dialog, and its fields stay unset.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            addActivity(this, FoursquareGalleryActivity.class);
            mapApp = (ForeverMapApplication) getApplicationContext();
            setContentView(R.layout.foursquare_gallery_activity);
            showBackButton(true);

            Intent intentReceived = getIntent();
            if (intentReceived != null) {
                // A missing extra yields id 0; the place must be resolved here because
                // tryToGetInfo reads its Foursquare result id.
                int selectedPlaceId = intentReceived.getIntExtra("placeId", 0);
                selectedPlace = mapApp.getPlaceForId(selectedPlaceId);
            }

            // One task instance per activity; both back paths cancel this instance, and the search
            // callback checks isCancelled before executing it.
            downloadImageTask = new DownloadImageTask();
            startStopAnimation(R.id.foursquare_gallery_loading_data, true);
            // The manager is given this activity as its listener, so results come back through
            // onReceivedSearchResults.
            foursquareSearchManager = new SKFoursquareSearchManager(this);
            tryToGetInfo();
            gallery = (Gallery) findViewById(R.id.gallery);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the "forcedExit" preference on every resume, so a forced exit requested while
        // this screen was paused closes it now.
        mustCloseAllActivities = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else if (searchCancelledOnPause && foursquareSearchManager != null) {
            searchCancelledOnPause = false;
            // Another screen may have taken the renderer's search listener meanwhile.
            foursquareSearchManager = new SKFoursquareSearchManager(this);
            tryToGetInfo();
        }

        startDownloadStatusesActivityWhenFromNotification();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (foursquareSearchManager != null) {
            foursquareSearchManager.cancelSearch();
            // If URLs were already received, the image download is independent of the search, so
            // there is nothing to redo on resume.
            if (imagesURL == null) {
                searchCancelledOnPause = true;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        removeActivity(FoursquareGalleryActivity.class);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling the AsyncTask means onPostExecute will not run for it, so no adapter is
        // attached after the screen closes.
        downloadImageTask.cancel(true);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes whatever is on top, in order: the open menu bar, then the search dialog, and
        // only then the activity. Other keys go to BaseActivity.
        boolean eventConsumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((menuBar != null) && (menuBar.getVisibility() == View.VISIBLE)) {
                // The menu's scroll position is saved before the menu is hidden.
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
            } else if ((searchDialog != null) && (searchDialog.getVisibility() == View.VISIBLE)) {
                dismissSearchDialog();
            } else {
                finish();
            }
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    /*
     * (non-Javadoc)
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#backButtonHandler(android.view.View)
     */
    @Override
    public void backButtonHandler(View view) {
        // Cancels the download before finishing, as onBackPressed does.
        downloadImageTask.cancel(true);
        finish();
    }

    /**
     * Displays images from Foursquare server .
     */
    public class ImageAdapter extends BaseAdapter {

        public int getCount() {
            // Safe to read only because the adapter is created after doInBackground has filled the
            // list.
            return imagesList.size();
        }

        public Object getItem(int position) {
            // Items are not exposed; getView looks the drawable up by position directly.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled view when the gallery supplies one; the item layout's root must be an
         * ImageView for both casts.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = null;
            if (convertView == null) {
                // if it's not recycled, inflate a new item view
                imageView = (ImageView) getLayoutInflater().inflate(R.layout.element_foursquare_gallery_item, parent, false);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageDrawable(imagesList.get(position));
            return imageView;
        }
    }

    /**
     * Download the images URL.
     *
     */
    private class DownloadImageTask extends AsyncTask<SKFoursquareImage, Void, Integer> {

        public DownloadImageTask() {
        }

        /**
         * Fetches and decodes the images one after another. The first image that fails to decode
         * ends the run with 0, so a partial gallery is never shown. For example, with 3 URLs where
         * the second cannot be decoded, the result is 0 and the list holds one drawable that is
         * never displayed. An IOException from fetch is only logged.
         */
        protected Integer doInBackground(SKFoursquareImage... imagesURL) {
            // A fresh list is built on every run.
            imagesList = new ArrayList<Drawable>();
            for (SKFoursquareImage imageFoursquareUrl : imagesURL) {
                InputStream stream = null;
                try {
                    stream = fetch(imageFoursquareUrl.getUrl());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Drawable drawable = Drawable.createFromStream(stream, "src");
                if (drawable == null) {
                    Log.w(getClass().getSimpleName(), "could not get thumbnail");
                    return 0;
                }
                imagesList.add(drawable);
            }
            return 1;
        }

        protected void onPostExecute(Integer result) {
            // Only a result of 1 stops the loading animation and shows the gallery; on 0 the
            // no-information message is shown.
            if (result == 1) {
                startStopAnimation(R.id.foursquare_gallery_loading_data, false);
                gallery.setVisibility(View.VISIBLE);
                gallery.setAdapter(new ImageAdapter());
            } else {
                showNoInformationAvailable();
            }
        }
    }

    /**
     * Called by the search manager with the detail results. The work is posted to the UI thread
     * because it changes the title and views and starts the AsyncTask. Only the first place is
     * used; an empty, null or info-less result shows the no-information message.
     */
    public void onReceivedSearchResults(final List<SKPlace> skPlaces) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (skPlaces != null && !skPlaces.isEmpty()) {
                    SKExtraFoursquareInfo foursquareInfo = skPlaces.get(0).getFoursquareExtraInfo();
                    setActivityTitle(skPlaces.get(0).getName());
                    if (foursquareInfo != null) {
                        imagesURL = foursquareInfo.getImages();
                        // Skipped if the user already cancelled the task through one of the back
                        // handlers.
                        if (!downloadImageTask.isCancelled()) {
                            downloadImageTask.execute(imagesURL);
                        }
                    } else {
                        showNoInformationAvailable();
                    }
                } else {
                    showNoInformationAvailable();
                }
            }
        });
    }

    /**
     * Download image using http
     */
    private InputStream fetch(String urlString) throws IOException {
        // A new client is created per image; the returned stream holds the buffered response body.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The whole response body is copied into memory before the connection manager shuts down
        // in finally, so the returned stream stays readable afterwards.
        try {
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Method for getting information(the photo URL) for the current place
     *
     */
    public void tryToGetInfo() {
        // Without connectivity, no request is sent and the no-internet dialog is shown instead.
        if (NetworkUtils.isInternetAvailable(this)) {
            // The place's Foursquare result id is sent as a string, together with the 500x500
            // image size.
            foursquareSearchManager.getPoiDetails(String.valueOf(selectedPlace.getFoursquareExtraInfo().getResultId()), IMAGE_WIDTH,
                    IMAGE_HEIGHT);
        } else {
            createNoInternetConnectionDialog(false, false);
        }
    }

    /**
     * Shows "no information available" message
     */
    public void showNoInformationAvailable() {
        // Stops the loading animation, hides the gallery and shows the no-information view in its
        // place.
        startStopAnimation(R.id.foursquare_gallery_loading_data, false);
        gallery.setVisibility(View.GONE);
        findViewById(R.id.foursquare_gallery_no_information_available).setVisibility(View.VISIBLE);
    }


}
