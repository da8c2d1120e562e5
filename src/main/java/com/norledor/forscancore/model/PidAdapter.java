/*
 * Shows live PID readings as table rows: each row has the PID name with its description and the
 * last raw value formatted with its unit by the model, or " - " when there is none. The row layout
 * depends on the size mode given at construction, and the value color comes from the instrument
 * color preference, read once in the constructor.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.AppUtils;

import java.util.ArrayList;

public class PidAdapter  extends ArrayAdapter<PidsModel.PidDetails> {
    private final Context context;
    private final ArrayList<PidsModel.PidDetails> pids;
    private final PidsModel model;
    private final int layoutType;
    private final int colorMode;

    public PidAdapter(PidsModel pidsModel, Context context, ArrayList<PidsModel.PidDetails> values, int pidsViewLayout) {
        super(context, AppResources.LayoutIds.table_pids_row, values);
        this.context = context;
        this.pids = values;
        this.model = pidsModel;
        layoutType = pidsViewLayout;
        colorMode = model.getInstrumentColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        int color;

        if (rowView == null) {
            int layoutId;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Mode 5, 4, 3 and 1 pick the huge, very big, big and small rows, and any other value
            // picks the default row; because the mode is fixed per adapter, recycled views already
            // have the right layout.
            if (layoutType == 5)
                layoutId = AppResources.LayoutIds.table_pids_row_huge;
            else if (layoutType == 4) {
                layoutId = AppResources.LayoutIds.table_pids_row_verybig;
            }
            else if (layoutType == 3) {
                layoutId = AppResources.LayoutIds.table_pids_row_big;
            }
            else if (layoutType == 1) {
                layoutId = AppResources.LayoutIds.table_pids_row_small;
            }
            else {
                layoutId = AppResources.LayoutIds.table_pids_row;
            }
            rowView = inflater.inflate(layoutId, parent, false);
        }
        PidsModel.PidDetails pid = pids.get(position);
        TextView textView = (TextView) rowView.findViewById(AppResources.ViewIds.pid_name);
        textView.setTextColor(0xFFC7C7CC);
        textView.setText(pid.name);
        if (pid.descr != null && !pid.descr.isEmpty()) {
            textView.append(" - ");
            textView.append(pid.descr);
        }
        // Modes 2 to 9 pick a fixed palette entry, e.g. mode 2 gives index 0; mode 1 uses one
        // fixed color; mode 0 or 10 and above color each row by its position, e.g. row 3 gives
        // colorForIndex(3).
        if (colorMode > 1 && colorMode < 10) {
            color = AppUtils.colorForIndex(colorMode - 2);
        }
        else if (colorMode == 1) {
            color = 0xFFFFFFFF;
        }
        else {
            color = AppUtils.colorForIndex(position);
        }
        textView = (TextView) rowView.findViewById(AppResources.ViewIds.pid_value);
        textView.setTextColor(color);
        textView.setText(pid.lastValue == null ? " - " : model.formatWithUnit(pid, pid.lastValue));
        return rowView;
    }
}
