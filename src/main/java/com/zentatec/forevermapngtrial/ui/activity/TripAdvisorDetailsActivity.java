/*
 * Shows TripAdvisor details for one place taken from the application's stored search results.
 * onCreate looks up the place from the "placeId" extra, starts the loading animation and asks
 * SKTripAdvisorSearchManager for the details of the place's parent id. The answer arrives in
 * onReceivedSearchResults, which caches the values in fields, fills the screen through
 * populateScreen and starts DownloadImageTask for the photo. The flags detailsReceived,
 * noInformationShown and isImageLoaded record how far loading got, so onConfigurationChanged can
 * rebuild the layout in the same state, and onPause/onResume use them to cancel and later repeat
 * an unanswered search.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.tripadvisor.SKExtraTripAdvisorInfo;
import com.zentatec.ngx.search.tripadvisor.SKTripAdvisorSearchManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity will provide details about a tripadvisor poi
 */
public class TripAdvisorDetailsActivity extends BaseActivity implements SKSearchListener {

    /**
     * Created in onCreate with this activity as its listener, and replaced in onResume when a
     * search cancelled by onPause must be repeated.
     */
    private SKTripAdvisorSearchManager tripAdvisorSearchManager;

    private ImageView poiImage;

    private TextView poiName;

    private TextView poiStreetName;

    private TextView poiAddress;

    private TextView poiRank;

    private RatingBar poiRatingBar;

    private TextView poiReviews;

    /**
     * Filled from the TripAdvisor extra info; when it stays null or empty, the website button
     * opens the generic TripAdvisor home page instead.
     */
    private String poiURL;

    /**
     * Entry from mapApp's search results, chosen by the "placeId" extra; after a favorite toggle
     * it may be swapped for the custom poi drawn at the same coordinates.
     */
    private Place selectedPlace;

    /**
     * name, address, ranking, rating and reviewsCount cache the received details so populateScreen
     * can refill freshly inflated views after a configuration change without searching again.
     */
    private String name;

    private String address;

    private String ranking;

    private float rating;

    private String reviewsCount;

    /**
     * Set together with imageDrawable, either when the download finishes or when there is no image
     * URL; onConfigurationChanged restores the image only when both are set.
     */
    private boolean isImageLoaded;

    private Drawable imageDrawable;

    /**
     * Set only when the response carried non-null TripAdvisor extra info; with noInformationShown
     * still false as well, the screen is treated as still loading.
     */
    private boolean detailsReceived;

    private boolean noInformationShown;

    /**
     * Set by onPause only when a search was cancelled before any answer arrived; onResume clears
     * it and searches again.
     */
    private boolean searchCancelled;

    /**
     * A single instance is created in onCreate; an AsyncTask instance can be executed only once,
     * and goBackToList cancels it, after which onReceivedSearchResults skips execute.
     */
    private DownloadImageTask downloadImageTask;

    private ForeverMapApplication mapApp;

    private ImageView favIcon;


