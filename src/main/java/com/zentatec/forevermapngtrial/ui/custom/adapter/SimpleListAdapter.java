/*
 * Fills rows for place and storage lists: local POI search results, address search results,
 * onboard address search rows, filterable simple place rows and storage choices. The constructor
 * keeps the caller's list. For PLACE_SIMPLE_2ROW_ITEM only, it also builds a filtered copy and a
 * SearchFilter, and getView reads rows of that kind from the copy. getView tags smallArrow with
 * the row position, which the onboard helpers and onClick parse back as the row index.
 * setCustomItemViews sets visibility per kind, and the two sort methods reorder sourceList and
 * refresh the list.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.StorageItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.activity.InitialSetupActivity;
import com.zentatec.forevermapngtrial.ui.activity.OnboardAddressSearchActivity;
import com.zentatec.forevermapngtrial.ui.custom.filter.SearchFilter;
import com.zentatec.forevermapngtrial.util.ComputingDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * General adapter for place and storage list items
 *
 */
public class SimpleListAdapter extends GenericListAdapter {

    /**
     * Helper variable indicating a PLACE_LOCAL_SEARCH_ITEM item
     */
    public static final int PLACE_LOCAL_SEARCH_ITEM = 0;
    /**
     * Helper variable indicating a PLACE_ADDRESS_SEARCH_ITEM type
     */
    public static final int PLACE_ADDRESS_SEARCH_ITEM = 1;

    /**
     * Helper variable indicating a PLACE_SIMPLE_1ROW_ITEM type
     */
    public static final int PLACE_SIMPLE_1ROW_ITEM = 2;

    /**
     * Helper variable indicating a PLACE_SIMPLE_2ROW_ITEM type
     */
    public static final int PLACE_SIMPLE_2ROW_ITEM = 6;
    /**
     * Helper variable indicating a STORAGE_ITEM type
     */
    public static final int STORAGE_ITEM = 11;

    /**
     * Indicating that we request an alphabetic sort
     */
    public static final int ALPHABETICAL_SORT = 0;
    /**
     * Indicating that we request an distance sort
     */
    public static final int DISTANCE_SORT = 1;

