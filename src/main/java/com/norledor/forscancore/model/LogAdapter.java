/*
 * Lists log entries in reverse order, with an icon for each entry's severity placed before its
 * message. Position 0 maps to the last list element, so with 5 entries position 0 shows index 4
 * and position 4 shows index 0.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norledor.forscancore.AppResources;

import java.util.ArrayList;

public class LogAdapter extends ArrayAdapter<LogEntry> {
	
	private final Context context;
	private final ArrayList<LogEntry> entries;
	
	public LogAdapter(Context context, ArrayList<LogEntry> objects) {
		super(context, AppResources.LayoutIds.list_log, objects);
		this.context = context;
		this.entries = objects;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(AppResources.LayoutIds.list_log, parent, false);
		}
		// newest entries first
		LogEntry entry = this.entries.get(entries.size() - position - 1);		
		// Severity 2 shows a warning icon and 3 an error icon; every other value keeps the ok
		// icon.
		int iconId = AppResources.DrawableIds.small_icon_ok;
		
		if (entry.severity == 2) {
			iconId = AppResources.DrawableIds.small_icon_warning;
		}else if (entry.severity == 3) {
			iconId = AppResources.DrawableIds.small_icon_error;
		}
		TextView logMessage = (TextView) rowView.findViewById(AppResources.ViewIds.log_message);
		logMessage.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		logMessage.setText(entry.message);
		
		return rowView;
	}
	
}
