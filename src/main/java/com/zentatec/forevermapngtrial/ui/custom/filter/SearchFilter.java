package com.zentatec.forevermapngtrial.ui.custom.filter;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters a list as the user types: keeps the items of the source list whose filter name, or a
 * word of it, starts with the typed text (case ignored), puts them into the filtered list the
 * adapter shows and refreshes the adapter. An empty text keeps every item.
 */
public class SearchFilter<T extends FilterInterface> extends Filter {

    private BaseAdapter adapter;

    /**
     * The list the adapter shows; it is refilled with the matching items.
     */
    private List<T> filteredList;

    /**
     * The full list the items are taken from.
     */
    private List<T> sourceList;

    @SuppressWarnings("unchecked")
    public SearchFilter(BaseAdapter adapter, List<?> filteredList, List<?> sourceList) {
        this.adapter = adapter;
        this.filteredList = (List<T>) filteredList;
        this.sourceList = (List<T>) sourceList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String text = constraint == null ? "" : constraint.toString().trim().toUpperCase(Locale.getDefault());
        List<T> items = new ArrayList<T>(sourceList);
        List<T> matchingItems = new ArrayList<T>();
        for (T item : items) {
            String name = item.getFilterName();
            if (name == null) {
                continue;
            }
            name = name.toUpperCase(Locale.getDefault());
            if (name.startsWith(text) || name.contains(" " + text)) {
                matchingItems.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matchingItems;
        results.count = matchingItems.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        filteredList.clear();
        filteredList.addAll((List<T>) results.values);
        adapter.notifyDataSetChanged();
        if (adapter instanceof GenericListAdapter) {
            ((GenericListAdapter) adapter).notifyResultsPublished();
        }
    }
}
