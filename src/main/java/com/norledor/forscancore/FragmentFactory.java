/*
 * Maps a navigation item number to a new fragment instance: 0 to 8 each select a fixed fragment
 * type, and every other value gives an ItemDetailFragment. It also builds the adapter for adding
 * PIDs over pidsModel.availablePids.
 */
package com.norledor.forscancore;

import android.app.Activity;
import android.app.Fragment;

import com.norledor.forscancore.model.PidsAddAdapter;
import com.norledor.forscancore.model.PidsModel;

public class FragmentFactory {
    /**
     * Each call returns a new instance, so callers never share fragments.
     */
    public Fragment createFragment(long item) {
        if (item == 0) return new InformationFragment();
        if (item == 1) return new LogFragment();
        if (item == 2) return new DtcListFragment();
        if (item == 3) return new PidTableFragment();
        if (item == 4) return new DashboardFragment();
        if (item == 5) return new GraphPidsFragment();
        if (item == 6) return new TestsFragment2();
        if (item == 7) return new ServiceProfileFragment();
        if (item == 8) return new SettingsFragment();

        // Reached for any other value, including negative numbers.
        return new ItemDetailFragment();
    }

    public PidsAddAdapter createHandler(final PidsModel pidsModel, Activity activity) {
        return new PidsAddAdapter(pidsModel, activity, pidsModel.availablePids);
    }
}
