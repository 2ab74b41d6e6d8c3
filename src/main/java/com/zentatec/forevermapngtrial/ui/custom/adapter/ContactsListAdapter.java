/*
 * Binds rows of the generic list layout for two kinds of lists: contacts, which are grouped under
 * first-letter separators and filtered through a SearchFilter, and places to start navigation from
 * toward a chosen contact's address. The kind passed to the constructor decides which element type
 * sourceList holds and which branch getView and setCustomItemViews take. Each row stores its
 * position on the small arrow view, and onClick reads that position back for GeneralListActivity.
 * ContactsActivity gets the subtitle text instead. notifyDataSetChanged also toggles the
 * no-results label once the list has redrawn.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.model.Contact;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.ContactsActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.custom.filter.SearchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the contact list.
 */
public class ContactsListAdapter extends GenericListAdapter {

    // Displays a contact item in a list
    public static final int CONTACTS_ITEM = 7;

    // Displays a list of places to navigate from, having your destination to navigate to selected contact address
    public static final int CONTACT_CLICKED_TO_NAVIGATE_ITEM = 12;

    /**
     * Constructor.
     * 
     * @param activity the activity showing the list
     * @param whatKind the kind of items to display
     * @param sourceData the items to display
     */
    public ContactsListAdapter(Activity activity, int whatKind, List<?> sourceData) {
        super(activity, whatKind);
        // Only CONTACTS_ITEM gets a filtered copy and a SearchFilter over both lists. The navigate
        // kind stores the places alone, and any other kind sets none of these fields here.
        switch (whatKind) {
        case CONTACTS_ITEM:
            sourceList = (List<Contact>) sourceData;
            filteredSourceList = new ArrayList<Contact>();
            filteredSourceList.addAll((List<Contact>) sourceList);
            searchFilter = new SearchFilter<Contact>(this, (List<Contact>) filteredSourceList, (List<Contact>) sourceList);
            break;
        case CONTACT_CLICKED_TO_NAVIGATE_ITEM:
            sourceList = (List<Place>) sourceData;
            break;
        default:
            break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = super.getView(position, convertView, parent);
        // The position is kept as a tag so onClick can turn it back into an item index with
        // Integer.parseInt.
        helperHolder.smallArrow.setTag(Integer.valueOf(position));
        switch (currentItemIndicator) {
        case CONTACTS_ITEM:
            getContactItemView(position, resultView);
            break;
        case CONTACT_CLICKED_TO_NAVIGATE_ITEM:
            getContactClickedToNavigatePlaceItemView((Place) sourceList.get(position), resultView);
            break;
        default:
            break;
        }
        return resultView;
    }

    /**
     * Setups the view for a contact item to navigate to
     * 
     * @param currentPlace the place to navigate
     * @param resultView the view to setup
     */
    private void getContactClickedToNavigatePlaceItemView(Place currentPlace, View resultView) {
        helperHolder.flag.setImageResource(Place.getImageResourceId(currentPlace.getCategoryID(), activity, false, false, false));
        helperHolder.title.setText(currentPlace.getDisplayedName());
        // get the formatted address
        String formattedAddress = currentPlace.getFormattedAddress();
        // The subtitle is shown only for an address with non-blank text; null, "" or "   " hide
        // it.
        if (formattedAddress != null && !formattedAddress.trim().equals("")) {
            helperHolder.subTitle.setText(formattedAddress);
            helperHolder.subTitle.setVisibility(View.VISIBLE);
        } else {
            helperHolder.subTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setCustomItemViews(int position, View resultView) {
        switch (currentItemIndicator) {
        // Contact rows drop the flag, the arrow and the right-side container and show the navigate
        // symbol in their place.
        case CONTACTS_ITEM:
            helperHolder.flagHolder.setVisibility(View.GONE);
            helperHolder.smallArrow.setVisibility(View.GONE);
            RelativeLayout rightSideContainer = (RelativeLayout) resultView.findViewById(R.id.right_side_container);
            rightSideContainer.setVisibility(View.GONE);
            helperHolder.rightContainerNavigateSeparator.setVisibility(View.VISIBLE);
            helperHolder.navigateSymbol.setVisibility(View.VISIBLE);
            RelativeLayout infoContainer = (RelativeLayout) resultView.findViewById(R.id.text_holder);
            infoContainer.setVisibility(View.VISIBLE);
            break;
        case CONTACT_CLICKED_TO_NAVIGATE_ITEM:
            helperHolder.distance.setVisibility(View.GONE);
            helperHolder.rightContainerNavigateSeparator.setVisibility(View.GONE);
            helperHolder.navigateSymbol.setVisibility(View.GONE);
            helperHolder.subTitle.setVisibility(View.VISIBLE);
            helperHolder.flagHolder.setVisibility(View.VISIBLE);
            helperHolder.flag.setVisibility(View.VISIBLE);
            helperHolder.rightContainerDownloadSeparator.setVisibility(View.GONE);
            helperHolder.labeledContainer.setVisibility(View.GONE);
            helperHolder.smallArrow.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Setups the given view for a contact item and saves the required references
     * 
     * @param position the position of the contact in the list
     * @param resultView the view to setup
     */
    private void getContactItemView(int position, View resultView) {
        // The holder is fetched again for this row's view so the separator and the texts below are
        // written to this row.
        helperHolder = getGenericViewHolder(resultView);
        Contact currentContact = (Contact) getItem(position);
        // Position 0 and each contact whose first character differs from the previous one get an
        // upper-cased letter separator. For "Anna", "Adam", "Bob" that gives "A" over Anna, none
        // over Adam and "B" over Bob. The stub is inflated only the first time and afterwards just
        // shown or hidden, since a recycled row may still carry one.
        if (position != 0 && currentContact.sameFirstChar((Contact) sourceList.get(position - 1))) {
            if (helperHolder.inflated != null) {
                helperHolder.inflated.setVisibility(View.GONE);
            }
        } else {
            if (helperHolder.inflated == null) {
                helperHolder.inflated = (RelativeLayout) helperHolder.stubSeparator.inflate();
            } else {
                helperHolder.inflated.setVisibility(View.VISIBLE);
            }
            TextView separatorText = (TextView) helperHolder.inflated.findViewById(R.id.separator_text);
            separatorText.setText("" + Character.toUpperCase(currentContact.getName().charAt(0)));
        }
        helperHolder.title.setText(currentContact.getName());
        helperHolder.subTitle.setText(currentContact.getAddress());
        // The " ," sequence is dropped, then spaces and newlines, before the address is compared
        // with the place name. For example, "10 Main St , Springfield" and a place named "10 Main
        // St\nSpringfield" both become "10MainStSpringfield", so that row is highlighted.
        String address = currentContact.getAddress().replace(" ,", "");
        helperHolder.container.setBackgroundResource(R.drawable.navigate_button_white_blue_background);
        if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent() && mapApp.getPlace().getName()
                .replace(" ", "").replace("\n", "").equals(address.replace(" ", "").replace("\n", ""))) {
            helperHolder.container.setBackgroundColor(activity.getResources().getColor(R.color.navigate_blue_button));
            // The blue highlight lasts about three seconds. After that the external-contacts flag
            // is cleared and the list redraws, so the next binding falls back to the white
            // background set above.
            helperHolder.resultView.post(new Runnable() {
                @Override
                public void run() {
                    helperHolder.resultView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mapApp.getPlace() != null) {
                                mapApp.getPlace().setFromExternalContactsIntent(false);
                            }
                            notifyDataSetChanged();
                        }
                    }, 3000);
                }
            });
        }
    }