    /*
     * (non-Javadoc)
     *
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#
     * onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tripadvisor_details_activity);

        // if the activity must be closed
        if (mustCloseAllActivities) {
            // check also if the sd card dialog has been shown
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            // Registers with BaseActivity's list of open activities; onDestroy removes the entry
            // by class.
            BaseActivity.addActivity(this, TripAdvisorDetailsActivity.class);

            // obtain the main application object
            mapApp = (ForeverMapApplication) getApplicationContext();

            // obtain the data from the StartActivityForResult intent
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra gives 0, which selects the first stored search result; the cast
                // expects the stored results to be Place objects.
                int id = intent.getIntExtra("placeId", 0);
                selectedPlace = (Place) mapApp.getSearchResults().get(id);
            }
            // initialize views
            initializeViews();

            // creates the task for loading the image
            downloadImageTask = new DownloadImageTask();

            // set the back Button visible
            showBackButton(true);

            // show the loading layout
            startStopAnimation(R.id.tripadvisor_loading_data, true);

            // create the class that will handle the search
            tripAdvisorSearchManager = new SKTripAdvisorSearchManager(this);

            // getting details for the current poi selected
            tryToGetInfo();
        }
    }


    /**
     * The request is asynchronous and its answer comes back through onReceivedSearchResults.
     * Without internet, only the dialog is shown, and nothing in this method stops the loading
     * animation started by the caller.
     */
    public void tryToGetInfo() {
        if (NetworkUtils.isInternetAvailable(this)) {
            tripAdvisorSearchManager.getPoiDetails(selectedPlace.getParentId());
        } else {
            createNoInternetConnectionDialog(false, false);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {

        // call the super implementation
        super.onResume();

        // get the mustCloseAllActivities field saved in preferences
        mustCloseAllActivities = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getBooleanPreference("forcedExit");

        // if the value is true -> close all activities
        if (mustCloseAllActivities) {
            // check also if the sd card dialog has been shown
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }

        // Repeats only a search that onPause cancelled before it was answered; a new manager
        // replaces the cancelled one before asking again.
        if (!mustCloseAllActivities && searchCancelled) {
            searchCancelled = false;
            tripAdvisorSearchManager = new SKTripAdvisorSearchManager(this);
            tryToGetInfo();
        }

        startDownloadStatusesActivityWhenFromNotification();

    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        // remove this activity from the list of opened activities
        BaseActivity.removeActivity(TripAdvisorDetailsActivity.class);

        // call super
        super.onDestroy();
    }


    /**
     * Handles the configuration changes;
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // While closing, only the superclass handles the change and the layout is not rebuilt.
        if (!mustCloseAllActivities) {
            if (menuBarScrollView == null) {
                initializeMenuBar();
            }
            // The menu scroll position must be read before setContentView discards the old view
            // tree, so it can be restored afterwards.
            int menuBarLastPositionY = menuBarScrollView.getScrollY();
            super.onConfigurationChanged(newConfig);
            setContentView(R.layout.tripadvisor_details_activity);
            // setContentView inflates new views, so every view field must be looked up again; the
            // old references point at views that are no longer shown.
            initializeViews();
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);

            // set the back Button visible
            showBackButton(true);

            // Restores one of three states: details shown, no information available, or still
            // loading.
            if (detailsReceived) {
                startStopAnimation(R.id.tripadvisor_loading_data, false);
                findViewById(R.id.tripadvisor_content).setVisibility(View.VISIBLE);
                populateScreen();
                if (isImageLoaded && imageDrawable != null) {
                    poiImage.setImageDrawable(imageDrawable);
                    poiImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.tripadvisor_loading_image).setVisibility(View.GONE);
                } else {
                    poiImage.setVisibility(View.GONE);
                    findViewById(R.id.tripadvisor_loading_image).setVisibility(View.VISIBLE);
                }
            } else if (noInformationShown) {
                showNoInformationAvailable();
            } else {
                startStopAnimation(R.id.tripadvisor_loading_data, true);
            }
        } else {
            super.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Handles the click for the 4 items of the activity
     */
    public void handleItemsClick(View v) {

        switch (v.getId()) {
            case R.id.tripadvisor_website_button:
                Intent browserIntent;
                // A null or empty URL falls back to the TripAdvisor home page.
                if (poiURL != null && !poiURL.isEmpty()) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(poiURL));
                } else {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tripadvisor.com"));
                }
                startActivity(browserIntent);
                break;

            case R.id.tripadvisor_navigate_button:
                // Only status 3 goes straight to navigation; any other value is passed, with the
                // place, to createDownloadSoundFilesDialogOrStartDownloadStatusActivity.
                byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                if (soundFilesStatus == 3) {
                    ForeverMapApplication application = (ForeverMapApplication) getApplication();
                    // The place reaches the map through the application object and the static
                    // action constant; RESULT_OK then tells the caller before this activity
                    // finishes.
                    application.connectActivitiesToMap = new ArrayList<Place>();
                    application.connectActivitiesToMap.add(selectedPlace);
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    createDownloadSoundFilesDialogOrStartDownloadStatusActivity(selectedPlace, soundFilesStatus, false);
                }
                break;

            case R.id.tripadvisor_favorite_button:
                // A true result means the place was removed, so the plain icon is shown; otherwise
                // the yellow one, matching the icons chosen in initializeViews.
                boolean wasPlaceRemoved = addRemoveFavorites(selectedPlace);
                if (wasPlaceRemoved) {
                    favIcon.setImageResource(R.drawable.icon_searchcenter_favorite);
                } else {
                    favIcon.setImageResource(R.drawable.icon_yellow_favorite);
                }
                // After the toggle, later buttons act on the custom poi drawn at the same
                // coordinates, if the application returns one.
                Place customPoi = mapApp.getStrongestCustomPoiDrawnAt(selectedPlace.getLatitude(), selectedPlace.getLongitude());
                if (customPoi != null) {
                    selectedPlace = customPoi;
                }
                break;

            case R.id.tripadvisor_map_button:
                // Same hand-off as the navigate button, but with the map action;
                // MapWorkflowActivity is brought forward with REORDER_TO_FRONT, and this activity
                // is not finished here.
                mapApp.connectActivitiesToMap = new ArrayList<Place>();
                mapApp.connectActivitiesToMap.add(selectedPlace);
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_TRIP_ADVISOR_SEARCH_TO_MAP;
                Intent i = new Intent(this, MapWorkflowActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                setResult(RESULT_OK);
                break;
            default:
                break;
        }
    }


    @Override
    public void onReceivedSearchResults(final List<SKPlace> skPlaces) {

        // All view work is posted to the UI thread, because the thread that calls this listener is
        // not controlled here.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (skPlaces == null || skPlaces.isEmpty()) {
                    showNoInformationAvailable();
                } else {

                    // Only the first result is used; the rest of the list is ignored.
                    Place place = ForeverMapUtils.convertToPlace(skPlaces.get(0));
                    place.setIsPoi(true);
                    place.setDestinationIsPoint(true);
                    place.setTripAdvisorExtraInfo(skPlaces.get(0).getTripAdvisorExtraInfo());

                    // The converted place keeps the distance already shown for the list entry.
                    place.setDistance(selectedPlace.getDistance());


                    SKExtraTripAdvisorInfo extraTripAdvisorPlaceInfo = place.getTripAdvisorExtraInfo();


                    if (extraTripAdvisorPlaceInfo != null) {

                        // stop load animation
                        startStopAnimation(R.id.tripadvisor_loading_data, false);

                        // show content layout
                        findViewById(R.id.tripadvisor_content).setVisibility(View.VISIBLE);

                        // view details of the poi
                        poiURL = extraTripAdvisorPlaceInfo.getUrl();
                        name = place.getName();
                        address = extraTripAdvisorPlaceInfo.getOneLineAddress();
                        // Also stored on selectedPlace, so the map and navigation hand-offs carry
                        // the TripAdvisor address.
                        selectedPlace.setExternalAddress(address);
                        ranking = extraTripAdvisorPlaceInfo.getRanking();
                        rating = extraTripAdvisorPlaceInfo.getRating();
                        // For example, a review count of 42 gives "42 " followed by the localized
                        // traveler-reviews text.
                        reviewsCount = String.valueOf(extraTripAdvisorPlaceInfo.getReviewCount())
                                + " " + getResources().getString(R.string.tripadvisor_traveler_reviews);

                        populateScreen();


                        String imageUrl = extraTripAdvisorPlaceInfo.getImageUrl();
                        // With no image URL, the drawable already in the layout counts as the
                        // loaded image, so a configuration change restores it instead of showing
                        // the image spinner.
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            isImageLoaded = true;
                            imageDrawable = poiImage.getDrawable();
                            poiImage.setVisibility(View.VISIBLE);
                            findViewById(R.id.tripadvisor_loading_image).setVisibility(View.GONE);
                        } else {
                            startStopAnimation(R.id.tripadvisor_loading_image, true);
                            // Skips the download once goBackToList has cancelled the task.
                            if (!downloadImageTask.isCancelled()) {
                                downloadImageTask.execute(imageUrl);
                            }
                        }

                        // Set only after the screen is filled, so onConfigurationChanged
                        // repopulates only complete data.
                        detailsReceived = true;
                    } else {
                        showNoInformationAvailable();
                    }
                }
            }
        });
    }


    /**
     * Initializes the views of the activity
     */
    public void initializeViews() {

        // These lookups depend on setContentView having just set the details layout; both onCreate
        // and onConfigurationChanged call setContentView first.
        poiImage = (ImageView) findViewById(R.id.tripadvisor_result_image);
        poiName = (TextView) findViewById(R.id.tripadvisor_result_title);
        poiStreetName = (TextView) findViewById(R.id.tripadvisor_poi_street_name);
        poiAddress = (TextView) findViewById(R.id.tripadvisor_poi_location);
        poiRank = (TextView) findViewById(R.id.tripadvisor_item_rank);
        poiRatingBar = (RatingBar) findViewById(R.id.tripadvisor_item_rating_bar);
        poiReviews = (TextView) findViewById(R.id.tripadvisor_item_reviews);

        // set the favorite icon based on if the current poi is a favorite or not
        boolean isFavorite = mapApp.isFavorite(selectedPlace);
        favIcon = (ImageView) findViewById(R.id.favorite_image);
        if (isFavorite) {
            favIcon.setImageResource(R.drawable.icon_yellow_favorite);
        } else {
            favIcon.setImageResource(R.drawable.icon_searchcenter_favorite);
        }

    }


    /**
     * Called when there is no information available for the current poi
     */
    public void showNoInformationAvailable() {
        // The flag lets onConfigurationChanged show this screen again and keeps onPause from
        // marking the search for a retry.
        noInformationShown = true;
        startStopAnimation(R.id.tripadvisor_loading_data, false);
        findViewById(R.id.tripadvisor_content).setVisibility(View.GONE);
        findViewById(R.id.tripadvisor_no_information_available).setVisibility(View.VISIBLE);
    }


    /**
     * Method to fill in the details of the poi into the interface
     */
    public void populateScreen() {
        // A null or empty field leaves the view's layout text untouched.
        if (name != null && !name.isEmpty()) {
            poiName.setText(name);
        }
        if (address != null && !address.isEmpty()) {
            // Example: "12 Main St, Paris, France" sets the street "12 Main St" and the location
            // "Paris, France". For an address with no comma, indexOf gives -1, so the substring
            // starts at 0 and the whole address appears in both views.
            String[] splitAddress = address.split(",");
            if (splitAddress[0] != null && !splitAddress[0].isEmpty()) {
                poiStreetName.setText(splitAddress[0]);
                poiAddress.setText(address.substring(address.indexOf(",") + 1).trim());
            } else {
                poiAddress.setText(address);
            }
        }
        if (ranking != null && !ranking.isEmpty()) {

            // Coloring starts at the first occurrence of the fourth space-separated word and runs
            // to the end; a ranking of fewer than four words is left uncolored. Example: "#3 of
            // 120 restaurants in Paris" colors "restaurants in Paris".
            String[] splitRankString = ranking.split(" ");
            SpannableString finalString = new SpannableString(ranking);
            int startIndex = splitRankString.length > 3
                    ? ranking.substring(0, ranking.indexOf(splitRankString[3])).length() : ranking.length();
            finalString.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.black_white_buttons)),
                    startIndex, finalString.length(), 0);
            poiRank.setText(finalString, TextView.BufferType.SPANNABLE);
        } else {
            // The row is hidden only in this case; a configuration change inflates a fresh,
            // visible row before this method runs again.
            poiRank.setVisibility(View.GONE);
        }

        poiRatingBar.setRating(rating);
        poiReviews.setText(reviewsCount);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It closes the menu first, then the search dialog, and
        // leaves the screen only when neither is open.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
                // The scroll position is saved before the menu animates away.
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
            } else if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
                dismissSearchDialog();
            } else {
                // finish only schedules closing, so goBackToList still runs afterwards to cancel
                // the download and possibly reopen the list.
                finish();
                goBackToList();

            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#
     * backButtonHandler(android.view.View)
     */
    @Override
    public void backButtonHandler(View v) {
        finish();
        goBackToList();
    }


    /**
     * Cancels the image download with interruption, stops both spinners, and reopens
     * GeneralListActivity only when the launching intent set the "requestCode" boolean extra to
     * true.
     */
    private void goBackToList() {
        downloadImageTask.cancel(true);
        startStopAnimation(R.id.tripadvisor_loading_data, false);
        startStopAnimation(R.id.tripadvisor_loading_image, false);
        // show the activity list if the user clicked on the item in the activity
        // that lists all the results
        if (getIntent().getBooleanExtra("requestCode", false)) {
            Intent intent = new Intent(this, GeneralListActivity.class);
            intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
            startActivity(intent);
        }
    }


    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        public DownloadImageTask() {
        }


        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String url = urls[0];
            Bitmap bitmap = null;
            InputStream in = null;
            // Any failure while opening or decoding leaves the bitmap null; the stream is closed
            // in finally on every path where it was opened.
            try {
                in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread and is skipped for a cancelled task. It shows the image view
            // even if it was hidden, and a null bitmap gives a drawable that draws nothing.
            if (poiImage.getVisibility() == View.GONE) {
                poiImage.setVisibility(View.VISIBLE);
            }
            imageDrawable = new BitmapDrawable(result);
            isImageLoaded = true;
            startStopAnimation(R.id.tripadvisor_loading_image, false);
            poiImage.setImageDrawable(imageDrawable);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zentatec.forevermapngtrial.ui.activity.BaseActivity#
     * onPause()
     */
    @Override
    protected void onPause() {
        // Each pause cancels the pending search. searchCancelled becomes true only when no answer
        // has arrived yet, for example when the user leaves mid-load, but not after the
        // no-information screen.
        super.onPause();
        if (tripAdvisorSearchManager != null) {
            tripAdvisorSearchManager.cancelSearch();
            searchCancelled = !detailsReceived && !noInformationShown;
        }
    }
}
