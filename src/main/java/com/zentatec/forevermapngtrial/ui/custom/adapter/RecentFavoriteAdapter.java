/*
 * Binds saved places of one kind, favorites or recents as chosen by AdapterType, to a ListView,
 * and keeps two lists for them. sourceList is the list the ArrayAdapter displays and the
 * SearchFilter narrows as text is typed; fullList is an unfiltered copy used for sorted insertion
 * and for the empty check. The constructor sets each item's distance from the current position and
 * sorts by time; the sort methods then reorder both lists, and getView draws rows whose text
 * fields and alphabetical separators depend on currentSort. Row buttons lead to deleting, adding,
 * renaming, navigating or sharing. Each change goes through the RecentFavoriteDAO and the
 * application caches, and favorites also start server tasks when a user account is set and
 * internet is reachable. One static DialogView is shared by every instance.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.RecentFavoriteDAO;
import com.zentatec.forevermapngtrial.http.sync.CreateFavoriteTask;
import com.zentatec.forevermapngtrial.http.sync.DeleteFavoriteTask;
import com.zentatec.forevermapngtrial.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapngtrial.http.sync.UpdateFavoriteTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.FavoritesActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.NavigateActivity;
import com.zentatec.forevermapngtrial.ui.activity.RecentsActivity;
import com.zentatec.forevermapngtrial.ui.activity.RoutingActivity;
import com.zentatec.forevermapngtrial.ui.custom.filter.SearchFilter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKPlace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the adapter for ListViews in activities RecentsActivity and FavoritesActivity
 *
 */
public class RecentFavoriteAdapter extends ArrayAdapter<RecentFavoriteItem> implements TextWatcher {


    /**
     * Selects which stored set the adapter works on. It decides the DAO flag in clear(), the
     * icons of the add/edit button, whether deletions are synced, and which activity's
     * empty-state views are shown.
     */
    public static enum AdapterType {FAVORITES, RECENTS}

    /**
     * The ListView that uses this adapter.
     */
    private final ListView listView;

    /**
     * The source list containing the displayed items.
     */
    private final List<RecentFavoriteItem> sourceList;

    /**
     * The current position.
     */
    private SKPosition currentPosition;

    /**
     * The full list of items.
     */
    private final List<RecentFavoriteItem> fullList;

    /**
     * Tag used for logging.
     */
    private static final String TAG = "RecentFavoriteAdapter";

    /**
     * Dialog view.
     */
    private static final DialogView dialogView = new DialogView();

    /**
     * The type of the items shown by this adapter (favorites or recents).
     */

    private final AdapterType type;

    /**
     * The parent activity.
     */
    private BaseActivity activity;

    /**
     * A flag indicating whether just the name of each element must be displayed or some options too.
     */
    private boolean mustShowRecentsFavoritesOptions;

    /**
     * A flag indicating if the pane must be closed or not after calculating the route.
     */
    public static boolean mustDrawRoute;

    /**
     * Used to represent the current sorting method.
     */
    private int currentSort;

    /**
     * The filter used for the search field.
     */
    private final SearchFilter<RecentFavoriteItem> searchFilter;

    /**
     * The reference to application.
     */
    private final ForeverMapApplication mapApp;

    /**
     * The colors of list item participants.
     */
    private int blackTextColor;

    /**
     * The gray text color.
     */
    private ColorStateList grayTextColor;

    /**
     * A temp variable used to hold a recent / favorite item which is shown on map.
     */
    private RecentFavoriteItem clickedItem;

    /**
     * The DAO used for recents and favorites attached to this adapter
     */
    private final RecentFavoriteDAO recFavDAO;

    /**
     * Constant used for alphabetical sorting.
     */
    private static final int ALPHABETICAL_SORT = 0;

    /**
     * Constant used for chronological sorting.
     */
    private static final int CHRONOLOGICAL_SORT = 1;

    /**
     * Constant used for sorting by distance from current position.
     */
    private static final int DISTANCE_SORT = 2;

