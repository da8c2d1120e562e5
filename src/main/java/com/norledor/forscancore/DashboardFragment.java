/*
 * Shows the profile PIDs as a grid of gauges and pushes each incoming PID value into the matching
 * gauge while it is on screen. The column width comes from pidScale and the display density, and
 * the adapter is built over pidsModel.profilePids, so list index and grid position match. In batch
 * mode, onPidValue drops repeat values that arrive too soon. Tapping a gauge shows a toast when
 * isPmEnabled() is true and the PID details otherwise.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norledor.forscancore.gui.DashGauge;
import com.norledor.forscancore.model.DashItemAdapter;
import com.norledor.forscancore.model.PidsModel.PidDetails;

public class DashboardFragment extends PidsBaseFragment {
    DashItemAdapter gaugeAdapter;

    private int columnWidth() {
        // Scales 1 to 4 pick 88, 116, 176 or 232 dp, and any other value picks 352; for example,
        // scale 3 at density 2.0 gives 352 px, truncated by the int cast.
        float dpWidth = pidScale == 1 ? 88f :
                pidScale == 2 ? 116f :
                        pidScale == 3 ? 176f : pidScale == 4 ? 232f : 352f;
        return (int) (dpWidth * density);
    }

    @Override
    public void refresh() {
        super.refresh();
        gaugeAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onPidValue(int index, int value, long timestamp, boolean isValid, boolean batchMode) {
        PidDetails pidDetails = pidsModel.profilePids.get(index);
        if (pidDetails == null) return;
        // The first value always passes because lastValue is null; after that, in batch mode, a
        // value within 100 of the stored timestamp is dropped.
        if (pidDetails.lastValue != null && batchMode && timestamp - pidDetails.timestamp <= 100)
            return;

        // Grid children exist only for visible rows, so the index is made relative: index 10 with
        // first visible 8 gives child 2, and an off-screen PID gives null.
        DashGauge gaugeView = (DashGauge) gridView.getChildAt(index - gridView.getFirstVisiblePosition());
        if (gaugeView != null) {
            Integer v = null;
            // An invalid reading passes null and clears the gauge.
            if (isValid) v = value;
            gaugeView.setValue(v, false);
            // Only PIDs with a visible gauge store their value and time, so only these are
            // throttled.
            pidDetails.lastValue = v;
            pidDetails.timestamp = timestamp;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutIds.dash_pids, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(AppResources.ViewIds.dashboard_pids);
        gridView.setColumnWidth(columnWidth());
        gaugeAdapter = new DashItemAdapter(pidsModel, getActivity(), pidsModel.profilePids, pidScale);
        gridView.setAdapter(gaugeAdapter);
        gridView.setOnTouchListener(touchListener);
        // A zero pivot anchors any scaling of the grid at its top-left corner.
        gridView.setPivotX(0);
        gridView.setPivotY(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                final PidDetails pidDetails = (PidDetails) gridView.getItemAtPosition(position);
                if (pidsModel.isPmEnabled()) {
                    showToast(pidDetails.descr);
                } else {
                    showPidDetails(pidDetails);
                }
            }
        });
    }

}
