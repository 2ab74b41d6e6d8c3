package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.util.ArrayList;

/**
 * Adapter for AutoCompleteTextView dropdown list.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	// list containing the items to display
    private ArrayList<String> mData = new ArrayList<String>();
    private Context context;
    private int deviceType;
    // The items come already matched by the map search, so the filter keeps all of them. One
    // filter serves every field the adapter is set on, as ArrayAdapter keeps its own.
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            results.count = mData.size();
            notifyDataSetChanged();
        }
    };
    
    /**
     * Constructor.
     * 
     * @param context the context used for inflating and styling the items
     * @param textViewResourceId the resource id of the item layout
     */
    public AutoCompleteAdapter(Context context, int textViewResourceId) {
        // Items are kept in mData, not in the ArrayAdapter's own list. getCount, getItem, add,
        // clear and getFilter are overridden to use mData, and none of them touches the
        // superclass list.
        super(context, textViewResourceId);
        
        this.context = context;
        // The screen size is read once. Anything not small or normal, including xlarge, is handled
        // as large.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            deviceType = Configuration.SCREENLAYOUT_SIZE_SMALL;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            deviceType = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        } else {
            deviceType = Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int index) {
    	// return the item from the list
        return mData.get(index);
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the view for the current item
            convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
        }
        
        // configure the text view
        TextView tv = ((TextView)convertView.findViewById(android.R.id.text1));
        tv.setText(getItem(position));
        // 7 dip is converted for each row, so the padding scales with screen density.
        int padding = (int) ForeverMapUtils.dipToPix(7, getContext());
        tv.setPadding(padding, padding, padding, padding);
        
        // Large screens keep the layout's default text appearance.
        switch (deviceType) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        	tv.setTextAppearance(context, android.R.style.TextAppearance_Small);
			break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        	tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			break;

		default:
			break;
		}
        // The typeface comes from BaseActivity.currentActivity, which must be non-null while rows
        // are drawn.
        tv.setTypeface(((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getTypeFace());
        // Set after setTextAppearance, which would otherwise replace the text color.
        tv.setTextColor(android.graphics.Color.BLACK);
        tv.setBackgroundDrawable(BaseActivity.currentActivity.getResources().getDrawable(R.drawable.navigate_button_blue_background));
        return convertView;
    }
    
    @Override
    public void clear() {
    	// clear the items list
        mData.clear();
    }
    
    @Override
    public void add(String object) {
    	// add an item to the items list
        mData.add(object);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
