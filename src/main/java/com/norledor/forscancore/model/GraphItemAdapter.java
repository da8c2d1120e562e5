/*
 * Draws each PID as a graph gauge tile, choosing the layout from the tile count and the colour
 * from the owner's instrument colour mode. For every row, getView binds the gauge, sets the last
 * value, loads all pending history points for that position and then refreshes the gauge once.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.gui.GraphGauge;

import java.util.ArrayList;

public class GraphItemAdapter extends ArrayAdapter< PidsModel.PidDetails > {
	
	private final Context context;
	private final ArrayList<PidsModel.PidDetails> items;
	private final int mode;
	private final PidsModel owner;
	private final int size;
	
	public GraphItemAdapter(PidsModel parent, Context context, ArrayList<PidsModel.PidDetails> objects, int tiles) {
		// The layout resource is 0 because getView always inflates its own layout and never uses
		// the one held by the base adapter.
		super(context, 0, objects);
		this.context = context;
		this.items = objects;
		this.owner = parent;
		this.size = tiles;
		this.mode = this.owner.getInstrumentColor();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int itemLayout;
			// Tile size maps 5 to huge, 4 to very big, 3 to big and 1 to small, and any other
			// value to the default graph layout.
			if (this.size == 5) itemLayout = AppResources.LayoutIds.graph_item_huge;
			else if (this.size == 4) itemLayout = AppResources.LayoutIds.graph_item_verybig;
			else if (this.size == 3) itemLayout = AppResources.LayoutIds.graph_item_big;
			else if (this.size == 1) itemLayout = AppResources.LayoutIds.graph_item_small;
			else itemLayout = AppResources.LayoutIds.graph_item;
			rowView = inflater.inflate(itemLayout, parent, false);
		}
		PidsModel.PidDetails item = this.items.get(position);
		int itemColor;
		// Modes 2 to 9 give all tiles one colour, for example mode 3 gives colorForIndex(1); mode
		// 1 passes -1; any other mode colours each tile by its position.
		if (this.mode > 1 && this.mode < 10) itemColor = AppUtils.colorForIndex(this.mode - 2); else
		if (this.mode == 1) itemColor = -1; else 
				itemColor = AppUtils.colorForIndex(position);
		GraphGauge gauge = (GraphGauge) rowView.findViewById(AppResources.ViewIds.graph_gauge);
		gauge.bind(item, this.owner, itemColor, position);		
		gauge.setValue(item.lastValue);
		while (gauge.loadNextValue(position)) ;
		gauge.refresh();
		return rowView;
	}
}
