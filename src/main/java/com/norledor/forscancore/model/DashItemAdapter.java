/*
 * Draws each PID as a dash gauge tile whose layout size and colour are chosen from adapter
 * settings. The owning PidsModel supplies the colour mode once, at construction, and the tile
 * count picks one of five layouts. For every row, getView binds the gauge to the item and owner
 * and then pushes the last known value.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.gui.DashGauge;

import java.util.ArrayList;

public class DashItemAdapter extends ArrayAdapter< PidsModel.PidDetails > {
	
	private final Context context;
	private final ArrayList<PidsModel.PidDetails> items;
	private final int mode;
	private final PidsModel owner;
	private final int size;
	
	public DashItemAdapter(PidsModel parent, Context context, ArrayList<PidsModel.PidDetails> objects, int tiles) {
		super(context, AppResources.LayoutIds.table_pids_row, objects);
		this.context = context;
		this.items = objects;
		this.owner = parent;
		this.size = tiles;
		// The colour mode is read only once, so changing it in the owner takes effect only in a
		// new adapter.
		this.mode = this.owner.getInstrumentColor();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		boolean reuse;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int itemLayout;
			// Tile size maps 5 to huge, 4 to very big, 3 to big and 1 to small, and any other
			// value, for example 2, to the default layout.
			if (this.size == 5) itemLayout = AppResources.LayoutIds.dash_item_huge;
			else if (this.size == 4) itemLayout = AppResources.LayoutIds.dash_item_verybig;
			else if (this.size == 3) itemLayout = AppResources.LayoutIds.dash_item_big;
			else if (this.size == 1) itemLayout = AppResources.LayoutIds.dash_item_small;
								else itemLayout = AppResources.LayoutIds.dash_item;
			
			rowView = inflater.inflate(itemLayout, parent, false);
			// The reuse flag tells the gauge whether it is being bound to a fresh view or to a
			// recycled one.
			reuse = false;
		}else {
			reuse = true;
		}
		PidsModel.PidDetails item = this.items.get(position);
		int itemColor;
		// Modes 2 to 9 give all tiles one colour, for example mode 4 gives colorForIndex(2); mode
		// 1 passes -1; any other mode colours each tile by its position.
		if (this.mode > 1 && this.mode < 10) itemColor = AppUtils.colorForIndex(this.mode - 2); else
		if (this.mode == 1) itemColor = -1; else 
				itemColor = AppUtils.colorForIndex(position);
		DashGauge gauge = (DashGauge) rowView.findViewById(AppResources.ViewIds.dash_gauge);
		gauge.bind(item, this.owner, itemColor, reuse, position);
		gauge.setValue(item.lastValue, true);
		return rowView;
	}
	
}