    /**
     * Constructor
     *
     * @param activity
     * @param whatKind
     * @param alist
     */
    public SimpleListAdapter(Activity activity, int whatKind, List<?> alist) {
        super(activity, whatKind);

        // PLACE_LOCAL_SEARCH_ITEM has no break, so it runs on into the shared branch and ends with
        // the same sourceList as the three kinds below.
        switch (whatKind) {
            case PLACE_LOCAL_SEARCH_ITEM:
                sourceList = alist;
            case PLACE_ADDRESS_SEARCH_ITEM:
            case PLACE_SIMPLE_1ROW_ITEM:
            case STORAGE_ITEM:
                sourceList = alist;
                break;
            case PLACE_SIMPLE_2ROW_ITEM:
                sourceList = alist;
                // The copy starts with every place. SearchFilter gets the adapter, the copy and
                // the full list; other kinds do not set filteredSourceList or searchFilter here.
                filteredSourceList = new ArrayList<Place>();
                filteredSourceList.addAll(sourceList);
                searchFilter = new SearchFilter<Place>(this, filteredSourceList, sourceList);
                break;
            default:
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = super.getView(position, convertView, parent);

        // The tag is set before the switch because the onboard helpers parse it to tell row 0 from
        // the others.
        helperHolder.smallArrow.setTag(position);
        switch (currentItemIndicator) {
            case PLACE_LOCAL_SEARCH_ITEM:
                getLocalSearchPlaceItemView((Place) sourceList.get(position), resultView);
                break;
            case PLACE_ADDRESS_SEARCH_ITEM:
                getAddressSearchPlaceItemView((Place) sourceList.get(position), resultView);
                break;
            case PLACE_SIMPLE_1ROW_ITEM:
                getOnBoardAddressSearchItem((Place) sourceList.get(position), resultView);
                break;
            case PLACE_SIMPLE_2ROW_ITEM:
                // Only this kind reads filteredSourceList; every other kind indexes sourceList
                // directly.
                getSimplePlaceItemView((Place) filteredSourceList.get(position), resultView);
                break;
            case STORAGE_ITEM:
                // The storage name set here is also the text onClick matches against when the
                // activity is InitialSetupActivity. There is no break, so this case runs into
                // default.
                helperHolder.title.setText(((StorageItem) sourceList.get(position)).getStorageName());
            default:
                break;
        }

        return resultView;
    }

    @Override
    protected void setCustomItemViews(int position, View resultView) {
        // These two parts are hidden for every kind; all other visibility is set per kind below.
        helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
        helperHolder.labeledContainer.setVisibility(View.GONE);
        switch (currentItemIndicator) {

            case PLACE_LOCAL_SEARCH_ITEM:
                // Local search rows show distance, subtitle, flag and the navigate symbol, with no
                // arrow.
                helperHolder.distance.setVisibility(View.VISIBLE);
                helperHolder.rightContainerNavigateSeparator.setVisibility(View.VISIBLE);
                helperHolder.navigateSymbol.setVisibility(View.VISIBLE);
                helperHolder.subTitle.setVisibility(View.VISIBLE);
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setVisibility(View.GONE);
                break;
            case PLACE_ADDRESS_SEARCH_ITEM:
                // Address rows match local search rows except that distance is hidden.
                helperHolder.distance.setVisibility(View.GONE);
                helperHolder.rightContainerNavigateSeparator.setVisibility(View.VISIBLE);
                helperHolder.navigateSymbol.setVisibility(View.VISIBLE);
                helperHolder.subTitle.setVisibility(View.VISIBLE);
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setVisibility(View.GONE);
                break;
            case PLACE_SIMPLE_1ROW_ITEM:
            case PLACE_SIMPLE_2ROW_ITEM:
            case STORAGE_ITEM:
                // Simple place rows and storage rows show only the title and the arrow; the
                // onboard helpers may show the flag again afterwards.
                helperHolder.distance.setVisibility(View.GONE);
                helperHolder.rightContainerNavigateSeparator.setVisibility(View.GONE);
                helperHolder.navigateSymbol.setVisibility(View.GONE);
                helperHolder.subTitle.setVisibility(View.GONE);
                helperHolder.flagHolder.setVisibility(View.GONE);
                helperHolder.flag.setVisibility(View.GONE);
                helperHolder.smallArrow.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the {@link #PLACE_LOCAL_SEARCH_ITEM}
     *
     * @param currentPlace
     * @param resultView
     */
    private void getLocalSearchPlaceItemView(final Place currentPlace, View resultView) {
        // The bookmark icon replaces the category icon for favourites; the recent state only
        // affects the category icon.
        boolean isFavorite = mapApp.isFavorite(currentPlace);
        boolean isRecent = mapApp.isRecent(currentPlace);
        if (isFavorite) {
            helperHolder.flag.setImageResource(R.drawable.icon_poi_bookmarked);
        } else {
            helperHolder.flag.setImageResource(Place.getImageResourceId(currentPlace.getCategoryID(), activity, isRecent, false, false));
        }
        helperHolder.distance
                .setText(ComputingDistance.convertAndformatDistance(currentPlace.getDistance(), activity));
        helperHolder.title.setText(currentPlace.getDisplayedName());
        String formattedAddress = currentPlace.getFormattedAddress();
        // Only an empty address, not a null one, queues the place for geocoding, and only when the
        // current activity is GeneralListActivity.
        if ("".equals(formattedAddress)) {
            if (BaseActivity.currentActivity instanceof GeneralListActivity) {
                ((GeneralListActivity) BaseActivity.currentActivity).addPlaceForGeocoding(currentPlace);
            }
        }
        // A null, empty or blank address hides the subtitle so the row shows just the name.
        if (formattedAddress == null || formattedAddress.trim().equals("")) {
            helperHolder.subTitle.setVisibility(View.GONE);
        } else {
            helperHolder.subTitle.setText(formattedAddress);
            helperHolder.subTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the {@link #PLACE_ADDRESS_SEARCH_ITEM}
     *
     * @param currentPlace
     * @param resultView
     */
    private void getAddressSearchPlaceItemView(final Place currentPlace, View resultView) {

        // Same icon choice as local search rows, but there is no distance and no geocoding
        // request.
        boolean isFavorite = mapApp.isFavorite(currentPlace);
        boolean isRecent = mapApp.isRecent(currentPlace);
        if (isFavorite) {
            helperHolder.flag.setImageResource(R.drawable.icon_poi_bookmarked);
        } else {
            helperHolder.flag.setImageResource(Place.getImageResourceId(currentPlace.getCategoryID(), activity, isRecent, false, false));
        }
        helperHolder.title.setText(currentPlace.getDisplayedName());
        String formattedAddress = currentPlace.getFormattedAddress();
        if (formattedAddress == null || formattedAddress.trim().equals("")) {
            helperHolder.subTitle.setVisibility(View.GONE);
        } else {
            helperHolder.subTitle.setText(formattedAddress);
            helperHolder.subTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the {@link #PLACE_SIMPLE_1ROW_ITEM}
     *
     * @param currentPlace
     * @param resultView
     */
    private void getOnBoardAddressSearchItem(final Place currentPlace, View resultView) {
        // Uses getName(), not getDisplayedName(). Outside the onboard activity this title is all
        // the method sets.
        helperHolder.title.setText(currentPlace.getName());
        // set check symbol, arrow symbol and city flag symbol visibility
        if (isOnBoardActivity) {
            // top element city
            if ((Integer.parseInt(helperHolder.smallArrow.getTag().toString()) == 0)
                    && (OnboardAddressSearchActivity.topListElement != null)) {
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.smallArrow.setImageResource(R.drawable.icon_arrow_list);

                // Any icon set here is replaced below, either by the top-element icon or by hiding
                // the flag.
                if (OnboardAddressSearchActivity.isCityChosen) {
                    helperHolder.flag.setImageResource(getProperImageResource(currentPlace.getCategoryID()));
                }

                // Compares by identity, so only the exact topListElement object gets an icon.
                // Category 0 gets the popup icon, any other category its own icon, and other row-0
                // places have the flag hidden.
                if (currentPlace == OnboardAddressSearchActivity.topListElement) {
                    if (currentPlace.getCategoryID() == 0) {
                        helperHolder.flag.setImageResource(R.drawable.poiicons_popup_210);
                    } else {
                        helperHolder.flag.setImageResource(getProperImageResource(currentPlace.getCategoryID()));
                    }

                } else {
                    helperHolder.flag.setVisibility(View.GONE);
                }

            } else {
                // street names
                if (OnboardAddressSearchActivity.topListElement == null) {
                    helperHolder.flag.setImageResource(getProperImageResource(currentPlace.getCategoryID()));
                } else {
                    helperHolder.flagHolder.setVisibility(View.VISIBLE);
                }

                helperHolder.flag.setImageResource(getProperImageResource(currentPlace.getCategoryID()));
                helperHolder.flag.setVisibility(View.VISIBLE);
                // Non-top rows show a check mark instead of the arrow.
                helperHolder.smallArrow.setImageResource(R.drawable.icon_poiselection_check);

            }

        }

    }

    /**
     * Gets image resource id
     *
     * @param id
     * @return image resource id, or street item icon
     */
    private int getProperImageResource(int id) {
        // Category 0 maps to the street icon, and any other id goes through
        // Place.getImageResourceId with all three flags false. For example, id 0 returns
        // icon_namebrowser_street.
        int offset = 0;
        if (id == offset) {
            id = R.drawable.icon_namebrowser_street;
        } else {
            id = Place.getImageResourceId(id, activity, false, false, false);
        }
        return id;
    }

    /**
     * Gets the {@link #PLACE_SIMPLE_2ROW_ITEM} item view
     *
     * @param currentPlace
     * @param resultView
     */
    private void getSimplePlaceItemView(Place currentPlace, View resultView) {
        // Shows the plain name. Outside the onboard activity nothing else is set.
        helperHolder.title.setText(currentPlace.getName());
        if (isOnBoardActivity) {
            // Row 0 with a top element shows the popup icon and an arrow. Every other row hides
            // the flag and shows a check mark, and the flag holder appears only when a top element
            // exists.
            if ((Integer.parseInt(helperHolder.smallArrow.getTag().toString()) == 0)
                    && (OnboardAddressSearchActivity.topListElement != null)) {
                // city fav
                helperHolder.flagHolder.setVisibility(View.VISIBLE);
                helperHolder.flag.setVisibility(View.VISIBLE);
                helperHolder.flag.setImageResource(R.drawable.poiicons_popup_210);
                helperHolder.smallArrow.setImageResource(R.drawable.icon_arrow_list);
            } else {
                // city
                if (OnboardAddressSearchActivity.topListElement == null) {
                    helperHolder.flagHolder.setVisibility(View.GONE);
                } else {
                    helperHolder.flagHolder.setVisibility(View.VISIBLE);
                }

                helperHolder.flag.setVisibility(View.GONE);
                helperHolder.smallArrow.setImageResource(R.drawable.icon_poiselection_check);

            }
        }
    }

    @Override
    public void onClick(View v) {
        // The superclass handles the click first; the dispatch below depends on the activity type.
        super.onClick(v);
        // The position comes from the tag and the storage name from the title text currently held
        // in helperHolder.
        if (activity instanceof DownloadActivity) {
            ((DownloadActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag().toString()));
        } else if (activity instanceof InitialSetupActivity) {
            StorageItem currentStorageItem = null;
            // The list is cast to StorageItem for InitialSetupActivity. Names that are null are
            // skipped, the first name matching the title wins, and no match means no callback.
            for (StorageItem storageItem : (List<StorageItem>) sourceList) {
                if (storageItem.getStorageName() != null && storageItem.getStorageName().equals(helperHolder.title.getText().toString())) {
                    currentStorageItem = storageItem;
                    break;
                }
            }
            if (currentStorageItem != null) {
                ((InitialSetupActivity) activity).onStorageItemClick(currentStorageItem);
            }
        } else if (activity instanceof OnboardAddressSearchActivity) {
            ((OnboardAddressSearchActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag()
                    .toString()));
        } else if (activity instanceof GeneralListActivity) {
            ((GeneralListActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag().toString()));
        }

    }

    /**
     * Sorts the places alphabetically here given
     */
    public void sortByName() {
        // Sorts sourceList in place and refreshes. For PLACE_SIMPLE_2ROW_ITEM the rows come from
        // filteredSourceList, which this does not reorder.
        Collections.sort(sourceList, Place.ALPHABETICAL_COMPARATOR);
        notifyDataSetChanged();
    }

    /**
     * Sorts the places by distance here given
     */
    public void sortByDistance() {
        // Orders by Place.DISTANCE_COMPARATOR. Like sortByName, it sorts only sourceList and then
        // refreshes the list.
        Collections.sort(sourceList, Place.DISTANCE_COMPARATOR);
        notifyDataSetChanged();
    }
}
