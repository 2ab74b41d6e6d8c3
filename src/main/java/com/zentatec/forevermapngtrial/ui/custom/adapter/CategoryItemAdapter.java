/*
 * Feeds a list view with category rows, each showing the category's image, point-of-interest count
 * and name, with a section header drawn inside some rows. Rows are built once from
 * element_category_list_item and then reused through a CategoryViewHolder kept in the view's tag,
 * so getView only rebinds the data and the header state.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.model.Category;

import java.util.List;

/**
 * Adapter for the category list.
 */
public class CategoryItemAdapter extends BaseAdapter {

	public static final int PLACE_CATEGORY_SEARCH_ITEM = 5;
	// the list of categories
	private List<Category> items;
	// the layout inflater
	private LayoutInflater inflater;
	private Activity context;

	/**
	 * Constructor.
	 * 
	 * @param context the activity showing the list
	 * @param items the categories to display
	 */
	public CategoryItemAdapter(Activity context, List<Category> items){
		this.context = context;
		this.inflater = this.context.getLayoutInflater();
		this.items = items;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		final CategoryViewHolder viewHolder;
		final Category item = items.get(position);
		if (view == null) {
			view = inflater.inflate(R.layout.element_category_list_item, null);
			viewHolder = new CategoryViewHolder();
			viewHolder.image =(ImageView) view.findViewById(R.id.category_list_item_left_image);
			viewHolder.number =(TextView) view.findViewById(R.id.category_list_item_number);
			viewHolder.name =(TextView) view.findViewById(R.id.category_list_item_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (CategoryViewHolder) view.getTag();
		}
		
		// for the item at position 1, display the "top sub categories" header
		View headerView = view.findViewById(R.id.category_list_header);
		TextView headerText = (TextView) view.findViewById(R.id.category_header_text);
		// Header rules: row 1 always gets the top sub categories header, a non-top row right after
		// a top row gets the all sub categories header, and every other row, row 0 included, hides
		// it. For example, items [A, B(top), C(top), D] show headers on B and D only. The GONE
		// branch matters because a recycled view may still carry a header from an earlier row.
		if (position == 1) {
			headerText.setText(context.getResources().getString(R.string.category_list_top_sub_categories));
			headerView.setVisibility(View.VISIBLE);
		} else if (position != 0 && items.get(position - 1).isTopCategory() && !item.isTopCategory()) {
			// if the current item is displayed after a top sub category, display the "all sub categories" header
			headerText.setText(context.getResources().getString(R.string.category_list_all_sub_categories));
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}
		
		viewHolder.image.setImageResource(item.getImage());
		viewHolder.number.setText(Integer.toString(item.getPoisCount()));
		viewHolder.name.setText(item.getName());

		return view;
	}
	
	static class CategoryViewHolder {
		public ImageView image;
		public TextView number;
		public TextView name;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Category, so callers must look the category up in
		// their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