    /**
     * The constructor
     *
     * @param activity the parent Activity
     * @param list     the list with data
     */
    public RecentFavoriteAdapter(final BaseActivity activity, List<RecentFavoriteItem> list, ListView favoritesListView,
                                 AdapterType type, RecentFavoriteItem item, boolean mustShowRecentsFavoritesOptions) {
        // ArrayAdapter keeps the passed list itself as its backing data, so sourceList below is
        // that same object. The in-place sort and the adapter's remove and clear calls therefore
        // change sourceList too. The layout id given here does not shape rows, because getView
        // inflates its own row layout.
        super(activity, R.layout.favorites_activity, list);
        listView = favoritesListView;
        // The position is read once. Every distance computed later, including those for items
        // added through addOrReplaceItem, is measured from this same snapshot.
        currentPosition = BaseActivity.getCurrentPosition();
        // When the snapshot is null, the items' stored distances are left as they were; only
        // updateItemDistanceFromCurrentPosition writes -1.
        computeDistancesFromCurrentPosition(list);
        this.type = type;
        this.activity = activity;
        this.mustShowRecentsFavoritesOptions = mustShowRecentsFavoritesOptions;
        // firstly, chronological sorting is needed
        currentSort = CHRONOLOGICAL_SORT;
        // Sorts the caller's list in place, so the caller sees the new order. currentSort must
        // always describe the lists' real order, because addOrReplaceItem binary-searches fullList
        // with the comparator chosen from currentSort.
        Collections.sort(list, RecentFavoriteItem.CHRONOLOGICAL_COMPARATOR);

        this.sourceList = list;
        this.fullList = new ArrayList<RecentFavoriteItem>();
        // The copy is taken after sorting, so fullList and sourceList start in the same
        // chronological order.
        fullList.addAll(list);

        // that's our filter
        this.searchFilter = new SearchFilter<RecentFavoriteItem>(this, sourceList, fullList);
        mapApp = (ForeverMapApplication) activity.getApplicationContext();
        // This is the same DAO object that addOrReplaceItem later reaches through
        // mapApp.getRecentFavoriteDAO().
        recFavDAO = mapApp.getRecentFavoriteDAO();
        blackTextColor = activity.getResources().getColor(R.color.black_white_buttons);
        grayTextColor = activity.getResources().getColorStateList(R.color.menu_bar_item_text_selector);
        // selecting the item newly added in the list (if null then nothing happen)
        if (item != null) {
            // binarySearch returns the index of a match, or minus the insertion point minus one
            // when there is none. For example, an item whose slot would be index 2 gives -3. The
            // value is passed unchanged to setSelection.
            int position = Collections.binarySearch(fullList, item,
                    RecentFavoriteItem.CHRONOLOGICAL_COMPARATOR);
            final int pos = position;
            // Posting defers the selection until the ListView has taken this adapter and can lay
            // out its rows.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(pos);
                }
            });
        }

        // Static flag shared by all instances. Every new adapter resets it to false, and
        // routeToPlace sets it to true.
        RecentFavoriteAdapter.mustDrawRoute = false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // position indexes sourceList, the list currently shown, which may have been narrowed by
        // the search filter.
        final RecentFavoriteItem item = sourceList.get(position);

        // Rows are recycled. A reused convertView already carries its FavoritesViewHolder as tag,
        // so the lookups and typeface setup below run only for freshly inflated rows.
        final RelativeLayout rowView = (RelativeLayout) (convertView != null ? convertView : layoutInflater.inflate(
                R.layout.element_favorite_list_item, parent, false));
        final FavoritesViewHolder holder;

        if (rowView.getTag() == null) {

            holder = new FavoritesViewHolder();
            holder.itemView = rowView.findViewById(R.id.item_view);
            holder.nameView = (TextView) rowView.findViewById(R.id.favorite_name);
            holder.detailView = (TextView) rowView.findViewById(R.id.favorite_detail);
            // The typeface is loaded from assets for each new holder, using
            // BaseActivity.currentActivity rather than the adapter's context.
            Typeface typefaceRoboto = Typeface.createFromAsset(BaseActivity.currentActivity.getAssets(), "Roboto-Condensed.ttf");
            holder.nameView.setTypeface(typefaceRoboto);
            holder.detailView.setTypeface(typefaceRoboto);
            holder.deleteButton = (ImageButton) rowView.findViewById(R.id.delete_icon);
            holder.addEditButon = (ImageButton) rowView.findViewById(R.id.edit_fav_icon);
            holder.routeNavigateButton = (ImageButton) rowView.findViewById(R.id.route_navigate_icon);
            holder.shareButton = (ImageButton) rowView.findViewById(R.id.share_icon);
            holder.typeImage = (ImageView) rowView.findViewById(R.id.type_image);
            holder.firstField = (TextView) rowView.findViewById(R.id.time_text);
            holder.secondField = (TextView) rowView.findViewById(R.id.distance_text);
            holder.firstField.setTypeface(typefaceRoboto);
            holder.secondField.setTypeface(typefaceRoboto);
            holder.secondField.setTextColor(grayTextColor);

            rowView.setTag(holder);
        } else {
            holder = (FavoritesViewHolder) rowView.getTag();
        }

        // this activates if the sorting is alphabetical
        if (currentSort == ALPHABETICAL_SORT) {

            // The separator starts as a ViewStub. The first inflate replaces the stub with the
            // alphabetical_separator view, after which that view is found by id, so later binds of
            // the same row only toggle its visibility.
            ViewStub stub = (ViewStub) rowView.findViewById(R.id.alphabetical_separator_stub);
            RelativeLayout latestSeparator = (RelativeLayout) rowView.findViewById(R.id.alphabetical_separator);
            int latestAlphabeticPosition = position - 1;
            // applying separators and number of elements
            if (position == 0 || !item.sameFirstChar(sourceList.get(latestAlphabeticPosition))) {
                if (latestSeparator == null) {
                    latestSeparator = (RelativeLayout) stub.inflate();
                } else {
                    latestSeparator.setVisibility(View.VISIBLE);
                }
                TextView text = (TextView) rowView.findViewById(R.id.separator_text);
                text.setText("" + Character.toUpperCase(item.getName().charAt(0)));
            } else {
                // the separator shall be hidden
                if (latestSeparator != null) {
                    latestSeparator.setVisibility(View.GONE);
                }
            }
        } else {
            // hiding the separator
            RelativeLayout latestSeparator = (RelativeLayout) rowView.findViewById(R.id.alphabetical_separator);
            if (latestSeparator != null) {
                latestSeparator.setVisibility(View.GONE);
            }
        }

            // Icons follow the application's favorites cache. A place that is not a favorite shows
            // its category icon and the add icon. A favorite shows the bookmark icon, plus the
            // active favorite icon on the recents screen or the edit icon on the favorites screen.
            if (!mapApp.isFavorite(item.getPlace())) {

                int resId = Place.getImageResourceId(item.getPlace().getCategoryID(), (Activity) listView.getContext(), true, false, false);
                holder.typeImage.setImageResource(resId);
                holder.addEditButon.setImageResource(R.drawable.icon_fav_rec_favorite);

            } else {

                holder.typeImage.setImageResource(R.drawable.icon_poi_bookmarked);
                if (type == AdapterType.RECENTS) {
                    holder.addEditButon.setImageResource(R.drawable.icon_location_favorite_active);
                } else {
                    holder.addEditButon.setImageResource(R.drawable.icon_fav_rec_edit);
                }
            }

        //The image resources for navigate/route option are chosen depending on the mapType
        String mapType = "google";
        if ("google".equals(mapType)) {
            holder.routeNavigateButton.setImageResource(R.drawable.icon_fav_rec_navigate);
        } else {
            holder.routeNavigateButton.setImageResource(R.drawable.icon_fav_rec_route);
        }

        holder.nameView.setText(item.getName());
        holder.detailView.setText(item.getDetail());

        // Both fields are made visible first, because a recycled row may have had one of them
        // hidden by an earlier bind.
        holder.firstField.setVisibility(View.VISIBLE);
        holder.secondField.setVisibility(View.VISIBLE);
        // The two fields swap roles by sort. In alphabetical and chronological order the first
        // shows the time and the second shows " / " plus the distance. In distance order the first
        // shows the distance and the second shows " / " plus the time. A distance of -1 hides
        // whichever field would show it.
        switch (currentSort) {
            case ALPHABETICAL_SORT:
                // Only alphabetical order draws the time in the gray selector color; the other two
                // orders use the black color read in the constructor.
                holder.firstField.setTextColor(grayTextColor);
                if (item.getPlace().getDistance() == -1) {
                    holder.secondField.setVisibility(View.GONE);
                } else {
                    holder.secondField.setText(" / "
                            + ComputingDistance.convertAndformatDistance(item.getPlace().getDistance(), activity));
                }
                holder.firstField.setText(ForeverMapUtils.calculateAndFormatTimeStamp(item.getTimestamp(), activity));
                break;
            case CHRONOLOGICAL_SORT:
                holder.firstField.setTextColor(blackTextColor);
                if (item.getPlace().getDistance() == -1) {
                    holder.secondField.setVisibility(View.GONE);
                } else {
                    holder.secondField.setText(" / "
                            + ComputingDistance.convertAndformatDistance(item.getPlace().getDistance(), activity));
                }
                holder.firstField.setText(ForeverMapUtils.calculateAndFormatTimeStamp(item.getTimestamp(), activity));
                break;
            case DISTANCE_SORT:
                holder.firstField.setTextColor(blackTextColor);
                if (item.getPlace().getDistance() == -1) {
                    holder.firstField.setVisibility(View.GONE);
                } else {
                    holder.firstField.setText(ComputingDistance.convertAndformatDistance(item.getPlace().getDistance(),
                            activity));
                }
                holder.secondField.setText(" / "
                        + ForeverMapUtils.calculateAndFormatTimeStamp(item.getTimestamp(), activity));
                break;
            default:
                break;
        }

        //if favorite has no detail hidding it...
        if (holder.detailView.getText().toString().trim().equals("")) {
            holder.detailView.setVisibility(View.GONE);
        } else {
            holder.detailView.setVisibility(View.VISIBLE);
        }

        // Listeners are attached on every bind, replacing those of a recycled row, because they
        // capture this row's item and position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in a field because openClickedItem may run later from inside the dialog
                // callback and must still know which item was clicked.
                clickedItem = item;
                // With no calling activity, the screen was not started for a result, so the click
                // opens the item on the map. Otherwise the chosen place is handed back to the
                // activity that asked for it.
                if (activity.getCallingActivity() == null) {
                    // without internet access, checks whether offline map data exists for the favorite
                    if (type == AdapterType.FAVORITES && !activity.hasAppAccesToInternet()) {
                        // Reverse geocoding here only probes whether offline map data covers the
                        // favorite's coordinates. Longitude is passed first, then latitude.
                        SKPlace place = mapApp.getMapView().reverseGeocodePosition(
                                                (float) item.getPlace().getLongitude(),
                                                (float) item.getPlace().getLatitude());
                        // if no offline map data is available for the place, the result is null and the dialog should be shown.
                        if (place == null) {
                            dialogView.createDialog(activity, (byte) 6, activity.getResources()
                                    .getString(R.string.no_map_data_title_offline_search), activity.getResources()
                                    .getString(R.string.no_map_data_message_favorites), new DialogHandler() {

                                @Override
                                public void handleDialog(byte dialogType, byte action, int... params) {

                                    // On action 11 the handler turns online mode on, saves the
                                    // connectivity preference, and then opens the item only if the
                                    // internet is actually available. Any other action clears the
                                    // activity stack and opens DownloadActivity.
                                    if (action == 11) {
                                        try {
                                            mapApp.getFrameworkMapObject().setOnlineMode(true);
                                            mapApp.getApplicationPreferences().setPreference(
                                                    "networkConnectivityStatusEnabled", true);
                                            mapApp.getApplicationPreferences().savePreferences();
                                        } catch (RuntimeException e) {
                                            Logging.writeLog(TAG, "Exception when executing framework operations = " + e.getMessage(),
                                                             Logging.LOG_DEBUG);
                                            // the map data is initialized again if the framework was not initialized
                                            if (e != null && e.getCause() != null && e.getCause().toString() != null &&
                                                e.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                                ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                                if (mapApp.getFrameworkMapObject() != null) {
                                                    mapApp.getFrameworkMapObject().setOnlineMode(true);
                                                    mapApp.getApplicationPreferences().setPreference("networkConnectivityStatusEnabled", true);
                                                    mapApp.getApplicationPreferences().savePreferences();
                                                }
                                            }
                                        }

                                        if (!NetworkUtils.isInternetAvailable(activity)) {
                                            activity.createNoInternetConnectionDialog(false, false);
                                        } else {
                                            openClickedItem();
                                        }
                                    } else {
                                        // clearing all the opened activities
                                        BaseActivity.openedActivitiesStack.clear();
                                        // The activity stack and the starting workflow are both
                                        // cleared before DownloadActivity starts and this activity
                                        // finishes.
                                        BaseActivity.startingWorkflow = null;
                                        // opening download activity
                                        mapApp.setDownloadEntryPoint(BaseActivity.UPGRADES_POINT);
                                        activity.startActivity(new Intent(activity, DownloadActivity.class));
                                        activity.finish();
                                    }
                                }
                            }, null, null, true, activity.getResources().getString(R.string.ok_label), activity.getResources()
                                    .getString(R.string.downloads_upgrages_label));
                        } else {
                            openClickedItem();
                        }
                    } else {
                        openClickedItem();
                    }
                } else {
                    // In the for-result case, a flow that began in NavigateActivity, with at most
                    // two activities on the stack and a sound status other than 3, goes to the
                    // sound-file dialog or download status activity. Every other case pops the top
                    // stack entry and returns the place under the "dataArray" extra with
                    // RESULT_OK.
                    byte soundStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                    if (BaseActivity.startingWorkflow == NavigateActivity.class && BaseActivity.openedActivitiesStack.size() <= 2 &&
                        soundStatus != 3) {
                        activity.createDownloadSoundFilesDialogOrStartDownloadStatusActivity(item.getPlace(), soundStatus, false);
                    } else {
                        BaseActivity.openedActivitiesStack.pop();
                        Intent intent = new Intent();
                        intent.putExtra("dataArray", item.getPlace());
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }
        });

        // When options are off, the button container is hidden and none of the button listeners
        // are attached.
        if (mustShowRecentsFavoritesOptions) {
            rowView.findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both the position and the item captured at bind time are passed on, because
                    // the confirmation later reads sourceList at that position.
                    deleteItem(position, item);
                }
            });

            holder.addEditButon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A place that is not a favorite, or any item on the recents screen, goes to
                    // addToFavorites with its current favorite state. Only a favorite on the
                    // favorites screen opens the rename dialog.
                    if (!mapApp.isFavorite(item.getPlace()) || type != AdapterType.FAVORITES) {
                        addToFavorites(item, (FavoritesViewHolder) rowView.getTag(), mapApp.isFavorite(item.getPlace()));
                    } else {
                        editFavorite(item);
                    }
                }
            });

            holder.routeNavigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mapType = "google";
                    if ("google".equals(mapType)) {
                        navigateToPlace(item.getPlace());
                    } else {
                        routeToPlace(item.getPlace());
                    }
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePlace(item.getPlace());
                }
            });
        } else {
            rowView.findViewById(R.id.bottom_container).setVisibility(View.GONE);

            // The masked screenLayout value is a size class. On large and extra-large screens the
            // arrow and bottom separator are hidden, and in landscape the top container is given a
            // layout weight of 1.
            int orientation = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (orientation == Configuration.SCREENLAYOUT_SIZE_XLARGE || orientation == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    rowView.findViewById(R.id.top_container).setLayoutParams(lp);
                }
                rowView.findViewById(R.id.bottom_separator).setVisibility(View.GONE);
                rowView.findViewById(R.id.arrow_img).setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    /**
     * Opens the item which has just been clicked.
     */
    public void openClickedItem() {
        // A new one-element list carries the clicked place to MapWorkflowActivity, together with
        // the static action constant. clickedItem must already have been set by a row click.
        mapApp.connectActivitiesToMap = new ArrayList<Place>();
        mapApp.connectActivitiesToMap.add(clickedItem.getPlace());
        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_RECENT_FAVORITES_TO_MAP;
        // The map workflow is started from the ListView's context, which is cast to Activity.
        Activity mapActivity = (Activity) listView.getContext();
        Intent intent = new Intent(mapActivity, MapWorkflowActivity.class);
        mapActivity.startActivity(intent);
    }


    @Override
    public void clear() {

        // fullList is emptied here and super.clear empties the displayed list, so both end up
        // empty. The DAO flag is true for recents and false for favorites, the same convention
        // isInDB uses.
        fullList.clear();
        if (type == AdapterType.FAVORITES) {
            recFavDAO.clear(false);
        } else {
            recFavDAO.clear(true);
        }
        super.clear();
    }

    /**
     * Removes the item at the given position in the ListView
     *
     * @param position the position of the item
     */
    public void removeItemAtPosition(int position) {
        // getItem reads the displayed, possibly filtered list, so position must index sourceList.
        // The same object is then removed from fullList by equality. ArrayAdapter.remove calls
        // this class's notifyDataSetChanged, which re-checks the no-results label.
        RecentFavoriteItem item = (RecentFavoriteItem) getItem(position);
        this.remove(item);
        fullList.remove(item);
    }

    /**
     * Adds an item to the ListView and/or in DB.
     *
     * @param item the item
     * @param add  whether the item must also be added to the cached recents/favorites
     */
    public void addOrReplaceItem(RecentFavoriteItem item, boolean add) {

        // should place the new item in the correct position
        Comparator<RecentFavoriteItem> comparator;
        // The comparator follows currentSort, so the binary search finds a slot that matches the
        // list's present order. Any value other than 0 or 1 falls through to distance order.
        switch (this.currentSort) {
            case ALPHABETICAL_SORT:
                comparator = RecentFavoriteItem.ALPHABETICAL_COMPARATOR;
                break;
            case CHRONOLOGICAL_SORT:
                comparator = RecentFavoriteItem.CHRONOLOGICAL_COMPARATOR;
                break;
            default:
                comparator = RecentFavoriteItem.DISTANCE_COMPARATOR;
                break;
        }
        // Refreshes the item's distance from the stored position snapshot, or sets -1 without one,
        // before the search and before the row is drawn.
        updateItemDistanceFromCurrentPosition(item);
        int index = Collections.binarySearch(fullList, item, comparator);

        // should check whether similar item is contained in DB (the same POI
        // (the same Id))
        boolean isInDB;
        // The flag passed to isInDB is true for recents and false for favorites, matching clear().
        if (type == AdapterType.RECENTS) {
            isInDB = mapApp.getRecentFavoriteDAO().isInDB(item.getPlace(), true);
        } else {
            isInDB = mapApp.getRecentFavoriteDAO().isInDB(item.getPlace(), false);
        }
        // Only an item absent from the DB is stored and inserted into the list. An item already
        // present only causes the list to jump to the search result.
        if (!isInDB) {

            recFavDAO.addItemToDB(item);
            // When add is true, the item is also put in the application cache and drawn on the
            // map. For favorites, a country lookup follows, and with internet access and a
            // userAccount preference other than -1 a CreateFavoriteTask runs. editFavorite passes
            // false.
            if (add) {

                if (type == AdapterType.FAVORITES) {
                    mapApp.putInFavorites(item);
                    CustomMapOperations.getInstance().drawFavoriteOnMap(item.getPlace());
                    ((BaseActivity) BaseActivity.currentActivity).getCountryCodeForCoordinatesAndShowPurchasePushersDialog((float) item.getPlace().getLatitude(), (float) item.getPlace().getLongitude());
                } else {
                    mapApp.putInRecents(item);
                    CustomMapOperations.getInstance().drawRecentOnMap(item.getPlace());
                }

                if (activity.hasAppAccesToInternet()) {

                    if (mapApp.getApplicationPreferences().getIntPreference("userAccount") != -1) {

                        CreateFavoriteTask task = new CreateFavoriteTask(item, true);
                        task.run();
                    }
                }
            }
            // Turns a not-found search result into the insertion point, so -3 becomes 2. A found
            // index is used as is, which places the new item before the equal one.
            if (index < 0) {
                index = -index - 1;
            }

            fullList.add(index, item);
            // sourceList is rebuilt from fullList, so any search narrowing is dropped and every
            // item shows again after an insert.
            sourceList.clear();
            sourceList.addAll(fullList);

            notifyDataSetChanged();

            // After the rebuild the two lists are identical, so the fullList index also selects
            // the new row on screen.
            listView.setSelection(index);
        } else {
            // selecting the item found in DB
            listView.setSelection(index);
        }
    }

    /**
     * Reloads the favorites from the application cache and sorts them.
     */
    public void refresh() {
        // Rebuilds both lists from the cached favorites map, recomputes distances and re-sorts
        // with the current mode. The map's iteration order does not matter because sortContent
        // reorders the lists.
        sourceList.clear();
        sourceList.addAll(mapApp.getFavorites().values());
        fullList.clear();
        fullList.addAll(sourceList);
        computeDistancesFromCurrentPosition(fullList);
        sortContent();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every text change scrolls back to the top, so filtered results are seen from the first
        // row.
        listView.setSelection(0);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button shows its inactive icon while the field is empty. The
        // delete_button_right view is looked up in the activity on every keystroke.
        ImageButton deleteImage = (ImageButton) activity.findViewById(R.id.delete_button_right);
        deleteImage.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
        // The filter works on the adapter and the two lists it received in the constructor.
        searchFilter.filter(s.toString());

    }

    /**
     * Shows a dialog asking the user if the clicked favorite should be deleted
     *
     * @param position the position in the sourceList of the clicked favorite
     */
    private void deleteItem(final int position, final RecentFavoriteItem item) {
        // dialogView is static, so any dialog still open from any adapter is dismissed before this
        // confirmation is built.
        if (dialogView.isShown()) {
            dialogView.dismiss();
        }
        final Resources res = listView.getContext().getResources();
        final String detail = res.getString(type == AdapterType.FAVORITES ? R.string.add_to_favs : R.string.menu_bar_item_recents);
        //starting with a short delay the deletion of an item, so that pressed state on selected element is shown
        Handler handler = new Handler();
        // The 15 ms delay lets the button's pressed state be drawn before the dialog appears.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The message reads sourceList at the captured position when the runnable runs,
                // not the captured item, so the two match only while the list is unchanged.
                dialogView.createDialog((Activity) listView.getContext(), (byte) 6, null, res.getString(
                        R.string.confirm_favorite_delete, sourceList.get(position).getName(), "'" + detail + "'"),
                        new DialogHandler() {

                            @Override
                            public void handleDialog(byte dialogType, byte action, int... params) {
                                // Action 12 performs the deletion and action 11 only dismisses the
                                // dialog.
                                if (action == 12) {
                                    // The DB row for the entry at that position is deleted, the
                                    // map marker and cached place are removed by place id, and
                                    // removeItemAtPosition drops the entry from both lists before
                                    // any sync logic runs.
                                    if (sourceList != null && position >= 0 && position < sourceList.size()) {
                                        recFavDAO.deleteItemInDB(sourceList.get(position));
                                    }
                                    Place place = item.getPlace();
                                    // removing associated marker on map if there is the case
                                    CustomMapOperations.getInstance().deleteCustomPOI(place.getPlaceId());
                                    mapApp.removePlaceWithId(place.getPlaceId());
                                    removeItemAtPosition(position);
                                    // Recents are deleted from the DB again by the captured item.
                                    // Favorites with no server id are deleted locally only. With a
                                    // server id, a userAccount preference of -1 also means local
                                    // deletion only.
                                    if (type == AdapterType.RECENTS) {

                                        recFavDAO.deleteItemInDB(item);
                                    } else {
                                        // if the favorite has item id > 0, should be sent delete item request
                                        if (item.getServerId() > 0) {

                                            // checking if the user is loged or not
                                            if (mapApp.getApplicationPreferences().getIntPreference("userAccount") == -1) {
                                                recFavDAO.deleteItemInDB(item);
                                            } else {

                                                // With internet access, differing values of the two
                                                // account preferences queue the deletion and run a
                                                // MergeFavoritesTask, while equal values send a
                                                // DeleteFavoriteTask for the item. Without internet
                                                // access, the deletion is only queued.
                                                if (activity.hasAppAccesToInternet()) {
                                                    boolean mergeAccountsFound = mapApp.getApplicationPreferences()
                                                            .getIntPreference("userAccount") != mapApp.getApplicationPreferences()
                                                            .getIntPreference("");
                                                    if (mergeAccountsFound) {

                                                        // adding the item deleted into deletedFavorites list
                                                        item.setChangeType(RecentFavoriteItem.CHANGE_TYPE_DELETE);
                                                        // Queued deletions are keyed by a new SKPosition
                                                        // built from the place's coordinates in the static
                                                        // deletedFavorites map. The item is written back to
                                                        // the DB carrying change type DELETE.
                                                        FavoritesActivity.deletedFavorites.put(new SKPosition(item.getPlace().getLatitude(),
                                                                item.getPlace().getLongitude()), item);

                                                        recFavDAO.addItemToDB(item);
                                                        // a request must be send
                                                        MergeFavoritesTask mergeFavoritesTask = new MergeFavoritesTask(true);
                                                        mergeFavoritesTask.run(false);
                                                    } else {
                                                        // deleting the item from the server
                                                        DeleteFavoriteTask deleteFavoritesTask = new DeleteFavoriteTask(item, true);
                                                        deleteFavoritesTask.run();
                                                    }
                                                } else {

                                                    // adding the item deleted into deletedFavorites list
                                                    item.setChangeType(RecentFavoriteItem.CHANGE_TYPE_DELETE);

                                                    // Same queueing as the merge branch, but no request
                                                    // is started.
                                                    FavoritesActivity.deletedFavorites.put(new SKPosition(item.getPlace().getLatitude(),
                                                            item.getPlace().getLongitude()), item);
                                                    recFavDAO.addItemToDB(item);
                                                }
                                            }
                                        } else {
                                            recFavDAO.deleteItemInDB(item);
                                        }
                                    }
                                    // The unfiltered list is checked, so the empty-state views
                                    // appear only when no item remains, not when a filter hides
                                    // them all. Those views are cast to FavoritesActivity or
                                    // RecentsActivity according to type, so the activity must be
                                    // the matching class.
                                    if (fullList.isEmpty()) {
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                if (type == AdapterType.FAVORITES) {
                                                    ((FavoritesActivity) activity).emptyLayoutText.setVisibility(View.VISIBLE);
                                                    activity.findViewById(R.id.first_separator).setVisibility(View.GONE);
                                                    activity.findViewById(R.id.dropdown_button).setVisibility(View.GONE);
                                                } else {
                                                    ((RecentsActivity) activity).emptyLayoutText.setVisibility(View.VISIBLE);
                                                    activity.findViewById(R.id.second_separator).setVisibility(View.GONE);
                                                    activity.findViewById(R.id.top_right_clear_button).setVisibility(View.GONE);
                                                    activity.findViewById(R.id.dropdown_button).setVisibility(View.GONE);
                                                }

                                            }
                                        });
                                    }
                                } else if (action == 11) {
                                    dialogView.dismiss();
                                }
                            }
                        }, null, null, false, res.getString(R.string.no_label), res.getString(R.string.yes_label));
            }
        }, 15l);
    }

    /**
     * Called after an item is added/deleted as/from favorite so that the favorite is saved in the database. It also updates
     * the item's icons.
     *
     * @param item the clicked favorite/recent
     */
    private void addToFavorites(RecentFavoriteItem item, FavoritesViewHolder holder, boolean isPOIOnMap) {
        // The third argument is the favorite state before the toggle. false switches to the
        // bookmarked look and true restores the add icon and category icon. In both cases
        // activity.addRemoveFavorites then receives the place.
        if (!isPOIOnMap) {

            holder.addEditButon.setImageResource(R.drawable.icon_location_favorite_active);
            holder.typeImage.setImageResource(R.drawable.icon_poi_bookmarked);
        } else {
            holder.addEditButon.setImageResource(R.drawable.icon_fav_rec_favorite);
            int resId = Place.getImageResourceId(item.getPlace().getCategoryID(), (Activity) listView.getContext(), true, false, false);
            holder.typeImage.setImageResource(resId);
        }
        activity.addRemoveFavorites(item.getPlace());
    }

    /**
     * Shows up a dialog which enables favorite editing.
     */
    private void editFavorite(final RecentFavoriteItem item) {
        final Resources res = listView.getContext().getResources();

        // The keyboard is hidden before the rename dialog opens, and the callback forces the soft
        // input to stay hidden whichever action is chosen.
        activity.hideKeyboard();
        dialogView.createDialog((Activity) listView.getContext(), (byte) 5,
                res.getString(R.string.rename_favorite_dialog_message), null, new DialogHandler() {

                    @Override
                    public void handleDialog(byte dialogType, byte action, int... params) {
                        ((Activity) listView.getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        // Action 11 saves. A name that is null, blank or equal to the current name
                        // leaves everything unchanged, and any other action only dismisses the
                        // dialog.
                        if (action == 11) {
                            String name = dialogView.getTextBoxContent();
                            if (name != null && !name.trim().equals("") && !name.equals(item.getName())) {
                                // remove favorite from adapter and from DB
                                sourceList.remove(item);
                                fullList.remove(item);
                                recFavDAO.deleteItemInDB(item);
                                // update favorite name
                                Place place = item.getPlace();
                                place.setName(name);
                                place.setHasChangedName(true);
                                // The item was removed from both lists and deleted from the DB
                                // above, then renamed. addOrReplaceItem with add false stores it
                                // again and reinserts it at its sorted index when isInDB reports
                                // it absent, without touching caches or map markers.
                                addOrReplaceItem(item, false);

                                // When logged in with internet access, differing account
                                // preference values mark the item UPDATE and run a merge, while
                                // equal values send an UpdateFavoriteTask. When offline or logged
                                // out, the change type becomes UPDATE unless it is still CREATE,
                                // so an item still marked CREATE keeps that mark.
                                if (((BaseActivity) BaseActivity.currentActivity).hasAppAccesToInternet()
                                        && mapApp.getApplicationPreferences().getIntPreference("userAccount") != -1) {

                                    boolean mergeAccountsFound = mapApp.getApplicationPreferences().getIntPreference("userAccount") != mapApp
                                            .getApplicationPreferences().getIntPreference("");
                                    if (mergeAccountsFound) {

                                        item.setChangeType(RecentFavoriteItem.CHANGE_TYPE_UPDATE);
                                        recFavDAO.updateFavoriteAttributes(item);
                                        // a request must be send
                                        MergeFavoritesTask mergeFavoritesTask = new MergeFavoritesTask(true);
                                        mergeFavoritesTask.run(false);
                                    } else {
                                        // editing the name of the item on the server
                                        UpdateFavoriteTask updateFavoriteTask = new UpdateFavoriteTask(item, true);
                                        updateFavoriteTask.run();
                                    }
                                } else {

                                    if (item.getChangeType() != RecentFavoriteItem.CHANGE_TYPE_CREATE) {
                                        item.setChangeType(RecentFavoriteItem.CHANGE_TYPE_UPDATE);
                                        recFavDAO.updateFavoriteAttributes(item);
                                    }
                                }
                                // The recent's DB row is renamed through
                                // updateRecentTimestampInDB. Cached recents and favorites are
                                // matched by exact equality of Mercator coordinates, not by id, so
                                // every cached entry at the same point gets the new name.
                                if (mapApp.isRecent(place)) {
                                    // updating name of associated recent
                                    recFavDAO.updateRecentTimestampInDB(RecentFavoriteItem.getFromPOI(place, false), -1L, name);
                                    for (RecentFavoriteItem recItem : mapApp.getRecents().values()) {
                                        if (recItem.getPlace().getMercatorX() == place.getMercatorX() &&
                                            recItem.getPlace().getMercatorY() == place.getMercatorY()) {
                                            // update cached recent value
                                            recItem.getPlace().setName(name);
                                            recItem.getPlace().setHasChangedName(true);
                                        }
                                    }
                                }

                                // update cached favorite value
                                for (RecentFavoriteItem favItem : mapApp.getFavorites().values()) {
                                    if (favItem.getPlace().getMercatorX() == place.getMercatorX() &&
                                        favItem.getPlace().getMercatorY() == place.getMercatorY()) {
                                        // update cached favorite value
                                        favItem.getPlace().setName(name);
                                        favItem.getPlace().setHasChangedName(true);
                                    }
                                }
                            }
                        } else {
                            dialogView.dismiss();
                        }
                    }
                }, null, item.getName(), true, res.getString(R.string.save_label), res.getString(R.string.cancel_label));

        // on small screens some window flags are cleared so that the dialog is shown correctly
        if ((mapApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dialogView.getDialog().getWindow().clearFlags(1003);
        }

    }

    /**
     * Routes to the specified destination
     *
     * @param destination the route destination
     */
    private void routeToPlace(Place destination) {
        Place source = new Place();
        if (!RoutingActivity.updatePlaceAsCurrentPosition(activity, source)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
            mapApp.setStartRoutingPlace(null);
        } else {
            mapApp.setStartRoutingPlace(source);
            mapApp.setStartRoutingType((byte) 0);
            mapApp.setDestinationRoutingPlace(destination);
            mapApp.setEndRoutingType((byte) 1);

            Intent intent = new Intent(activity, MapWorkflowActivity.class);
            activity.startActivity(intent);
            mustDrawRoute = true;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();

        }
    }

    /**
     * Called when user chose to navigate to an item in the RecentsActivity or FavoritesActivity
     */
    private void navigateToPlace(Place destination) {
        byte currentStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
        // Status 3 lets navigation start: the destination goes into a new list with the navigation
        // action constant, and the activity finishes with RESULT_OK. Any other status goes to the
        // sound-file dialog or download status activity. The local mapApp shadows the field of the
        // same name.
        if (currentStatus == 3) {
            // a flag should tell mapActivity that a navigation should start with immediate place passed as param
            ForeverMapApplication mapApp = (ForeverMapApplication) activity.getApplication();
            mapApp.connectActivitiesToMap = new ArrayList<Place>();
            mapApp.connectActivitiesToMap.add(destination);
            ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_RECENT_FAVORITES_TO_NAVIGATION;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            activity.createDownloadSoundFilesDialogOrStartDownloadStatusActivity(destination, currentStatus, false);
        }
    }

    /**
     * Called when user chose to share an item in the RecentsActivity or FavoritesActivity
     */
    private void sharePlace(Place place) {
        // Sharing requires online status; in offline mode a dialog is shown instead.
        if (!NetworkUtils.isApplicationInOnlineStatus(activity)) {
            activity.showOfflineModeDialog(false, false, false);
        } else {
            activity.sharePlace(place);
        }
    }

    /**
     * Sorts this adapter's content depending on this.currentSort.
     */
    private void sortContent() {
        // Dispatches on currentSort. Any value other than 0 or 1 sorts by distance, the same
        // fallback addOrReplaceItem uses.
        switch (currentSort) {
            case ALPHABETICAL_SORT:
                this.sortByName();
                break;
            case CHRONOLOGICAL_SORT:
                this.sortByTime();
                break;
            default:
                this.sortByDistance();
                break;
        }
    }

    /**
     * Sorts this adapter's content using the name as criterion.
     */
    public void sortByName() {
        // Each sort method records its mode before sorting, so getView and later insertions use
        // the matching layout and comparator. Both lists are sorted so the shown list and the
        // unfiltered copy stay in the same order.
        currentSort = ALPHABETICAL_SORT;
        Collections.sort(fullList, RecentFavoriteItem.ALPHABETICAL_COMPARATOR);
        Collections.sort(sourceList, RecentFavoriteItem.ALPHABETICAL_COMPARATOR);
        notifyDataSetChanged();
    }

    /**
     * Sorts this adapter's content using the time when the item was added to favorite/recents as criterion.
     */
    public void sortByTime() {
        currentSort = CHRONOLOGICAL_SORT;
        Collections.sort(fullList, RecentFavoriteItem.CHRONOLOGICAL_COMPARATOR);
        Collections.sort(sourceList, RecentFavoriteItem.CHRONOLOGICAL_COMPARATOR);
        notifyDataSetChanged();
    }

    /**
     * Sorts this adapter's content using the distance from current position as criterion.
     */
    public void sortByDistance() {
        currentSort = DISTANCE_SORT;
        Collections.sort(fullList, RecentFavoriteItem.DISTANCE_COMPARATOR);
        Collections.sort(sourceList, RecentFavoriteItem.DISTANCE_COMPARATOR);
        notifyDataSetChanged();
    }

    /**
     * Sets distances from current position for each item in the given list, if current position is set.
     *
     * @param items the items
     */
    private void computeDistancesFromCurrentPosition(List<RecentFavoriteItem> items) {
        // With a null position the loop is skipped entirely, so stored distances stay as they were
        // instead of becoming -1.
        if (currentPosition != null) {
            for (RecentFavoriteItem item : items) {
                updateItemDistanceFromCurrentPosition(item);
            }
        }
    }

    /**
     * Sets distance from current position for the given item. If current position is not set, sets the distance to -1.
     *
     * @param item the item
     */
    private void updateItemDistanceFromCurrentPosition(RecentFavoriteItem item) {
        if (currentPosition != null) {
            // The coordinates are passed longitude first, then latitude, for both points.
            item.getPlace().setDistance(
                                                ComputingDistance.distanceBetween(currentPosition.getLongitude(),
                                                    currentPosition.getLatitude(), item.getPlace().getLongitude(),
                                                    item.getPlace().getLatitude()));
        } else {
            // -1 marks an unknown distance. getView hides the distance text whenever it sees this
            // value.
            item.getPlace().setDistance(-1.0);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // After notifying observers, the no-results check is posted so it runs once the ListView
        // has laid out the new data.
        super.notifyDataSetChanged();
        listView.post(new Runnable() {

            @Override
            public void run() {
                TextView noResultsTextField = (TextView) BaseActivity.currentActivity.findViewById(R.id.no_results);
                // With no rows laid out, the last visible position is one less than the first, for
                // example -1 and 0, which gives 0; with rows 3 to 7 visible the count is 5. The
                // label shows only for 0 and only when the empty_favorites view is not visible.
                // Both views are looked up in BaseActivity.currentActivity.
                int resultsNumber = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
                if (resultsNumber == 0 && BaseActivity.currentActivity.findViewById(R.id.empty_favorites).getVisibility() != View.VISIBLE) {
                    noResultsTextField.setVisibility(View.VISIBLE);
                } else {
                    noResultsTextField.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Inner class to be adapter's plain data
     */
    private static class FavoritesViewHolder {

        /**
         * Shows " / " plus the distance in alphabetical and chronological order, and " / " plus
         * the time in distance order.
         */
        TextView secondField;

        /**
         * The delete this item button.
         */
        ImageButton deleteButton;

        /**
         * TextView containing the name of the item.
         */
        TextView nameView;

        /**
         * TextView containing the detail of the item.
         */
        TextView detailView;

        /**
         * The add/edit item button.
         */
        ImageButton addEditButon;

        /**
         * The share button.
         */
        ImageButton shareButton;

        /**
         * Reference to the view
         */
        View itemView;

        /**
         * The image indicating item's type
         */
        ImageView typeImage;

        /**
         * Gets the navigate icon on every bind, and its click calls navigateToPlace.
         */
        ImageButton routeNavigateButton;

        /**
         * Shows the time in alphabetical and chronological order and the distance in distance
         * order, and is hidden when that distance is -1.
         */
        TextView firstField;
    }
}
