/*
 * Shows the live PID values of the current profile as a grid of cells. onViewCreated binds the
 * grid to a PidAdapter over pidsModel.profilePids and sizes its columns from pidScale. onPidValue
 * writes each incoming value straight into the matching visible cell's text view rather than going
 * through the adapter, while refresh invalidates the adapter so every cell is rebuilt. Tapping a
 * cell shows the PID description as a toast when pidsModel.isPmEnabled() is true, and opens its
 * details otherwise.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norledor.forscancore.model.PidAdapter;
import com.norledor.forscancore.model.PidsModel;

public class PidTableFragment extends PidsBaseFragment
{
    PidAdapter adapter;

    // column width in pixels for the current PID scale
    private int columnWidth()
    {
        float width;

        switch (pidScale)
        {
            case 1:
                width = 300f;
                break;
            case 2:
                width = 430f;
                break;
            case 3:
                width = 600f;
                break;
            case 4:
                width = 850f;
                break;
            default:
                width = 1200f;
                break;
        }
        return (int) (width * density);
    }

    @Override
    public void refresh()
    {
        super.refresh();

        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onPidValue(int pidIndex, int value, long timestamp,
            boolean isValid, boolean ignoreFrequency)
    {
        PidsModel.PidDetails pidDetails = pidsModel.profilePids.get(pidIndex);
        // Drops values for PIDs that are not in the profile, and throttles repeats: when
        // ignoreFrequency is set and a value was already shown, anything within 100 of the stored
        // timestamp is skipped (last shown at 1000, so 1080 is dropped and 1101 is drawn). The
        // first value is never throttled.
        if (pidDetails == null
                || (pidDetails.lastValue != null && ignoreFrequency && timestamp
                        - pidDetails.timestamp <= 100))
        {
            return;
        }

        // Grid children exist only for on-screen cells, so the index is made relative to the first
        // visible position; an off-screen PID gets null and nothing is drawn or stored.
        View view = gridView.getChildAt(pidIndex - gridView.getFirstVisiblePosition());

        if (view != null)
        {
            // An invalid reading is kept as a null lastValue and shown as " - ", which also means
            // the next reading skips the throttle.
            Integer current = null;
            if (isValid)
            {
                current = Integer.valueOf(value);
            }

            TextView text = (TextView) view.findViewById(AppResources.ViewIds.pid_value);
            if (current != null)
            {
                text.setText(pidsModel.formatValue(pidDetails, value));
            }
            else
            {
                text.setText(" - ");
            }

            // The value and timestamp are stored only when the cell was drawn, so the 100-unit
            // throttle counts from the last value actually displayed.
            pidDetails.lastValue = current;
            pidDetails.timestamp = timestamp;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(AppResources.LayoutIds.table_pids, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView) view.findViewById(AppResources.ViewIds.table_pids);
        // The width comes from the same pidScale that is passed to the adapter below, so cell size
        // and cell content match.
        gridView.setColumnWidth(columnWidth());
        adapter = new PidAdapter(pidsModel, getActivity(), pidsModel.profilePids, pidScale);
        gridView.setAdapter(adapter);
        gridView.setOnTouchListener(touchListener);
        // A pivot at the top-left corner makes any scaling applied to the grid grow from that
        // corner, keeping the first cells in place.
        gridView.setPivotX(0);
        gridView.setPivotY(0);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id)
            {
                PidsModel.PidDetails item = (PidsModel.PidDetails) gridView
                        .getItemAtPosition(position);
                if (pidsModel.isPmEnabled())
                {
                    showToast(item.descr);
                }
                else
                {
                    showPidDetails(item);
                }
            }
        });
    }
}
