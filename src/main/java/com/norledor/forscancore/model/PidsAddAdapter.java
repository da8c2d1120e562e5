/*
 * Lists available PIDs with checkboxes that add or remove each PID's uid in the owner's activeIds
 * set, so the selection lives in PidsModel and not in the rows. A text filter rebuilds the shown
 * list from the owner's full availablePids list and replaces items, and getCount, getItem and
 * getView all read from that replaced list.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import com.norledor.forscancore.AppResources;

import java.util.ArrayList;

public class PidsAddAdapter extends ArrayAdapter {
	
	protected final Context context;
	protected ArrayList<PidsModel.PidDetails> items;
	protected final PidsModel owner;
	/**
	 * When true, names come from displayName(true); it is set from the owner's all-module flag at
	 * construction.
	 */
	protected boolean useAltName = false; 
	
	public PidsAddAdapter(PidsModel parent, Context context, ArrayList<PidsModel.PidDetails> values) {
		super(context, AppResources.LayoutIds.pids_add_row, values);
		this.context = context;
		this.items = values;
		this.owner = parent;
		this.useAltName = this.owner.isAllModule();
	}
	public PidsModel.PidDetails getPidAt(int index) {
		return this.items.get(index);
	}
	
	protected void bindCheckBox(CheckBox box, final PidsModel.PidDetails pid) {
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Selection is kept by uid, so it survives filtering and row recycling.
					PidsAddAdapter.this.owner.activeIds.add(pid.uid);
				}else {
					PidsAddAdapter.this.owner.activeIds.remove(pid.uid);
				}
			}
		});
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Filter getFilter() {
		 // Each call returns a new filter that searches the owner's full list, not the current
		 // filtered one, so a shorter query widens the results again.
		 return new Filter() {
			 @SuppressWarnings("unchecked")
			@Override
			 protected void publishResults(CharSequence constraint, FilterResults results){
				 // Swapping the list reference makes later getCount and getView calls read the
				 // filtered results.
				 PidsAddAdapter.this.items = (ArrayList<PidsModel.PidDetails>) results.values;
		         notifyDataSetChanged();
			 }
			 
			 @Override
			 protected FilterResults performFiltering(CharSequence constraint){
				 FilterResults result = new FilterResults();
			     ArrayList<PidsModel.PidDetails> filteredPids = new ArrayList<PidsModel.PidDetails>();
			     // Matching ignores case; for example "RPM" becomes "rpm" and matches a name or
			     // description containing "Engine rpm".
			     constraint = constraint.toString().toLowerCase();
			     for (int i = 0; i < PidsAddAdapter.this.owner.availablePids.size(); i++) {
			    	 PidsModel.PidDetails pid = PidsAddAdapter.this.owner.availablePids.get(i);	 
			    	 // A PID is kept if either its display name or its description contains the
			    	 // query.
			    	 if (pid.displayName(useAltName).toLowerCase().contains(constraint.toString()) || pid.descr.toLowerCase().contains(constraint.toString())) {						
			    		 filteredPids.add(pid);
			    	 }					
			     }
			     result.count = filteredPids.size();
			     result.values = filteredPids;
			     return result;
			 }
		 };
	}
	
	@Override
	public Object getItem(int position) {
		return getPidAt(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(AppResources.LayoutIds.pids_add_row, parent, false);
			}
		PidsModel.PidDetails item = this.items.get(position);
		TextView pidName  = (TextView) rowView.findViewById(AppResources.ViewIds.pid_name);
		// The text colour is set explicitly on every bind, so a recycled row always shows the same
		// colour.
		pidName.setTextColor(0xffcdcdcd);
		pidName.setText(item.displayName(useAltName));
		// The description is appended after " - " only when it is present and not empty.
		if (item.descr != null && !item.descr.isEmpty()) {
			pidName.append(" - ");
			pidName.append(item.descr);
		}
		CheckBox check = (CheckBox) rowView.findViewById(AppResources.ViewIds.selected_button);
		// The old listener is removed first so that setting the checked state of a recycled row
		// doesn't add or remove the uid of the PID it showed before.
		check.setOnCheckedChangeListener(null);
		// The checked state comes from the owner's activeIds, so rows reflect the shared
		// selection.
		check.setChecked(this.owner.activeIds.contains(item.uid));
		bindCheckBox(check, item);
		return rowView;
	}
	
}
