/*
 * Fills list rows with online search results, which are Place objects carrying TripAdvisor or
 * Foursquare extra info, and handles taps on them. After super.getView has prepared helperHolder,
 * getView fills the row for the current item kind and tags the title view with the row position;
 * onClick later reads that tag back to pick the Place. Images load through a Volley ImageLoader on
 * a static queue shared by all instances. Each image view's tag holds its pending request, so the
 * request can be cancelled when the view is rebound. A tap either opens a details screen or
 * returns the chosen place to the caller with result code 2, depending on request code, item kind
 * and the static activity stack in BaseActivity.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.FoursquareDetailsActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.activity.NavigateActivity;
import com.zentatec.forevermapngtrial.ui.activity.OnboardAddressSearchActivity;
import com.zentatec.forevermapngtrial.ui.activity.TripAdvisorDetailsActivity;
import com.zentatec.forevermapngtrial.util.BitmapLruCache;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.search.foursquare.SKExtraFoursquareInfo;
import com.zentatec.ngx.search.tripadvisor.SKExtraTripAdvisorInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Adapter for the GeneralListView when results from an online search are required
 */
public class OnlineSearchListAdapter extends GenericListAdapter {

    /**
     * Item kinds matched against currentItemIndicator; the plain kinds open a details screen on
     * tap, while the SELECT_POSITION kinds hand the chosen place back for navigation.
     */
    public static final int TRIP_ADVISOR_ITEM = 14;

    public static final int FOURSQUARE_ITEM = 15;

    public static final int TRIP_ADVISOR_SELECT_POSITION_ITEM = 16;

    public static final int FOURSQUARE_SELECT_POSITION_ITEM = 17;

    /**
     * Comparator codes; the TripAdvisor pair and the Foursquare pair give 0 and 1 to distance and
     * popularity in opposite order, so a code only has meaning together with its provider.
     */
    public static final byte TRIPADVISOR_DISTANCE_COMPARATOR = 0;

    public static final byte TRIPADVISOR_POPULARITY_COMPARATOR = 1;

    public static final byte FOURSQUARE_POPULARITY_COMPARATOR = 0;

    public static final byte FOURSQUARE_DISTANCE_COMPARATOR = 1;

    /**
     * Loader for row images, backed by the shared queue and by a bitmap cache owned by this
     * instance.
     */
    private ImageLoader imageLoader;

    /**
     * Reference point for the compass label of every row; it must be non-null before any row is
     * bound, because both fill methods read its coordinates.
     */
    private Place centerPlace;

    private RequestQueue queue;

    /**
     * Static, so it outlives adapter instances and is created at most once per process.
     */
    private static RequestQueue sharedQueue;

