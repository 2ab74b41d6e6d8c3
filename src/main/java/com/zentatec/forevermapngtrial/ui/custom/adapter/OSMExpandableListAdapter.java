/*
 * Feeds an expandable list from parallel lists: group position i takes the title, subtitle and
 * icon at index i, and its children are looked up in the map by that title. Views are reused
 * through convertView, so every field is set again on each call. Ids are plain positions, matching
 * hasStableIds returning false.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the list of OpenStreetMap apps: each group shows an app's icon, title and creator,
 * its children the app's description.
 */
public class OSMExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;

    // the app titles
    private List<String> listDataHeader;

    // the descriptions of each app, by title
    private HashMap<String, List<String>> listDataChild;

    // the app creators
    private List<String> listSubtitles;

    // the app icons
    private List<Bitmap> icons;

    /**
     * The lists are kept by reference, not copied, so icons the caller adds later appear once the
     * list is redrawn. listSubtitles needs at least as many entries as listDataHeader, since
     * getGroupView reads it at every group position.
     */
    public OSMExpandableListAdapter(Context context, List<String> listDataHeader,
            HashMap<String, List<String>> listDataChild, List<String> listSubtitles, List<Bitmap> icons) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.listSubtitles = listSubtitles;
        this.icons = icons;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every title needs an entry in listDataChild. For a missing one, get returns null and
        // size throws NullPointerException.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only its position within its group, so children of different groups
        // share ids.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is used as it is, so each of its fields is overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.osm_list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.group_title)).setText(listDataHeader.get(groupPosition));
        ((TextView) convertView.findViewById(R.id.group_subtitle)).setText(listSubtitles.get(groupPosition));
        // the icons arrive one by one, so an app may have none yet
        ImageView icon = (ImageView) convertView.findViewById(R.id.group_app_icon);
        // A missing icon is set to null so a recycled row does not keep another app's icon. With 2
        // icons loaded, groups 0 and 1 show theirs and group 2 gets null until its icon arrives.
        icon.setImageBitmap(groupPosition < icons.size() ? icons.get(groupPosition) : null);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.osm_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.lblListItem)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only show the description and cannot be selected.
        return false;
    }
}
