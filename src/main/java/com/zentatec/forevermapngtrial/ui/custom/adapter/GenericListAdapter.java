package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Contact;
import com.zentatec.forevermapngtrial.model.DownloadItem;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.AddressSearchActivity;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.ContactsActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.activity.OnboardAddressSearchActivity;
import com.zentatec.forevermapngtrial.ui.activity.UnifiedSearchActivity;
import com.zentatec.forevermapngtrial.ui.custom.filter.SearchFilter;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class GenericListAdapter.
 * 
 */
public abstract class GenericListAdapter extends BaseAdapter implements TextWatcher, OnClickListener {
	
	/**
	 * Index into filteredSourceList, not sourceList; getLastClickedItemCode reads it that way.
	 */
	protected int lastClickedItemPosition;
	
	/** The clicked view. */
	protected View clickedView;
	
	/** The res. */
	protected Resources res;
	
	/** The source list. */
	protected List sourceList;
	
	/** The filtered source list. */
	protected List filteredSourceList;
	
	/** The inflater. */
	protected final LayoutInflater inflater;
	
	/** The current item indicator. */
	protected final int currentItemIndicator;
	
	/** The search filter. */
	protected SearchFilter< ? > searchFilter;
	
	/** The map application. */
	protected final ForeverMapApplication mapApp;
	
	/** The currently downloading view. */
	public static View currentlyDownloading;
	
	/**
	 * The is on board activity determines if we are on onboard activity or not
	 */
	public static boolean isOnBoardActivity;
	
	/**
	 * The activity.
	 */
	protected final Activity activity;
	
	/**
	 * Generic view holder.
	 */
	protected GenericViewHolder helperHolder;
	
	/**
	 * The full filter.
	 */
	protected boolean fullFilter;
	
	/**
	 * The private timer
	 */
	private Timer timer;
	
	/**
	 * The timer task of the private timer
	 */
	private TimerTask timerTask;
	
	
	/**
	 * Instantiates a new generic list adapter.
	 * 
	 * @param activity
	 *            the activity
	 * @param whatKind
	 *            the what kind
	 */
	public GenericListAdapter(final Activity activity, final int whatKind) {
		// The inflater, application and click dispatch use the activity passed in, but resources
		// and the onboard flag are read from BaseActivity.currentActivity, which may be a
		// different activity.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentItemIndicator = whatKind;
		mapApp = (ForeverMapApplication) activity.getApplication();
		res = BaseActivity.currentActivity.getResources();
		this.activity = activity;
		// isOnBoardActivity is static, so every newly built adapter overwrites it for all
		// adapters.
		isOnBoardActivity = BaseActivity.currentActivity instanceof OnboardAddressSearchActivity;
	}
	
	@Override
	public int getCount() {
		// Once filteredSourceList is set it wins even when empty, so an empty filter result gives
		// a count of 0 instead of falling back to sourceList.
		return filteredSourceList != null ? filteredSourceList.size() : sourceList.size();
	}
	
	@Override
	public Object getItem(final int position) {
		return filteredSourceList != null ? filteredSourceList.get(position) : sourceList.get(position);
	}
	