    /**
     * Constructor
     *
     * @param activity
     * @param whatKind
     * @param sourceList
     * @param centerPlace the place from which directions are computed
     */
    public OnlineSearchListAdapter(Activity activity, int whatKind, List<?> sourceList, Place centerPlace) {
        super(activity, whatKind);
        this.sourceList = sourceList;
        this.centerPlace = centerPlace;
        // All adapter instances share one Volley queue. Each ImageLoader caches decoded
        // bitmaps in an LRU cache of the default size.
        if (sharedQueue == null) {
            // Built from the application context so that the static queue keeps no reference to
            // the activity that created the first adapter.
            sharedQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        queue = sharedQueue;
        imageLoader = new ImageLoader(queue, new BitmapLruCache(BitmapLruCache.getDefaultLruCacheSize()));

    }


    /**
     * Binds one row: the base class fills helperHolder, this adapter is set as the click listener,
     * and the provider-specific fields are then written for currentItemIndicator.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View resultView = super.getView(position, convertView, parent);
        if (helperHolder.container != null){
            helperHolder.container.setOnClickListener(this);
        }
        switch (currentItemIndicator) {
            case TRIP_ADVISOR_ITEM:
            case TRIP_ADVISOR_SELECT_POSITION_ITEM:
                getTripAdvisorPlaceItemView(position);
                // The row position is stored on the title view; onClick and the navigation helpers
                // parse it back with Integer.valueOf(getTag().toString()) to index sourceList.
                helperHolder.placeTitle.setTag(position);
                break;
            case FOURSQUARE_ITEM:
            case FOURSQUARE_SELECT_POSITION_ITEM:
                getFoursquarePlaceItemView(position);
                helperHolder.foursquarePlaceTitle.setTag(position);
                break;
        }

        return resultView;
    }

    /**
     * overridden method. Nothing to customize here; the item views are filled in getView.
     *
     * @param position
     * @param resultView
     */
    @Override
    protected void setCustomItemViews(int position, View resultView) {
    }

    /**
     * gets the holder that links the graphical element with their reference
     *
     * @param resultView the graphical element from which the holder gets their reference
     * @return the holder of graphical elements
     */
    @Override
    protected GenericViewHolder getGenericViewHolder(View resultView) {
        // Returns the holder cached in the view's tag, or builds one whose fields are looked up
        // for the current item kind. A reused view keeps the holder from its creation, so it only
        // has the fields of that provider's layout.
        GenericViewHolder result;
        if (resultView.getTag() != null) {
            result = (GenericViewHolder) resultView.getTag();
        } else {
            result = new GenericViewHolder();
            resultView.setTag(result);
            result.resultView = resultView;
            // Any other indicator value leaves every provider field of the new holder null.
            switch (currentItemIndicator) {
                case TRIP_ADVISOR_ITEM:
                case TRIP_ADVISOR_SELECT_POSITION_ITEM:
                    result.container = (RelativeLayout) resultView.findViewById(R.id.tripadvisor_item_container);
                    result.placeImage = (ImageView) resultView.findViewById(R.id.place_image);
                    result.placeTitle = (TextView) resultView.findViewById(R.id.place_title);
                    result.placeRank = (TextView) resultView.findViewById(R.id.place_rank_textview);
                    result.placeType = (TextView) resultView.findViewById(R.id.place_type);
                    result.ratingBar = (RatingBar) resultView.findViewById(R.id.tripadvisor_rating_bar);
                    result.ratingTextView = (TextView) resultView.findViewById(R.id.rating_textview);
                    result.priceTextView = (TextView) resultView.findViewById(R.id.price_textview);
                    result.perNightTextView = (TextView) resultView.findViewById(R.id.per_night_textview);
                    result.onlineSearchResultDistance = (TextView) resultView.findViewById(R.id.tripadvisor_distance_textview);
                    break;
                case FOURSQUARE_ITEM:
                case FOURSQUARE_SELECT_POSITION_ITEM:
                    result.container = (RelativeLayout) resultView.findViewById(R.id.foursquare_item_container);
                    result.foursquareImage = (ImageView) resultView.findViewById(R.id.foursquare_item_image);
                    result.foursquarePlaceTitle = (TextView) resultView.findViewById(R.id.foursquare_place_title);
                    result.foursquareItemDistance = (TextView) resultView.findViewById(R.id.foursquare_distance_textview);
                    result.foursquareRating = (TextView) resultView.findViewById(R.id.foursquare_rating_textview);
                    result.foursquareCheckins = (TextView) resultView.findViewById(R.id.foursquare_checkins);
                    result.foursquareTips = (TextView) resultView.findViewById(R.id.foursquare_tips);
                    result.foursquareTag = (TextView) resultView.findViewById(R.id.foursquare_tag);
                    break;
            }
        }
        return result;
    }

    /**
     * Fills the views of a Foursquare result item
     */
    private void getFoursquarePlaceItemView(int position) {


        // Reads the Foursquare extras of the Place at this position; name, distance and direction
        // are written before the null check, so they show even without extras.
        SKExtraFoursquareInfo extraFoursquareInfo = ((Place) sourceList.get(position)).getFoursquareExtraInfo();
        helperHolder.foursquarePlaceTitle.setText(((Place) sourceList.get(position)).getName());
        helperHolder.foursquareItemDistance.setText(ComputingDistance.convertAndformatDistance(((Place) sourceList.get(position)).getDistance(), activity));

        // Coordinates are ordered longitude first and latitude second, which is the order getAngle
        // expects.
        double[] centerPlaceCoordinates = {centerPlace.getLongitude(), centerPlace.getLatitude()};
        double[] targetPlaceCoordinates = {((Place) sourceList.get(position)).getLongitude(), ((Place) sourceList.get(position)).getLatitude()};
        String direction = getDirection(centerPlaceCoordinates,targetPlaceCoordinates);
        // Replaces the text set two lines above with the formatted distance, a space and the
        // compass label from getDirection.
        helperHolder.foursquareItemDistance.setText(ComputingDistance.convertAndformatDistance(((Place) sourceList.get(position)).getDistance(), activity) + " " + direction);


        if (extraFoursquareInfo != null) {
            // Only the first image is used, and only when its URL is non-null and non-empty;
            // otherwise the placeholder is shown.
            if (extraFoursquareInfo.getImages() != null && extraFoursquareInfo.getImages().length > 0 && extraFoursquareInfo.getImages()[0] != null && extraFoursquareInfo.getImages()[0].getUrl() != null && !extraFoursquareInfo.getImages()[0].getUrl().equals("")) {
                String imageUrl = extraFoursquareInfo.getImages()[0].getUrl();

                // Cancels the request left on this view from an earlier binding before the
                // placeholder is set, so a late response for another row cannot replace it.
                cancelPendingImage(helperHolder.foursquareImage);
                helperHolder.foursquareImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tripadvisor_placeholder));
                // The ImageContainer returned by ImageLoader.get is kept in the tag so that
                // cancelPendingImage can cancel it on the next binding.
                helperHolder.foursquareImage.setTag(imageLoader.get(imageUrl, ImageLoader.getImageListener(helperHolder.foursquareImage, R.drawable.tripadvisor_placeholder, R.drawable.tripadvisor_placeholder)));
            }else{
                cancelPendingImage(helperHolder.foursquareImage);
                helperHolder.foursquareImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tripadvisor_placeholder));
            }
            // Float.toString prints at least one decimal, so a rating of 9 shows as "9.0".
            helperHolder.foursquareRating.setText(Float.valueOf(extraFoursquareInfo.getRating()).toString());
            helperHolder.foursquareCheckins.setText(getProperCheckinsString(extraFoursquareInfo.getCheckinCount()));
            helperHolder.foursquareTips.setText(Integer.valueOf(extraFoursquareInfo.getTipCount()).toString());
            // Only the first tag is shown; the view is hidden when the tag array is null or empty.
            if (extraFoursquareInfo.getTags() != null && extraFoursquareInfo.getTags().length > 0) {
                helperHolder.foursquareTag.setVisibility(View.VISIBLE);
                helperHolder.foursquareTag.setText(extraFoursquareInfo.getTags()[0]);
            } else {
                helperHolder.foursquareTag.setVisibility(View.GONE);
            }
        }else {
            // Without Foursquare extras only the image is reset to the placeholder.
            cancelPendingImage(helperHolder.foursquareImage);
            helperHolder.foursquareImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tripadvisor_placeholder));
        }


    }

    /**
     * Fills the views of a TripAdvisor result item
     */
    private void getTripAdvisorPlaceItemView(int position) {
        // Fills a TripAdvisor row; rating, rank, price and image come from the extras and are set
        // only when the extras exist.
        SKExtraTripAdvisorInfo extraTripAdvisorInfo = ((Place) sourceList.get(position)).getTripAdvisorExtraInfo();

        if (extraTripAdvisorInfo != null) {

            helperHolder.ratingBar.setRating(extraTripAdvisorInfo.getRating());

            // Highlights the ranking text and writes it to placeRank; a null ranking clears the
            // view.
            processRankString(((Place) sourceList.get(position)).getTripAdvisorExtraInfo().getRanking());

            helperHolder.ratingTextView.setText(Float.valueOf(extraTripAdvisorInfo.getRating()).toString());
            helperHolder.priceTextView.setText(extraTripAdvisorInfo.getPrice());

            // An image is requested only for a non-empty URL; in both branches any earlier request
            // on this view is cancelled and the placeholder is shown first.
            if (extraTripAdvisorInfo.getImageUrl() != null && !extraTripAdvisorInfo.getImageUrl().equals("")) {
                cancelPendingImage(helperHolder.placeImage);
                helperHolder.placeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tripadvisor_placeholder));
                helperHolder.placeImage.setTag(imageLoader.get(extraTripAdvisorInfo.getImageUrl(), ImageLoader.getImageListener(helperHolder.placeImage, R.drawable.tripadvisor_placeholder, R.drawable.tripadvisor_placeholder)));

            }else{
                cancelPendingImage(helperHolder.placeImage);
                helperHolder.placeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.tripadvisor_placeholder));
            }
        }

        // Distance, compass label and title are written whether or not TripAdvisor extras exist.
        double[] centerPlaceCoordinates = {centerPlace.getLongitude(), centerPlace.getLatitude()};
        double[] targetPlaceCoordinates = {((Place) sourceList.get(position)).getLongitude(), ((Place) sourceList.get(position)).getLatitude()};
        String direction = getDirection(centerPlaceCoordinates,targetPlaceCoordinates);
        helperHolder.onlineSearchResultDistance.setText(ComputingDistance.convertAndformatDistance(((Place) sourceList.get(position)).getDistance(), activity) + " " + direction);
        helperHolder.placeTitle.setText(((Place) sourceList.get(position)).getName());

    }

    /**
     * Set and process the ranking string to be highlighted
     *
     * @param rawRankString - the ranking string
     */
    private void processRankString(String rawRankString) {
        // Splits on single spaces and colours everything from the fourth word to the end. The
        // ranking must contain at least four space-separated words, or splittedRankString[3]
        // throws.
        if (rawRankString != null) {
            String[] splittedRankString = rawRankString.split(" ");

            SpannableString finalString = new SpannableString(rawRankString);

            // Start of the span is the first index of the fourth word. For "#3 of 120 hotels in
            // Paris" the words are "#3", "of", "120", "hotels", so the span starts at 10 and
            // covers "hotels in Paris". If the fourth word also occurs earlier as a substring, the
            // span starts at that earlier place.
            int rankStringTextLength = rawRankString.substring(0, rawRankString.indexOf(splittedRankString[3])).length();
            // The colour comes from the resources of BaseActivity.currentActivity, not from the
            // adapter's own activity.
            finalString.setSpan(new ForegroundColorSpan(BaseActivity.currentActivity.getResources().getColor(R.color.black_white_buttons)), rankStringTextLength, finalString.length(), 0);
            helperHolder.placeRank.setText(finalString, TextView.BufferType.SPANNABLE);

            // The third word, "120" in the example above, is taken as the total result count.
            setTotalResultsNumber(splittedRankString[2]);

        } else {
            helperHolder.placeRank.setText("");
        }
    }

    /**
     * Get the checking string that will be displayed
     *
     * @param checkinsNo - the number of checkins
     * @return - the final string with the checkins
     */
    private String getProperCheckinsString(int checkinsNo) {
        // Counts of 1000 or more are divided by 1000 and shown with one decimal and a "K"; smaller
        // counts are shown as plain integers. For example, 1234 gives "1.2K" and 999 gives "999".
        String finalCheckinsString = null;
        if (checkinsNo >= 1000) {
            try {
                // DecimalFormat uses the default locale, so the decimal separator may be a comma.
                NumberFormat formatter = new DecimalFormat("#0.0");
                float number = ((float) (checkinsNo)) / 1000f;
                finalCheckinsString = formatter.format(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null string here means either a count below 1000 or a formatting exception, and both
        // fall back to the plain integer.
        return finalCheckinsString == null ? Integer.valueOf(checkinsNo).toString() : finalCheckinsString + "K";
    }

    /**
     * Strips the separators from the total number of results; the result is not used
     *
     * @param text
     */
    private void setTotalResultsNumber(String text) {
        // For "1,234" the separators are removed and "1234" is left in the local variable.
        String totalResultsNumber = text.replace(",", "").replace(".", "").replace(" ", "");
    }


    /**
     * Cancels the Volley request whose ImageContainer was stored in the view's tag, if any, and
     * then clears the tag, so every binding starts with no pending request on the view.
     */
    private void cancelPendingImage(ImageView imageView) {
        Object pending = imageView.getTag();
        if (pending instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) pending).cancelRequest();
        }
        imageView.setTag(null);
    }

    /**
     * Handles a tap on a row container. Clicks after back was pressed are dropped, and the rest
     * are routed by request code first and by item kind second.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (activity instanceof GeneralListActivity) {
            GeneralListActivity firstActivity = (GeneralListActivity) activity;
            if (firstActivity.backWasPressed) {
                return;
            }
        }
        // This cast runs even when the instanceof check above fails, so the adapter requires a
        // GeneralListActivity here. Request code 6 returns the place directly, whatever the item
        // kind.
        if (((GeneralListActivity) activity).getRequestCode() == 6) {
            startActivityAfterSelectingPosition();
        }

        else if (currentItemIndicator == TRIP_ADVISOR_ITEM) {
            Intent detailsIntent = new Intent(activity, TripAdvisorDetailsActivity.class);
            // The place is looked up from the position tag on helperHolder's title view, and only
            // its id is passed to the details screen.
            detailsIntent.putExtra("placeId", ((Place) sourceList.get(Integer.valueOf(helperHolder.placeTitle.getTag().toString()))).getPlaceId());
            activity.startActivityForResult(detailsIntent, 0);
        } else if (currentItemIndicator == FOURSQUARE_ITEM) {
            Intent detailsIntent = new Intent(activity, FoursquareDetailsActivity.class);
            detailsIntent.putExtra("placeId", ((Place) sourceList.get(Integer.valueOf(helperHolder.foursquarePlaceTitle.getTag().toString()))).getPlaceId());
            activity.startActivityForResult(detailsIntent, 0);
        } else if (currentItemIndicator == FOURSQUARE_SELECT_POSITION_ITEM || currentItemIndicator == TRIP_ADVISOR_SELECT_POSITION_ITEM) {
            // Handles the SELECT_POSITION kinds, which pick a destination instead of opening
            // details.
            startNavigationAfterOnlineSearch(currentItemIndicator);
        } 
    }

    /**
     * Start the activity depending on the search
     * type (TripAdvisor or Foursquare)
     *
     * @param itemIndicator - the item type
     */
    private void startNavigationAfterOnlineSearch(int itemIndicator) {
        // Picks the tapped place and decides whether to continue into navigation set-up or to
        // return the place to the caller.
        Place selectedPlace = null;

        if (itemIndicator == TRIP_ADVISOR_SELECT_POSITION_ITEM) {
            selectedPlace = (Place) sourceList.get(Integer.valueOf(helperHolder.placeTitle.getTag().toString()));
        } else if (itemIndicator == FOURSQUARE_SELECT_POSITION_ITEM) {
            selectedPlace = (Place) sourceList.get(Integer.valueOf(helperHolder.foursquarePlaceTitle.getTag().toString()));
        }

        // Continues into navigation set-up when NavigateActivity is on top of the static stack and
        // the host is a GeneralListActivity. It does the same when the stack holds exactly two
        // entries, the starting workflow is NavigateActivity and the sound file status is not 3.
        if ((BaseActivity.openedActivitiesStack.size() > 0 && BaseActivity.openedActivitiesStack.peek() == NavigateActivity.class && activity instanceof GeneralListActivity) || (BaseActivity.openedActivitiesStack.size() == 2 && BaseActivity.startingWorkflow == NavigateActivity.class && ForeverMapUtils.getCurrentSoundFilesStatus() != 3)) {
            // OnboardAddressSearchActivity is pushed before the host activity builds the sound
            // files dialog or download screen for the selected place.
            BaseActivity.openedActivitiesStack.push(OnboardAddressSearchActivity.class);
            ((GeneralListActivity)activity).createDownloadSoundFilesDialogOrStartDownloadStatusActivity(selectedPlace, ForeverMapUtils.getCurrentSoundFilesStatus(), false);
        } else {
            // Otherwise the place goes back under "dataArray" with result code 2, after the map's
            // search results are cleared, and the list activity finishes.
            Intent intent = new Intent();
            intent.putExtra("dataArray", selectedPlace);
            CustomMapOperations.getInstance().clearSearchResults(false);
            activity.setResult(2, intent);
            activity.finish();
        }
    }

    /**
     * Pops the static activity stack first, then returns the tapped place under "dataArray" with
     * result code 2 and finishes.
     */
    private void startActivityAfterSelectingPosition() {
        BaseActivity.openedActivitiesStack.pop();
        Intent intent = new Intent();

        Place placeToSend = null;
        if (currentItemIndicator == TRIP_ADVISOR_SELECT_POSITION_ITEM) {
            placeToSend = ((Place) sourceList.get(Integer.valueOf(helperHolder.placeTitle.getTag().toString())));
        } else if (currentItemIndicator == FOURSQUARE_SELECT_POSITION_ITEM) {
            placeToSend = ((Place) sourceList.get(Integer.valueOf(helperHolder.foursquarePlaceTitle.getTag().toString())));
        }
        // For the plain item kinds neither branch above matches, so a null place is put into the
        // intent.
        intent.putExtra("dataArray", placeToSend);
        CustomMapOperations.getInstance().clearSearchResults(false);
        activity.setResult(2, intent);
        activity.finish();
    }

    /**
     * Turns the bearing from getAngle into one of eight labels, each covering a 45 degree sector.
     * North covers the angles above 338 or up to 23, north-east covers 23 to 68, and so on. For
     * example, 45 gives north-east, and exactly 23 still gives north.
     */
    private String getDirection(double[] centerCoordinated, double[] targetCoordinates){
        float angle = getAngle(centerCoordinated, targetCoordinates);
        String direction = null;

        if (angle > 338 || angle <= 23){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.north_initial);
        } else if (angle > 23 && angle <= 68){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.trip_advisor_northeast_label);
        } else if (angle > 68 && angle <= 113){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.east_initial);
        } else if (angle > 113 && angle <= 158){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.trip_advisor_southeast_label);
        } else if (angle > 158 && angle <= 203){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.south_initial);
        } else if (angle > 203 && angle <= 248){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.trip_advisor_southwest_label);
        } else if (angle > 248 && angle <= 293){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.west_initial);
        } else if (angle > 293 && angle <= 338){
            direction = BaseActivity.currentActivity.getResources().getString(R.string.trip_advisor_northwest_label);
        }
        
        return direction;
    }

    /**
     * Gives a bearing in degrees clockwise from north in the range 0 to below 360. Longitude and
     * latitude differences are treated as plane x and y with no scaling.
     */
    private float getAngle(double[] center, double[] target){
        // atan2 receives the longitude difference as y and the latitude difference as x, so north
        // is 0. A target due east (dLon 1, dLat 0) gives 90, and one to the south-east (dLon 1,
        // dLat -1) gives 135.
        float angle = (float) Math.toDegrees(Math.atan2(target[0] - center[0], target[1] - center[1]));
        // atan2 returns values down to -180, so negative bearings are shifted up by 360. Due west
        // gives -90, which becomes 270.
        if(angle < 0){
            angle += 360;
        }

        return angle;
    }
}
