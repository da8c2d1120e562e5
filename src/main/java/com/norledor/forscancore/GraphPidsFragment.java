/*
 * Shows the profile's PIDs as graph gauges in a GridView, building on the state inherited from
 * PidsBaseFragment: pidsModel, pidScale, density, gridView and the touch listener. onViewCreated sets
 * up the grid and its adapter. onPidValue then pushes each new sample into the gauge that is on
 * screen for that PID, and records it in the PID's details so later forced updates can be
 * throttled. Tapping a gauge shows its description while pidsModel.isPmEnabled() is true.
 * Otherwise it opens the details and resets the seen extremes.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norledor.forscancore.gui.GraphGauge;
import com.norledor.forscancore.model.GraphItemAdapter;
import com.norledor.forscancore.model.PidsModel.PidDetails;

public class GraphPidsFragment extends PidsBaseFragment {

    GraphItemAdapter adapter;

    /**
     * Maps pidScale to a base width and scales it by screen density. For example, scale 2 at
     * density 1.5 gives 450 px. Values outside 1..4 use the widest column.
     */
    private int columnWidth() {
        int w;
        switch (pidScale) {
            case 1:   w = 200; break;
            case 2:   w = 300; break;
            case 3:   w = 430; break;
            case 4:   w = 600; break;
            default:  w = 850; break;
        }

        return (int)(density * w);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Invalidating rather than just notifying makes the grid rebuild every gauge view.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onPidValue (int idx, int val, long timestamp, boolean valid, boolean force) {
        PidDetails pd = pidsModel.profilePids.get(idx);
        if (pd != null) {
            // A forced update is dropped if the last one for this PID was recorded less than 41
            // timestamp units ago, unless no value has been shown yet. Non-forced updates always
            // go through.
            if (pd.lastValue == null || !force || (timestamp - pd.timestamp) > 40) {
                // Only on-screen gauges exist as children, so the PID index is shifted by the
                // first visible position. An off-screen PID yields null and its details stay
                // unchanged.
                GraphGauge g = (GraphGauge)gridView.getChildAt(idx - gridView.getFirstVisiblePosition());
                if (g != null) {
                    Integer iVal = valid ? val : null;
                    g.setValue(iVal);
                    while (g.loadNextValue(idx));

                    pd.lastValue = iVal;
                    pd.timestamp = timestamp;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.graph_pids, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView)view.findViewById(AppResources.ViewIds.graph_pids);
        // The column width must be set before the adapter creates any gauges.
        gridView.setColumnWidth(columnWidth());

        adapter = new GraphItemAdapter(pidsModel, getActivity(), pidsModel.profilePids, pidScale);
        gridView.setAdapter(adapter);

        gridView.setOnTouchListener(touchListener);
        gridView.setPivotX(0);
        // A pivot at the top-left keeps any scaling of the grid anchored to its top-left corner.
        gridView.setPivotY(0);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PidDetails pd = (PidDetails) gridView.getItemAtPosition(position);
                if (pidsModel.isPmEnabled() == true) {
                    showToast(pd.descr);
                } else {
                    showPidDetails(pd);
                    // The extremes are reset to opposite limits, so the next sample becomes both
                    // the new min and max.
                    pd.maxSeen = Integer.MIN_VALUE;
                    pd.minSeen = Integer.MAX_VALUE;
                }
            }
        });
    }
}