	@Override
	public long getItemId(final int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// currentItemIndicator is final, so one adapter only ever inflates one of these layouts
		// and a recycled convertView already has the right layout.
		switch (currentItemIndicator) {
		case 4:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.element_map_download_status_item, null);
			}
			break;
		case 14:
		case 16:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.element_tripadvisor_list_item, null);
			}
			break;
		case 15:
		case 17:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.element_foursquare_list_item, null);
			}
			break;
		default:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.element_generic_list_item, null);
			}
			break;
		}
		getGenericItemView(position, convertView);
		RelativeLayout navigateLayout = (RelativeLayout) convertView.findViewById(R.id.navigate);
		if (navigateLayout != null) {
			// The listener is set again on every bind so it captures this row's position, not the
			// position the recycled view was first made for.
			navigateLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					if (BaseActivity.currentActivity instanceof GeneralListActivity) {
						((GeneralListActivity) activity).navigateToItem(position);
					} else if (BaseActivity.currentActivity instanceof ContactsActivity) {
						((ContactsActivity) activity).onContactClick(((Contact) getItem(position)).getAddress(), true);
					}
				}
			});
			// On Kindle devices the navigate control is hidden for every row.
			if (ForeverMapUtils.isKindleDevice()) {
				navigateLayout.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	
	/**
	 * Gets the generic item view.
	 * 
	 * @param position
	 *            the position
	 * @param convertView
	 *            the convert view
	 * @return the generic item view
	 */
	private View getGenericItemView(final int position, final View convertView) {
		// helperHolder must be set before setCustomItemViews, which runs with this row's holder in
		// the field.
		helperHolder = getGenericViewHolder(convertView);
		setCustomItemViews(position, convertView);
		// Indicator 3 rows take clicks on the main container; all other kinds use the inner
		// container.
		if (currentItemIndicator == 3) {
			helperHolder.mainContainer.setOnClickListener(this);
		} else {
			helperHolder.container.setOnClickListener(this);
		}
		// The navigate symbol stays visible only when the workflow started in
		// UnifiedSearchActivity with at most 3 opened activities, or in AddressSearchActivity;
		// otherwise it and its separator are hidden.
		if (((BaseActivity.startingWorkflow == UnifiedSearchActivity.class) && (BaseActivity.openedActivitiesStack
				.size() <= 3))
				|| (BaseActivity.startingWorkflow == AddressSearchActivity.class)) {
		} else {
			if (helperHolder.navigateSymbol != null) {
				helperHolder.rightContainerNavigateSeparator.setVisibility(View.GONE);
				helperHolder.navigateSymbol.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	/**
	 * Gets the generic view holder.
	 * 
	 * @param convertView
	 *            the convert view
	 * @return the generic view holder
	 */
	protected GenericViewHolder getGenericViewHolder(final View convertView) {
		GenericViewHolder result;
		// The holder is cached in the view tag, so the lookups and typeface setup below run once
		// per inflated view, not once per bind.
		if (convertView.getTag() != null) {
			result = (GenericViewHolder) convertView.getTag();
		} else {
			result = new GenericViewHolder();
			result.resultView = convertView;
			// findViewById returns null for ids the chosen layout lacks, so several holder fields
			// can be null depending on the item kind.
			result.mainContainer = (RelativeLayout) convertView.findViewById(R.id.main_container);
			result.container = (RelativeLayout) convertView.findViewById(R.id.container);
			result.downloadContainer = (RelativeLayout) convertView.findViewById(R.id.download_container);
			result.topTitle = (TextView) convertView.findViewById(R.id.top_title);
			result.flagHolder = (RelativeLayout) convertView.findViewById(R.id.flag_holder);
			result.flag = (ImageView) convertView.findViewById(R.id.flag);
			result.speedLimit = (TextView) convertView.findViewById(R.id.speed_limit);
			result.title = (TextView) convertView.findViewById(R.id.title);
			result.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
			result.titleSecond = (TextView) convertView.findViewById(R.id.title_second);
			result.smallArrow = (ImageView) convertView.findViewById(R.id.small_arrow);
			result.labeledContainer = (RelativeLayout) convertView.findViewById(R.id.labeled_container);
			result.downloadPercentage = (TextView) convertView.findViewById(R.id.download_percentage);
			result.controlIcon = (ImageView) convertView.findViewById(R.id.control_icon);
			result.distance = (TextView) convertView.findViewById(R.id.distance_label);
			result.rightContainerDownloadSeparator = (ImageView) convertView
					.findViewById(R.id.right_container_download_separator);
			result.rightContainerNavigateSeparator = (ImageView) convertView
					.findViewById(R.id.right_container_navigate_separator);
			result.navigateSymbol = (RelativeLayout) convertView.findViewById(R.id.navigate);
			result.reportedBugsSymbol = (RelativeLayout) convertView.findViewById(R.id.reported_bugs_symbol_container);
			result.stubSeparator = (ViewStub) convertView.findViewById(R.id.alphabetical_separator_stub);
			result.inflated = (RelativeLayout) convertView.findViewById(R.id.alphabetical_separator);
			result.price = (TextView) convertView.findViewById(R.id.price);
			// Download progress views are looked up only for indicators 3 and 4; for other kinds
			// these fields stay null.
			if ((currentItemIndicator == 4) || (currentItemIndicator == 3)) {
				result.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				result.progressBarInstalling = (ProgressBar) convertView.findViewById(R.id.progress_bar_installing);
				result.progressSize = (TextView) convertView.findViewById(R.id.progress_size);
				result.downloadSpeed = (TextView) convertView.findViewById(R.id.download_speed);
				result.downloadItemSize = (TextView) convertView.findViewById(R.id.download_item_size);
				result.remainingDownloadTime = (TextView) convertView.findViewById(R.id.remaining_download_time);
			}
			// Typefaces are applied only when the holder is created; recycled views keep them.
			if ((currentItemIndicator == 1)||(currentItemIndicator == 0)) {
				result.title.setTypeface(mapApp.getTypeFace());
				result.subTitle.setTypeface(mapApp.getTypeFace());
			} else if ((currentItemIndicator == 2)||(currentItemIndicator == 6)||
					(currentItemIndicator == 11)) {
				result.title.setTypeface(mapApp.getTypeFace());
			}else if(currentItemIndicator == 7){
				result.title.setTypeface(mapApp.getTypeFace());
				result.subTitle.setTypeface(mapApp.getTypeFace());
			}
			convertView.setTag(result);
		}
		return result;
	}
	
	/**
	 * sets custom components emplacement depending on the current viewing case
	 * 
	 * @param position
	 * @param convertView
	 */
	protected abstract void setCustomItemViews(int position, View convertView);
	
	
	/**
	 * Generic view holder.
	 */
	static class GenericViewHolder {
		
		/**
		 * The result view.
		 */
		View resultView;
		
		/**
		 * The main container.
		 */
		RelativeLayout mainContainer;
		
		/**
		 * The container.
		 */
		RelativeLayout container;
		
		/**
		 * The <code>Download</code> container.
		 */
		RelativeLayout downloadContainer;
		
		/**
		 * The title for the top title.
		 */
		TextView topTitle;
		
		/**
		 * The holder of the flag.
		 */
		RelativeLayout flagHolder;
		
		/**
		 * The flag image.
		 */
		ImageView flag;
		
		/**
		 * The speed limit.
		 */
		TextView speedLimit;
		
		/**
		 * The place title.
		 */
		TextView title;
		
		/**
		 * The place price.
		 */
		TextView price;
		
		/**
		 * The sub title.
		 */
		TextView subTitle;
		
		/**
		 * The title second.
		 */
		TextView titleSecond;
		
		/**
		 * The small arrow.
		 */
		ImageView smallArrow;
		
		/**
		 * The labeled container.
		 */
		RelativeLayout labeledContainer;
		
		/**
		 * The download percentage for <code> Download Activity</code>.
		 */
		TextView downloadPercentage;
		
		/**
		 * The control icon for <code> Download Activity</code>.
		 */
		ImageView controlIcon;
		
		/**
		 * The distance text.
		 */
		TextView distance;
		
		/**
		 * The right container download separator, used in
		 * <code> Download Activity</code>.
		 */
		ImageView rightContainerDownloadSeparator;
		
		/**
		 * The right container navigate separator.
		 */
		ImageView rightContainerNavigateSeparator;
		
		/**
		 * The navigate image symbol.
		 */
		RelativeLayout navigateSymbol;
		
		/**
		 * The reported bugs symbol.
		 */
		RelativeLayout reportedBugsSymbol;
		
		/**
		 * The stub separator.
		 */
		ViewStub stubSeparator;
		
		/**
		 * The inflated.
		 */
		RelativeLayout inflated;
		
		/** The progress bar. **/
		ProgressBar progressBar;
		
		/** The online search result distance. **/
		TextView onlineSearchResultDistance;
		
		/** The price text view. **/
		TextView priceTextView;
		
		/** The per night text view. **/
		TextView perNightTextView;
		
		/** The place image. **/
		ImageView placeImage;
		
		/** The place rank. **/
		TextView placeRank;
		
		/** The place type. **/
		TextView placeType;
		
		/** The place title. **/
		TextView placeTitle;
		
		/** The rating bar. **/
		RatingBar ratingBar;
		
		/** The rating text view. **/
		TextView ratingTextView;
		
		/** The Foursquare place title. **/
		TextView foursquarePlaceTitle;
		
		/** The Foursquare tag. **/
		TextView foursquareTag;
		
		/** The Foursquare check-ins. **/
		TextView foursquareCheckins;
		
		/** The Foursquare tips. **/
		TextView foursquareTips;
		
		/** The Foursquare rating text view. **/
		TextView foursquareRating;
		
		/** The Foursquare image view. **/
		ImageView foursquareImage;
		
		/** The progress bar installing. **/
		ProgressBar progressBarInstalling;
		
		/** The progress bar size. **/
		TextView progressSize;
		
		/** The download speed. **/
		TextView downloadSpeed;
		
		/** The download item size. **/
		TextView downloadItemSize;
		
		/** The remaining download time. **/
		TextView remainingDownloadTime;
		
		/** The foursquare item distance. **/
		TextView foursquareItemDistance;
		
	}
	
	@Override
	public void afterTextChanged(final Editable s) {
	}
	
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}
	
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		ImageButton deleteIcon = (ImageButton) activity.findViewById(R.id.delete_button_right);
		if (deleteIcon != null) {
			// The delete icon looks inactive while the text is empty.
			deleteIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact
					: R.drawable.icon_delete);
		}
		// Indicators 2 and 11 do no filtering or timer handling here.
		if (currentItemIndicator != 2 && currentItemIndicator != 11) {
			searchFilter.filter(s.toString());
			// A cancelled java.util.Timer cannot schedule again, so a fresh Timer is created on
			// every change.
			if(timer != null) {
				timer.cancel();
				timer = new Timer();
			} else {
				timer = new Timer();
			}
			// Cancelling the pending task means only the task scheduled after the latest change
			// can still run.
			if(timerTask != null) {
				timerTask.cancel();
			}
		}
	}
	
	/**
	 * Gets the clicked view.
	 * 
	 * @return the clicked view
	 */
	public View getClickedView() {
		return clickedView;
	}
	
	/**
	 * Gets the source list.
	 * 
	 * @return the source list
	 */
	public List< ? > getSourceList() {
		return sourceList;
	}
	
	@Override
	public void onClick(final View v) {
		// The clicked view must carry a holder tag, or a new holder is built from it and stored as
		// its tag.
		helperHolder = getGenericViewHolder(v);
	}
	
	/**
	 * Gets the lastClicked item code.
	 * 
	 * @return the last clicked item code
	 */
	public String getLastClickedItemCode() {
		// Assumes the filtered list holds DownloadItem objects whose getObject() is a
		// DownloadResource, and that lastClickedItemPosition is within its range.
		return ((DownloadResource) ((DownloadItem) filteredSourceList.get(lastClickedItemPosition)).getObject())
				.getCode();
	}
	
	/**
	 * Gets the lastClicked item position.
	 * 
	 * @return the lastClicked position
	 */
	public int getLastClickedItemPosition() {
		return lastClickedItemPosition;
	}
	
	/**
	 * Gets the filtered source list.
	 * 
	 * @return the filteredSourceList
	 */
	public List< ? > getFilteredSourceList() {
		return filteredSourceList;
	}
	
	/**
	 * Reset current items in search results list.
	 */
	public void clear() {
		// sourceList is emptied in place and filteredSourceList is dropped, so getCount falls
		// back to sourceList.
		sourceList.clear();
		filteredSourceList = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Refreshes the list with the new contained source list.
	 * 
	 * @param newSourceList
	 *            the new source list
	 */
	public void setNewSourceList(final List<Place> newSourceList) {
		// The list is replaced by reference, so later changes to the caller's list show up here.
		this.sourceList = newSourceList;
		filteredSourceList = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Indicates if the TextWatcher is in filter mode or not.
	 * 
	 * @return - true if the filtered list has a different size than the
	 *         source list
	 */
	public boolean isInFilterMode() {
		// Filter mode is judged by size alone: a filter that keeps every item counts as not
		// filtering. Needs filteredSourceList to be set.
		return filteredSourceList.size() != sourceList.size();
	}
	
	/**
	 * Call activity to notify when the filtered list is published.
	 */
	public void notifyResultsPublished() {
		// Depends on onTextChanged having created the timer first, as it does for every indicator
		// except 2 and 11.
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// Timer threads cannot touch views, so the notification is posted back to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity instanceof DownloadActivity) {
							((DownloadActivity) activity).notifyFilteringFinished();
						}	
					}
				});
				
			}
		};
		// Waits 500 ms; a further text change inside that window cancels this task, so
		// DownloadActivity is told only once typing pauses.
		timer.schedule(timerTask, 500);
	}
	
}
