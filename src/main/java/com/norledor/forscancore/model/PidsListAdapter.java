/*
 * Shows the editable profile list with an extra header row at position 0, so adapter position p
 * maps to list index p-1. Row views are tagged, the header with 0 and PID rows with their
 * position, which is always at least 1, and the tag decides whether a recycled view can be reused
 * or must be inflated again. Delete and move change model.profilePids directly and then call
 * notifyDataSetChanged, while rows are drawn from the list given to the constructor; that override
 * also works out again whether names are shown qualified.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.FSBaseActivity;

import java.util.ArrayList;

public class PidsListAdapter extends ArrayAdapter {
    private final Context context;
    private final ArrayList<PidsModel.PidDetails> pids;
    private final PidsModel model;
    private boolean qualifiedNames = false;

    public PidsListAdapter(PidsModel tableModel, Context context, ArrayList<PidsModel.PidDetails> values) {
        super(context, android.R.layout.simple_list_item_activated_1, values);
        this.context = context;
        this.pids = values;
        model = tableModel;
        qualifiedNames = model.isAllModule();
    }
    /**
     * A recycled view that is not a header is inflated again; when names are unqualified the
     * module name comes from model.currentModule, which must then be non-null.
     */
    public View buildHeaderRow(View recycledView, ViewGroup parent) {
        View rowView = recycledView;
        if (rowView == null || (Integer)rowView.getTag() != 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(AppResources.LayoutIds.pid_profile_module_row, parent, false);
            rowView.setTag(0);
        }
        rowView.setBackgroundColor(0xFF35363D);
        TextView textView = (TextView) rowView.findViewById(AppResources.ViewIds.module_name);
        textView.setTextColor(0xFFFFFFFF);
        textView.setText(AppResources.StringIds.label_selected_pid);
        textView.append(" ");
        textView.append(AppUtils.buildStyledText(
                " %%m(" +
                (qualifiedNames ? FSBaseActivity.getModelController().loadResourceFromCore(10039) : model.currentModule.name) +
                ")()", 0));

        return rowView;
    }
    public PidsModel.PidDetails getPid(int position) {
        return pids.get(position - 1);
    }
    /**
     * from and to are list indices; the entry is inserted after index to and the old copy removed,
     * e.g. [A,B,C,D] with from 3 and to 0 gives [A,D,B,C] and from 0 and to 2 gives [B,C,A,D]; -2
     * appends at the end and any other negative moves to the front.
     */
    public void movePid(int from, int to) {
        if (to == -2) {
            model.profilePids.add(model.profilePids.get(from));
        }
        else {
            if (to < 0) {
                to = -1;
            }
            model.profilePids.add(to + 1, model.profilePids.get(from));
            // Inserting before the original shifts it one place right, so the index to remove is
            // raised.
            if (from > to) {
                ++from;
            }
        }

        model.profilePids.remove(from);
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // One extra row for the header.
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getPid(position);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (position == 0) {
            return buildHeaderRow(rowView, parent);
        }

        // A recycled header, tag 0, cannot be used as a PID row and is inflated again.
        if (rowView == null || (Integer)rowView.getTag() == 0) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(AppResources.LayoutIds.pid_profile_row, parent, false);
            rowView.setTag(position);
        }
        PidsModel.PidDetails pid = pids.get(position - 1);
        TextView textView = (TextView) rowView.findViewById(AppResources.ViewIds.pid_name);
        textView.setTextColor(0xFFCDCDCD);
        textView.setText(pid.displayName(qualifiedNames));
        if (pid.descr != null && !pid.descr.isEmpty()) {
            textView.append(" - ");
            textView.append(pid.descr);
        }
        // The delete listener is set again on every bind, so a recycled row always removes the
        // entry it currently shows.
        final int index = position - 1;
        ImageButton imageButton = (ImageButton) rowView.findViewById(AppResources.ViewIds.delete_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           model.profilePids.remove(index);
                           notifyDataSetChanged();
                       }
        });

        final View row = rowView;
        ImageButton dragButton = (ImageButton) rowView.findViewById(AppResources.ViewIds.drag_button);
        dragButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // A touch-down on the drag handle is passed on as a long click on the whole row;
                // other touch actions are left to the button.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    row.performLongClick();
                    handled = true;
                }
                return handled;
            }
        });
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Worked out again on each change because the current module may have changed since the
        // adapter was built.
        qualifiedNames = model.isAllModule();
        super.notifyDataSetChanged();
    }
}
