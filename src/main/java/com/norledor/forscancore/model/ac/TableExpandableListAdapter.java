/*
 * Shows the table of a procedure: a group for each section, a row for each description/value.
 */
package com.norledor.forscancore.model.ac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norledor.forscancore.AppResources;

/**
 * Reads the model's lists directly on every call and keeps no copy, so any call shows the model as
 * it is at that moment.
 */
public class TableExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final ACTableModelController model;

    public TableExpandableListAdapter(Context context, ACTableModelController model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public int getGroupCount() {
        // A null model gives an empty list; the other methods assume a non-null model and are
        // reached only with positions below these counts.
        return model == null ? 0 : model.mSections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return model.mRows.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return model.mSections.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return model.mRows.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, and a child id is unique only within its group; ids move when
        // sections are added or cleared, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled view when one is given and inflates the group layout otherwise; the
        // text is set every time, because a recycled view still shows the section it last held.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(AppResources.LayoutIds.actable_list_group, parent, false);
        ((TextView) view.findViewById(AppResources.ViewIds.table_section_name)).setText(model.mSections.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(AppResources.LayoutIds.actable_list_item, parent, false);
        // row[0] is the description and row[1] the value, the order in which addRowFromCore stores
        // them.
        String[] row = model.mRows.get(groupPosition).get(childPosition);
        ((TextView) view.findViewById(AppResources.ViewIds.row_description)).setText(row[0]);
        ((TextView) view.findViewById(AppResources.ViewIds.text_value)).setText(row[1]);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Table rows only display data and take no taps.
        return false;
    }
}
