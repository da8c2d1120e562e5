/*
 * Lists the procedures of a session by group; one of them can be selected at a time, which lets
 * the toolbar offer Start.
 */
package com.norledor.forscancore.model.ac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.model.ATModelController;

import java.util.ArrayList;

/**
 * The selection is stored in the controller's m_iGroupCurrent and m_iChildCurrent, not in the
 * adapter, so any code holding the controller sees the same selected procedure.
 */
public class TestsExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final ATModelController controller;
    /**
     * One inner list per group; each inner list needs at least one record, since the group header
     * takes its name from the first one.
     */
    private final ArrayList<ArrayList<ATModelController.ATRecord>> groups;

    public TestsExpandableListAdapter(Context context, ATModelController controller, ArrayList<ArrayList<ATModelController.ATRecord>> groups) {
        this.context = context;
        this.controller = controller;
        this.groups = groups;
    }

    /**
     * Stores the position in the controller and ticks the given box at once; it then redraws, so
     * the previous row's box is cleared on rebind, and asks the controller to refresh its toolbar.
     * The box may be null.
     */
    public void setButtonCheck(int groupPosition, int childPosition, CheckBox box) {
        controller.m_iGroupCurrent = groupPosition;
        controller.m_iChildCurrent = childPosition;
        if (box != null)
            box.setChecked(true);
        notifyDataSetChanged();
        controller.updateToolbarState();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's list of records, not its name.
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        // The group name comes from the group field of the first record; an empty group would
        // throw here.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(AppResources.LayoutIds.tests_list_group, parent, false);
        ((TextView) view.findViewById(AppResources.ViewIds.tests_module_name)).setText(groups.get(groupPosition).get(0).group);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The checkbox is set on every bind, because a recycled view can still carry another row's
        // tick; only the stored group and child pair is ticked.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(AppResources.LayoutIds.tests_list_item, parent, false);
        ((TextView) view.findViewById(AppResources.ViewIds.test_name)).setText(groups.get(groupPosition).get(childPosition).title);
        ((CheckBox) view.findViewById(AppResources.ViewIds.selected_button)).setChecked(
                controller.m_iGroupCurrent == groupPosition && controller.m_iChildCurrent == childPosition);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Unlike table rows, procedure rows accept taps.
        return true;
    }
}