    /**
     * Additionally forwards the click on a list item to the owning activity
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        // ContactsActivity receives the subtitle text from helperHolder and false, while
        // GeneralListActivity receives the position stored on the arrow's tag.
        if (activity instanceof ContactsActivity) {
            ((ContactsActivity) activity).onContactClick(helperHolder.subTitle.getText().toString(), false);
        } else {
            if (activity instanceof GeneralListActivity) {
                ((GeneralListActivity) activity).onItemClick(Integer.parseInt(helperHolder.smallArrow.getTag().toString()));
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        final ListView listView = (ListView) BaseActivity.currentActivity.findViewById(R.id.list_view_contacts);
        listView.post(new Runnable() {

            @Override
            public void run() {
                TextView noResults = (TextView) BaseActivity.currentActivity.findViewById(R.id.no_results);
                // The check runs in a post so it sees the list after it has laid out the new data.
                // The visible count is last minus first plus one, so a list with no rows (first 0,
                // last -1) gives 0. In that case the no-results label appears unless the
                // empty-contacts label is already showing.
                if (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1 == 0
                        && ((TextView) BaseActivity.currentActivity.findViewById(R.id.empty_contacts)).getVisibility() != View.VISIBLE) {
                    noResults.setVisibility(View.VISIBLE);
                } else {
                    noResults.setVisibility(View.GONE);
                }
            }
        });
    }
}
