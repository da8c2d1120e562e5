/*
 * Shows diagnostic trouble codes in an expandable list with one group per module, where each group
 * is a list of DtcItem rows. Group headers show the module and carry read and reset buttons that
 * call the shared model controller for that module, then redraw the list. Resetting first shows a
 * confirmation dialog and acts only when the user confirms. Every group is expanded as soon as its
 * header is drawn, so all codes stay visible.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norledor.forscancore.ActionDialogFragment;
import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.FSBaseActivity;

import java.util.ArrayList;

public class DtcExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Outer list is the groups and inner lists are the rows; the first row of each group also
	 * supplies the module id and name for the header.
	 */
	protected ArrayList<ArrayList<DtcItem>> groups;

	public DtcExpandableListAdapter(Context context, ArrayList<ArrayList<DtcItem>> groups) {
		this.context = context;
		this.groups = groups;
	}

	/**
	 * Subclasses may override this to change the reset behaviour; the default asks for
	 * confirmation before resetting the module's codes.
	 */
	protected void bindResetButton(ImageButton button, final int position) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group is read when the button is clicked rather than when it is bound, so a
				// reused header acts on the data at its current position.
				final DtcItem item = groups.get(position).get(0);
				final FSBaseActivity activity = FSBaseActivity.getModelController().getCurrentActivity();
				if (item != null && activity != null) {
					FSGUIEvent event = new FSGUIEvent();
					event.mLabel =  activity.getResources().getString(AppResources.StringIds.message_dtc_reset_for_module_warning);
					event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
					event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
					ActionDialogFragment.newInstance(event, "DTC_RESET_FOR_MODULE_CALLBACK", new ActionDialogFragment.ResultCallback() {
						@Override
						public void onResult(int result, int index, int extra, String text) {
							// A result of 1 is the only outcome that triggers the reset, and the
							// list is then redrawn so it picks up the change.
							if (result == 1) {
								FSBaseActivity.getModelController().resetDTC(item.moduleId);
								notifyDataSetChanged();
							}
						}
					}).show(activity.getFragmentManager(), "action");
				}
			}
		});
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child and group ids are just positions, so they are unique only within one group or
		// within the group list.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		View v = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(AppResources.LayoutIds.dtc_list_item, parent, false);
		}

		TextView dtcItem = (TextView) v.findViewById(AppResources.ViewIds.dtc_item);
		DtcItem item = groups.get(groupPosition).get(childPosition);
		if (item != null) {
			CharSequence s;
			// A non-empty code goes first as styled text and the description is appended after it,
			// giving for example the styled code followed by its text; an empty code leaves only
			// the description.
			if (!item.dtcCode.isEmpty()) {
				s = AppUtils.buildStyledText("%%m(" + item.dtcCode + ")() ", 0);
			} else {
				s = "";
			}
			dtcItem.setText(s);
			dtcItem.append(item.dtcText);
		} else {
			dtcItem.setText("Some gui error");
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View v = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(AppResources.LayoutIds.dtc_list_group, parent, false);
		}
		if (!isExpanded) { // workaround to force expand for all groups
			((ExpandableListView) parent).expandGroup(groupPosition);
		}

		TextView moduleLabel = (TextView) v.findViewById(AppResources.ViewIds.dtc_module_name);
		DtcItem item = this.groups.get(groupPosition).get(0);
		// The header reads "moduleId - moduleName", for example an id and name from the first row
		// joined by " - ".
		String s = item != null ? item.moduleId + " - " + item.moduleName : "some gui error";
		moduleLabel.setText(s);

		ImageButton readButton = (ImageButton) v.findViewById(AppResources.ViewIds.read_dtc_button);
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with reset, the module is taken from the group's first row at click time.
				DtcItem item = groups.get(groupPosition).get(0);
				if (item != null) {
					FSBaseActivity.getModelController().readDTC(item.moduleId);
					notifyDataSetChanged();
				}
			}
		});

		ImageButton resetButton = (ImageButton) v.findViewById(AppResources.ViewIds.reset_dtc_button);
		// The reset listener is bound again on every redraw, so a reused header view always points
		// at its current group.
		bindResetButton(resetButton, groupPosition);

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
