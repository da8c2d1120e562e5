/*
 * Shows the controller's shared mLog through a LogAdapter and, as a ModelListener, redraws the
 * list when the controller refreshes it after adding an entry.
 */
package com.norledor.forscancore;

import android.app.ListFragment;
import android.os.Bundle;

import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.LogAdapter;

/**
 * Section 1: the application's log, newest line first.
 */
public class LogFragment extends ListFragment implements FSModelController.ModelListener {
    LogAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps the controller's own list, so entries appended there appear after
        // notifyDataSetChanged; the controller must exist before this fragment is created.
        adapter = new LogAdapter(getActivity(), FSBaseActivity.getModelController().mLog);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(AppResources.StringIds.section_name_log);
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}
